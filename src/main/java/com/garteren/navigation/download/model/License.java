/*
 * Models a license attached to a feature version. It records how many units the license grants and
 * how many are in use, plus its type, registration state, token, creation date, optional duration
 * and maintenance contract expiry date. fromJSON reads the server fields, giving the optional ones
 * -1 or null defaults, and passes them to the full constructor. That constructor turns a -1
 * duration into null and parses the expiry text into a Date. Instances also travel through Android
 * parcels, where writeToParcel and the Parcel constructor share one field order.
 */
package com.garteren.navigation.download.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class License implements Parcelable {

	/**
	 * Types 1 and 2 both count as subscription licenses in isSubscriptionLicense.
	 */
	private static final int SUBSCRIPTION_MASTER_LICENSE_TYPE = 1;
	private static final int SUBSCRIPTION_CHILD_LICENSE_TYPE = 2;
	/**
	 * Expiry dates must follow the year-month-day pattern; text in any other form fails to parse.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Null when no duration was given, because the full constructor maps -1 to null.
	 */
	private Integer durationInDays;
	private Product product;

	private int amount;
	private int type;
	private int amountInUse;

	private int id;
	private String token;
	private Integer creationDate;

	private Date maintenanceContractExpiryDate;

	private boolean isRegistered;

	public static final Parcelable.Creator<License> CREATOR = new Parcelable.Creator<License>() {
		@Override
		public License createFromParcel(Parcel source) {
			return new License(source);
		}
		@Override
		public License[] newArray(int size) {
			return new License[size];
		}
	};

	public License(int id) {
		super();
		this.id = id;
	}

	/**
	 * A duration of -1 leaves durationInDays null. creationDate, by contrast, is stored even when
	 * it is -1.
	 */
	public License(int id, int amount, int amountInUse, int durationInDays, boolean isRegistered, String knimeToken, int creationDate, String maintenance_contract_expiry_date, int type) {
		this.id = id;
		this.amount = amount;
		this.amountInUse = amountInUse;
		this.isRegistered = isRegistered;
		this.token = knimeToken;
		this.creationDate = creationDate;
		this.type = type;
		if (durationInDays != -1) {
			this.durationInDays = durationInDays;
		}

		// A null, empty or literal "null" text leaves the expiry date unset. Text that cannot be
		// parsed prints a stack trace and also leaves the date null, so a bad date never makes
		// construction fail.
		if (maintenance_contract_expiry_date != null && !maintenance_contract_expiry_date.isEmpty() && !maintenance_contract_expiry_date.equalsIgnoreCase("null")) {
			try {
				this.maintenanceContractExpiryDate = dateFormat.parse(maintenance_contract_expiry_date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isSubscriptionLicense() {
		return type == SUBSCRIPTION_MASTER_LICENSE_TYPE || type == SUBSCRIPTION_CHILD_LICENSE_TYPE;
	}

	/**
	 * True while free units remain. For example, amount 5 with 3 in use leaves 2, so true; with 5
	 * in use it leaves 0, so false.
	 */
	public boolean isAtLeastOneAvailable() {
		return amount - amountInUse > 0;
	}

	public int getId() {
		return id;
	}

	public Product getProduct() {
		return product;
	}

	public Integer getDuration() {
		return durationInDays;
	}

	public boolean isRegistered() {
		return isRegistered;
	}

	public String getToken() {
		return this.token;
	}

	public void setRegistered(boolean isRegistered) {
		this.isRegistered = isRegistered;
	}

	public Integer getCreationDate() {
		return this.creationDate;
	}

	public int getAmount() {
		return this.amount;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Date getMaintenanceContractExpiryDate() {
		return maintenanceContractExpiryDate;
	}

	public int getType() {
		return type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(product, flags);
		dest.writeInt(id);
		dest.writeInt(amount);
		dest.writeInt(amountInUse);
		// writeValue keeps a null duration null, which a plain writeInt could not do.
		dest.writeValue(durationInDays);
		dest.writeByte((byte) (isRegistered ? 1 : 0));
		dest.writeString(token);
		dest.writeValue(creationDate);
		dest.writeInt(type);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; keep both methods in step.
	 */
	protected License(Parcel in) {
		this.product = in.readParcelable(Product.class.getClassLoader());
		this.id = in.readInt();
		this.amount = in.readInt();
		this.amountInUse = in.readInt();
		this.durationInDays = (Integer) in.readValue(Integer.class.getClassLoader());
		this.isRegistered = in.readByte() != 0;
		this.token = in.readString();
		this.creationDate = (Integer) in.readValue(Integer.class.getClassLoader());
		this.type = in.readInt();
	}

	/**
	 * id, amount, amountInUse and type are required and throw JSONException when missing. duration
	 * and creationDate default to -1, isRegistered to false, and the token and expiry date to
	 * null.
	 */
	public static License fromJSON(JSONObject json) throws JSONException {
		int id = json.getInt("id");
		int amount = json.getInt("amount");
		int amountInUse = json.getInt("amountInUse");
		int duration = json.optInt("duration", -1);
		boolean isRegistered = json.optBoolean("isRegistered", false);
		String knimeToken = json.optString("token", null);
		int creationDate = json.optInt("creationDate", -1);
		String maintenance_contract_expiry_date = json.optString("maintenance_contract_expiry_date", null);
		int type = json.getInt("type");

		License license = new License(id, amount, amountInUse, duration, isRegistered, knimeToken, creationDate, maintenance_contract_expiry_date, type);

		return license;
	}


}

/*
 * Holds a shop product's id, name, description and optional license list, built either from a
 * server JSON object or from an Android Parcel. Both fromJSON and the CREATOR/fromParcel pair end
 * in one of the constructors. writeToParcel writes the fields in the exact order that fromParcel
 * reads them back. Equality depends on the id alone.
 */
package com.garteren.navigation.download.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopItemProduct implements Parcelable {

	private int id;
	private String name;
	private String description;

	private List<ShopItemLicense> licenses;

	public ShopItemProduct(int id) {
		super();
		this.id = id;
	}

	public ShopItemProduct(int id, String name, String description) {
		super();
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public ShopItemProduct(int id, String name, String description,
			List<ShopItemLicense> licenses) {
		this(id, name, description);
		this.licenses = licenses;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Reads id, name, description and then the license list, matching writeToParcel's order. A
	 * fresh ArrayList is always passed in, so a product restored from a parcel never has a null
	 * license list; one built with the shorter constructors does.
	 */
	private static ShopItemProduct fromParcel(Parcel in) {
		int id = in.readInt();
		String name = in.readString();
		String description = in.readString();
		List<ShopItemLicense> licenses = new ArrayList<ShopItemLicense>();
		in.readList(licenses, ShopItemLicense.class.getClassLoader());
		return new ShopItemProduct(id, name, description, licenses);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This field order is the parcel layout. Reordering or adding a write without the same
		// change in fromParcel shifts every later read.
		dest.writeInt(getId());
		dest.writeString(getName());
		dest.writeString(getDescription());
		dest.writeList(licenses);
	}

	public static final Parcelable.Creator<ShopItemProduct> CREATOR = new Parcelable.Creator<ShopItemProduct>() {
		public ShopItemProduct createFromParcel(Parcel in) {
			return fromParcel(in);
		}

		public ShopItemProduct[] newArray(int size) {
			return new ShopItemProduct[size];
		}
	};

	public static ShopItemProduct fromJSON(JSONObject json)
			throws JSONException {
		// id, name and description are required. getInt and getString throw JSONException when a
		// key is missing, and that aborts the whole parse.
		ShopItemProduct product = new ShopItemProduct(
				json.getInt("id"),
				json.getString("name"),
				json.getString("description")
				);
		// The licenses array is optional. optJSONArray yields null when the key is absent or not
		// an array, and then licenses stays null. JSON null entries are skipped, so [obj, null,
		// obj] gives two licenses.
		JSONArray licenses = json.optJSONArray("licenses");
		if(licenses != null){
			List<ShopItemLicense> shopLicenses = new ArrayList<ShopItemLicense>();
			for(int i = 0; i < licenses.length(); i++){
				if(!licenses.isNull(i)){
					shopLicenses.add(ShopItemLicense.fromJSON(licenses.getJSONObject(i)));
				}
			}
			product.setLicenses(shopLicenses);
		}
		return product;
	}

	public List<ShopItemLicense> getLicenses() {
		return licenses;
	}

	public void setLicenses(List<ShopItemLicense> licenses) {
		this.licenses = licenses;
	}

	@Override
	public boolean equals(Object o) {
		// Two products are equal when their ids match, whatever their names, descriptions or
		// licenses.
		return o instanceof ShopItemProduct && ((ShopItemProduct) o).getId() == getId();
	}

}

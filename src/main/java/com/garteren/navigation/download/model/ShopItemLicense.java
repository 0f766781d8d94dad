/*
 * Holds a license record from the shop: its id, the units granted and in use, an optional
 * duration, a registration flag, a token and a creation date. fromJSON fills a fresh instance
 * through its setters. The parcel methods write and read the numeric fields and the flag in one
 * shared order. A null duration or creation date is written to the parcel as -1.
 */
package com.garteren.navigation.download.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopItemLicense implements Parcelable {

    private int id;
    private int amount;
    private int amountInUse;
    private Integer duration;
    private boolean isRegistered;
    private String token;
    private Integer creationDate;

    public static final Parcelable.Creator<ShopItemLicense> CREATOR = new Parcelable.Creator<ShopItemLicense>() {
        @Override
        public ShopItemLicense createFromParcel(Parcel in) {
            return ShopItemLicense.fromParcel(in);
        }

        @Override
        public ShopItemLicense[] newArray(int size) {
            return new ShopItemLicense[size];
        }
    };

    /**
     * Starts unregistered, with zero amounts and a null duration, token and creation date.
     */
    public ShopItemLicense(int id) {
        this.id = id;
        this.isRegistered = false;
    }

    public ShopItemLicense(int id, int amount, Integer duration) {
        this.id = id;
        this.isRegistered = false;
        this.amount = amount;
        this.duration = duration;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getAmountInUse() {
        return amountInUse;
    }

    public void setAmountInUse(int amountInUse) {
        this.amountInUse = amountInUse;
    }

    public boolean isRegistered() { return isRegistered; }

    public void setRegistered(boolean registered) { isRegistered = registered; }

    public String getToken() { return token; }

    /**
     * Private, so only fromJSON can set the token.
     */
    private void setToken(String token) { this.token = token; }

    /**
     * id, amount and amountInUse are required; a missing one throws JSONException.
     */
    public static ShopItemLicense fromJSON(JSONObject json) throws JSONException {

        int id = json.getInt("id");
        ShopItemLicense license = new ShopItemLicense(id);
        license.setAmount(json.getInt("amount"));
        license.setAmountInUse(json.getInt("amountInUse"));
        int durationTmp = json.optInt("duration", -1);
        license.setRegistered(json.optBoolean("isRegistered", false));
        // A missing duration, or one equal to -1, becomes null. Otherwise the value is read a
        // second time.
        license.setDuration(durationTmp == -1 ? null : json.optInt("duration", -1));

        // The token is set only when the key is present, so an absent token stays null.
        if (json.has("token"))
            license.setToken(json.getString("token"));

        // A missing creation date is stored as -1, not null.
        license.setCreationDate(json.optInt("creationDate", -1));

        return license;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the order writeToParcel writes. A -1 duration is mapped back to null, while the
     * creation date is set exactly as read.
     */
    private static ShopItemLicense fromParcel(Parcel in) {
        int id = in.readInt();
        int amount = in.readInt();
        int amountInUse = in.readInt();
        int durationTmp = in.readInt();
        boolean isRegistered = in.readByte() != 0;
        int creationDate = in.readInt();

        ShopItemLicense license = new ShopItemLicense(id);
        license.setAmount(amount);
        license.setAmountInUse(amountInUse);
        license.setDuration(durationTmp == -1 ? null : durationTmp);
        license.setRegistered(isRegistered);
        license.setCreationDate(creationDate);

        return license;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.getId());
        dest.writeInt(this.getAmount());
        dest.writeInt(this.getAmountInUse());
        dest.writeInt((this.getDuration() == null) ? -1 : this.getDuration());
        dest.writeByte((byte) (this.isRegistered ? 1 : 0));
        // A null creation date is written as -1.
        dest.writeInt((this.getCreationDate() == null) ? -1 : this.getCreationDate());
    }

    public Integer getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Integer creationDate) {
        this.creationDate = creationDate;
    }
}

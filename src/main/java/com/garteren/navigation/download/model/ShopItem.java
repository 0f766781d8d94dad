/*
 * Describes an item offered for purchase: its name, description, amount, optional duration, token,
 * product, reseller id and a price kept as text. fromJSON builds it from JSON and fromParcel
 * rebuilds it from a parcel. Both paths go through the full constructor, which sets every field
 * through its setter. A missing duration becomes null on both paths, and the parcel stores that
 * null as -1.
 */
package com.garteren.navigation.download.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopItem implements Parcelable {
    private int id;
    private String name;
    private String description;
    private int amount;
    private Integer duration;
    private String token;
    private ShopItemProduct product;
    private int resellerId;
    private String price;

    /**
     * Delegates to fromParcel, so reading from a parcel also goes through the full constructor.
     */
    public static final Parcelable.Creator<ShopItem> CREATOR = new Parcelable.Creator<ShopItem>() {
        @Override
        public ShopItem createFromParcel(Parcel in) {
            return ShopItem.fromParcel(in);
        }

        @Override
        public ShopItem[] newArray(int size) {
            return new ShopItem[size];
        }
    };

    /**
     * Leaves every field at its default, zero or null, for the setters to fill.
     */
    public ShopItem() {

    }

    public ShopItem(int id, String name, String description, int amount, Integer duration, String token, ShopItemProduct product, int resellerId, String price) {
        setId(id);
        setName(name);
        setDescription(description);
        setAmount(amount);
        setDuration(duration);
        setToken(token);
        setProduct(product);
        setResellerId(resellerId);
        setPrice(price);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public ShopItemProduct getProduct() {
        return product;
    }

    public void setProduct(ShopItemProduct product) {
        this.product = product;
    }

    public int getResellerId() {
        return resellerId;
    }

    public void setResellerId(int resellerId) {
        this.resellerId = resellerId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the reads in fromParcel one for one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.getId());
        dest.writeString(this.getName());
        dest.writeString(this.getDescription());
        dest.writeInt(this.getAmount());
        // A null duration is written as -1 and fromParcel turns -1 back into null, so a real
        // duration of -1 would also come back as null.
        dest.writeInt((this.getDuration() == null) ? -1 : this.getDuration());
        dest.writeString(this.getToken());
        // writeValue picks an encoding from the product's runtime type, so the product must be a
        // type Parcel.writeValue supports or the write throws.
        dest.writeValue(this.getProduct());
        dest.writeInt(this.getResellerId());
        dest.writeString(this.getPrice());
    }

    /**
     * Reads in writeToParcel's order. The product is read with ShopItemProduct's class loader so
     * readValue can rebuild it.
     */
    private static ShopItem fromParcel(Parcel in) {
        int id = in.readInt();
        String name = in.readString();
        String description = in.readString();
        int amount = in.readInt();
        int durationTmp = in.readInt();
        Integer duration = durationTmp == -1 ? null : durationTmp;
        String token = in.readString();
        ShopItemProduct product = (ShopItemProduct) in.readValue(ShopItemProduct.class.getClassLoader());
        int resellerId = in.readInt();
        String price = in.readString();

        return new ShopItem(id, name, description, amount, duration, token, product, resellerId, price);
    }

    public static ShopItem fromJSON(JSONObject json) throws JSONException {
        int id = json.getInt("id");
        String name = json.getString("name");
        String description = json.getString("description");
        int amount = json.getInt("amount");
        // A missing duration, or one equal to -1, becomes null. Otherwise the value is read a
        // second time and boxed.
        Integer duration = json.optInt("duration", -1) == -1 ? null : json.optInt("duration", -1);
        String token = json.getString("token");
        // The product object is required; if it is missing, getJSONObject throws before
        // ShopItemProduct.fromJSON runs.
        ShopItemProduct product = ShopItemProduct.fromJSON(json.getJSONObject("product"));
        int resellerId = json.getInt("resellerId");
        // The price is optional; org.json's optString returns an empty string when the key is
        // missing.
        String price = json.optString("price");

        return new ShopItem(id, name, description, amount, duration, token, product, resellerId, price);
    }
}

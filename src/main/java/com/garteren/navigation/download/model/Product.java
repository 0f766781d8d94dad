package com.garteren.navigation.download.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A licensed product as the licence service names it. It is a {@link ShopItemProduct} without
 * the shop's licence list.
 */
public class Product extends ShopItemProduct {

	/**
	 * @param id The product id.
	 * @param name The product name.
	 * @param description The product description.
	 */
	public Product(int id, String name, String description) {
		super(id, name, description);
	}

	public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
		@Override
		public Product createFromParcel(Parcel in) {
			// The parent's creator reads the fields. They are copied into a Product so the parcel
			// yields this subclass.
			ShopItemProduct product = ShopItemProduct.CREATOR.createFromParcel(in);
			// Only id, name and description carry over. Anything else the parent read is dropped.
			return new Product(product.getId(), product.getName(), product.getDescription());
		}

		@Override
		public Product[] newArray(int size) {
			return new Product[size];
		}
	};
}

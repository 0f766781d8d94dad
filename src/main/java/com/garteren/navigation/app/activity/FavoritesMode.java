/*
 * Two display modes of the favorites screen that are passed through intents as Parcelable by
 * writing the constant's ordinal and reading it back by index into values().
 */
package com.garteren.navigation.app.activity;

import android.os.Parcel;
import android.os.Parcelable;

public enum FavoritesMode implements Parcelable{
	favoriteDestinations,
	previousDestinations;
	
	public static final String BUNDLE_KEY = "FAVORITES_MODE";
	
	public static final Parcelable.Creator<FavoritesMode> CREATOR
        = new Parcelable.Creator<FavoritesMode>() {
		public FavoritesMode createFromParcel(Parcel in) {
            // Reordering the constants changes which mode an ordinal written to a parcel maps to.
            return FavoritesMode.values()[in.readInt()];
        }
		
		@Override
		public FavoritesMode[] newArray(int size) {
			return new FavoritesMode[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
	}
}

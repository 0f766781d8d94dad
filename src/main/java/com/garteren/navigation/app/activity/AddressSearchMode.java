package com.garteren.navigation.app.activity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This enum is used as a parameter when calling the {@link AddressSearchActivity}
 * to indicate if a normal, regular search is needed or a "define as XY" search.
 *
 */
public enum AddressSearchMode implements Parcelable
{

    normalDestinationMode(),
    defineHomeDestination(),
    defineOfficeDestination(),
    defineFavoriteDestination(),
    routeAddDestination(),
    routeEditDestination();

    public static final String BUNDLE_KEY = "ADDRESS_SEARCH_MODE";

    public static final Parcelable.Creator<AddressSearchMode> CREATOR =
            new Parcelable.Creator<AddressSearchMode>()
    {
        @Override
        public AddressSearchMode createFromParcel(Parcel in) {
            // Decodes the ordinal written by writeToParcel. The constants must keep their order,
            // and an unknown value throws ArrayIndexOutOfBoundsException.
            return values()[in.readInt()];
        }

        @Override
        public AddressSearchMode[] newArray(int size) {
            return new AddressSearchMode[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The following order must not be changed, as both this serialization part
     * and the parcelable need to have a symmetric encoding. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the ordinal, so inserting or reordering constants changes what a parcel
        // decodes to.
        dest.writeInt(this.ordinal());
    }



}

/*
 * Declares static native entry points around a long handle passed as self: newCountryModel returns
 * a long, the others take one, and count, getSelected, select and getCountry work by int index.
 */
package com.garteren.navigation.segin.models;

/** Native functions of the engine behind segin.models.CountryModel. */
public class CountryModelJNI {
	public final static native long newCountryModel();
	public final static native void deleteCountryModel(long self);
	public final static native void updateCountries(long self);
	public final static native int count(long self);
	public final static native int getSelected(long self);
	public final static native void select(long self, int idx);
	public final static native long getCountry(long self, int idx);
}

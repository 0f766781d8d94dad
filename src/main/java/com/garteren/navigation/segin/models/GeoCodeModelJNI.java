/*
 * Native lifecycle and search for a geocoding model. newGeoCodeModel takes no argument and returns
 * a long, search runs on it, and the position and address results are read back as long values.
 */
package com.garteren.navigation.segin.models;

/** Native functions of the engine behind segin.models.GeoCodeModel. */
public class GeoCodeModelJNI {
	public final static native void deleteGeoCodeModel(long self);
	public final static native long newGeoCodeModel();
	/**
	 * Besides self and the text, it takes an exact-match flag, four more strings and an observer
	 * passed as a long.
	 */
	public final static native void search(long self, String arg1, boolean exactSearch, String cbSearchString, String maddRelSearchString, String maddAbsSearchString, String maddHouseSearchString, long pProcessObserverPtr);
	public final static native long getPositionResult(long self);
	public final static native long getAddressResult(long self);
}

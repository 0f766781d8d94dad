/*
 * Native accessors for a search-result record. The new call returns an address, the other calls
 * take that address as self, and the delete call is its counterpart.
 */
package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.InputSearchResult. */
public class InputSearchResultJNI {
	public final static native void deleteInputSearchResult(long self);
	public final static native long newInputSearchResult();
	public final static native String getTown(long self);
	public final static native void setTown(long self, String town);
	public final static native String getStreet(long self);
	public final static native void setStreet(long self, String street);
	public final static native String getHouseNr(long self);
	public final static native void setHouseNr(long self, String houseNr);
	/**
	 * The nested search result is passed as a native address in both directions.
	 */
	public final static native long getSearchResult(long self);
	public final static native void setSearchResult(long self, long searchResultPtr);
}

/*
 * Native POI search. search runs with text, flags, an around position, a limit and an observer,
 * and results are then read by count and int position. The maximum number of results and the
 * selected index each have a getter and a setter.
 */
package com.garteren.navigation.segin.models;

/** Native functions of the engine behind segin.models.POISearchModel. */
public class POISearchModelJNI {
	public final static native void deletePOISearchModel(long self);
	public final static native long newPOISearchModel();
	/**
	 * aroundPtr and obsPtr are long values like self, while searchFlags and limitArounSearch are
	 * plain ints.
	 */
	public final static native void search(long self, String text, int searchFlags, long aroundPtr, int limitArounSearch, long obsPtr);
	public final static native long getResult(long self, int i);
	public final static native int count(long self);
	public final static native String getRequest(long self);
	public final static native int getMaxSearchResults(long self);
	public final static native void setMaxSearchResults(long self, int max);
	public final static native int getSelectedIndex(long self);
	public final static native void setSelectedIndex(long self, int i);
	/**
	 * Takes only self, with no index, unlike getResult.
	 */
	public final static native void deleteSearchResult(long self);
}

/*
 * Native line search for POIs, created from a filter passed as a long. Results come in two sets,
 * plain and ahead, and each is read by int position with its own count.
 */
package com.garteren.navigation.segin.models;

/** Native functions of the engine behind segin.models.POILineSearchModel. */
public class POILineSearchModelJNI {
	public final static native void deletePOILineSearchModel(long self);
	public final static native long newPOILineSearchModel(long filterPtr);
	public final static native long getResult(long self, int i);
	public final static native long getResultAhead(long self, int i);
	public final static native int count(long self);
	public final static native int countAhead(long self);
	/**
	 * Returns the filter as an int id, not as the long the model was created from.
	 */
	public final static native int getFilterId(long self);
}

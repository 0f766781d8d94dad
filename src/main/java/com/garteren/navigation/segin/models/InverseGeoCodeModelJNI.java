/*
 * Native lifecycle and search for an inverse geocoding model. search takes a position as a long
 * together with an observer, and the position and address results are read back as long values.
 */
package com.garteren.navigation.segin.models;

/** Native functions of the engine behind segin.models.InverseGeoCodeModel. */
public class InverseGeoCodeModelJNI {
	public final static native void deleteInverseGeoCodeModel(long self);
	public final static native long newInverseGeoCodeModel();
	public final static native void search(long self, long posPtr, long pProcessObserverPtr);
	public final static native long getPositionResult(long self);
	public final static native long getAddressResult(long self);
}

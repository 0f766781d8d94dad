/*
 * Native lifecycle, search and selection writing for a street search model. The town and the
 * street it works with are passed as long values.
 */
package com.garteren.navigation.segin.models;

/** Native functions of the engine behind segin.models.StreetSearchModel. */
public class StreetSearchModelJNI {
	public final static native void deleteStreetSearchModel(long self);
	public final static native long newStreetSearchModel();
	public final static native void search(long self, String streetName, long townPtr, long obsPtr);
	public final static native void writeSelection(long self, long townPtr, long streetPtr);
}

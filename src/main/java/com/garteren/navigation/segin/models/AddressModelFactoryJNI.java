/*
 * Native calls on one factory handle that pick, switch and step back among address search models.
 * Models and the search history come back as long values.
 */
package com.garteren.navigation.segin.models;

/** Native functions of the engine behind segin.models.AddressModelFactory. */
public class AddressModelFactoryJNI {
	public final static native long getCurrentSearchModel(long self);
	public final static native void setCurrentSearch(long self, long modelPtr);
	/**
	 * Unlike the other getters here, it returns an array of longs rather than a single long.
	 */
	public final static native long[] getNextModel(long self);
	/**
	 * typeId is an engine type number, the value that SearchModelType.getId gives.
	 */
	public final static native long getSearchModelOfType(long self, int typeId);
	public final static native long getSearchHistory(long self);
	public final static native void goBackInModelHistory(long self);
	public final static native void reset(long self);
}

/*
 * Native lifecycle, search and selection writing for a house number search model. The street,
 * location, selection and results are all passed as long values, like self.
 */
package com.garteren.navigation.segin.models;

/** Native functions of the engine behind segin.models.HouseNrSearchModel. */
public class HouseNrSearchModelJNI {
	public final static native void deleteHouseNrSearchModel(long self);
	public final static native long newHouseNrSearchModel();
	public final static native void search(long self, String abc, long streetNamePtr, long locationNamePtr, long pProcessObserverPtr);
	public final static native void writeSelection(long self, long selectionPtr, long streetResultPtr, long locationResultPtr);
}

/*
 * Native lifecycle, search and selection writing for a town search model, with the town passed as
 * a long.
 */
package com.garteren.navigation.segin.models;

/** Native functions of the engine behind segin.models.TownSearchModel. */
public class TownSearchModelJNI {
	public final static native void deleteTownSearchModel(long self);
	public final static native long newTownSearchModel();
	/**
	 * subSearchId is a Java short, so an int must be cast first, and the cast keeps only its low
	 * 16 bits.
	 */
	public final static native void search(long self, String townName, short subSearchId, long obsPtr);
	public final static native void writeSelection(long self, long townPtr, short searchType);
}

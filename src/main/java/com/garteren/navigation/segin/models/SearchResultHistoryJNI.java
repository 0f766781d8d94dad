package com.garteren.navigation.segin.models;

/** Native functions of the engine behind segin.models.SearchResultHistory. */
public class SearchResultHistoryJNI {
	/**
	 * size returns, and at takes, a long index rather than an int.
	 */
	public final static native long size(long self);
	public final static native long at(long self, long i);
	public final static native void add(long self, long searchResultPtr);
}

/*
 * Native functions for an address search model. They run a search with text, a history and an
 * observer, read results by count and position, get and set the result limit and the selected
 * index, and write the selection into a history.
 */
package com.garteren.navigation.segin.models;

import com.garteren.navigation.segin.exception.DiskFullException;

/** Native functions of the engine behind segin.models.SearchModel. */
public class SearchModelJNI {
	public final static native long getResult(long self, int i);
	public final static native int count(long self);
	public final static native String getRequest(long self);
	public final static native int getMaxSearchResults(long self);
	public final static native void setMaxSearchResults(long self, int i);
	public final static native int getSelectedIndex(long self);
	public final static native void setSelectedIndex(long self, int i);
	public final static native void deleteSearchResult(long self);
	public final static native void search(long self, String text, long historyPtr, long obsPtr);
	/**
	 * The only function here that declares an exception, so Java callers must handle
	 * DiskFullException or pass it on.
	 */
	public final static native void writeSelection(long self, long historyPtr) throws DiskFullException;
	/**
	 * Returns an int type number, the same numbers that the SearchModelType ids use.
	 */
	public final static native int getType(long self);
	public final static native boolean useShortCut(long self);
}

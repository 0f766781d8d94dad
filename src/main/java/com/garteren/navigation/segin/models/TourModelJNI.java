/*
 * Native list of tours built from a path string. Tours are read by int position and count, the
 * list can be reloaded, and tours are found or deleted by file name.
 */
package com.garteren.navigation.segin.models;

/** Native functions of the engine behind segin.models.TourModel. */
public class TourModelJNI {
	public final static native long newTourModel(String bcrPath);
	public final static native void deleteTourModel(long self);
	public final static native long at(long self, int i);
	public final static native int count(long self);
	public final static native void reload(long self);
	public final static native void deleteByFileName(long self, String filename);
	public final static native int getPositionByFileName(long self, String filename);
	/**
	 * Reads back a path string, like the one newTourModel takes.
	 */
	public final static native String getBcrPath(long self);
}

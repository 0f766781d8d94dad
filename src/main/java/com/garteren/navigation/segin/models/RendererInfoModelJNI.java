/*
 * Native list of renderer info strings read by int index, with one selected entry that getSelected
 * reads and select changes.
 */
package com.garteren.navigation.segin.models;

/** Native functions of the engine behind segin.models.RendererInfoModel. */
public class RendererInfoModelJNI {
	/**
	 * Takes no arguments and returns a long, the same type the other functions take as self.
	 */
	public final static native long newRendererInfoModel();
	public final static native void deleteRendererInfoModel(long self);
	public final static native int count(long self);
	public final static native int getSelected(long self);
	public final static native void select(long self, int index);
	public final static native String getRendererInfo(long self, int index);
}

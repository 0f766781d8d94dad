/*
 * Static native accessors for a custom data field, addressed by a long handle: the value can be
 * read and written, while format and name can only be read.
 */
package com.garteren.navigation.segin.addons.arrivalboard;

/** Native functions of the engine behind segin.addons.arrivalboard.CustomDataField. */
public class CustomDataFieldJNI {
	public final static native String getValue(long self);
	public final static native void setValue(long self, String value);
	public final static native String getFormat(long self);
	public final static native String getName(long self);
}

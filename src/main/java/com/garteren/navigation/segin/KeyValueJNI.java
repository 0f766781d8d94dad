/*
 * Native accessors for a key/value record. The new call returns its address, and every other call
 * takes that address as self.
 */
package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.KeyValue. */
public class KeyValueJNI {
	public final static native void deleteKeyValue(long self);
	public final static native long newKeyValue();
	public final static native String getKey(long self);
	public final static native void setKey(long self, String key);
	public final static native String getValue(long self);
	public final static native void setValue(long self, String value);
	/**
	 * The value type, duration and priority are int codes whose meaning is set on the native side.
	 */
	public final static native int getValueType(long self);
	public final static native void setValueType(long self, int valueType);
	public final static native int getDuration(long self);
	public final static native void setDuration(long self, int duration);
	public final static native int getPriority(long self);
	public final static native void setPriority(long self, int priority);
}

/*
 * Static JNI functions over the native country object whose address is passed as self; strings,
 * ids and flags come back as plain Java values, with two codes as short.
 */
package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.Country. */
public class CountryJNI {
	public final static native void deleteCountry(long self);
	public final static native String getIso3166a2(long self);
	public final static native String getName(long self);
	public final static native int getStringId(long self);
	public final static native short getPtvCode(long self);
	public final static native boolean isMajorRoad(long self);
	public final static native short getMapIndex(long self);
}

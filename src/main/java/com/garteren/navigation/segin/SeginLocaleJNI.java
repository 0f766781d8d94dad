/*
 * Native calls for a locale record created from an ISO code, with getters for its native, numeric
 * and alphabetic codes.
 */
package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.SeginLocale. */
public class SeginLocaleJNI {
	public final static native void deleteSeginLocale(long self);
	/**
	 * Takes the ISO code and an unnamed int, and returns the address of the new locale.
	 */
	public final static native long newSeginLocale(String isoCode, int arg1);
	public final static native String getNative(long self);
	public final static native int getPTVNumerical(long self);
	public final static native String getPTVAlpha(long self);
	public final static native String getIso3166a2(long self);
	public final static native String getIso3166a3(long self);
}

/*
 * Static JNI functions, each operating on the native object whose address is passed as self;
 * positions come back as long values rather than Java objects.
 */
package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.CCP. */
public class CCPJNI {
	public final static native void deleteCCP(long self);
	public final static native int getOrientation(long self);
	public final static native long getMercatorPosition(long self);
	public final static native long getPosition(long self);
	public final static native long getMatchedMercatorPosition(long self);
	public final static native long getMatchedPosition(long self);
}

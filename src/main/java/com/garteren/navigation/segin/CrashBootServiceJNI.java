package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.CrashBootService. */
public class CrashBootServiceJNI {
	/**
	 * self is the native address of the engine's crash boot service.
	 */
	public final static native boolean isNavigationResumeable(long self);
	public final static native void resumeNavigation(long self);
	public final static native void reset(long self);
}

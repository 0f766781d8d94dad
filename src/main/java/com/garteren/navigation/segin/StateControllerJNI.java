/*
 * Native calls of the state controller, which switches between int state ids and can go back or
 * reset.
 */
package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.StateController. */
public class StateControllerJNI {
	public final static native void deleteStateController(long self);
	/**
	 * The boolean result tells whether the switch happened.
	 */
	public final static native boolean switchState(long self, int newStateId);
	public final static native void reset(long self);
	public final static native void goBack(long self);
	public final static native int getCurrentState(long self);
}

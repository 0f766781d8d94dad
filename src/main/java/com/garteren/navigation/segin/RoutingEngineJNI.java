package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.RoutingEngine. */
public class RoutingEngineJNI {
	public final static native void deleteRoutingEngine(long self);
	public final static native int getID(long self);
}

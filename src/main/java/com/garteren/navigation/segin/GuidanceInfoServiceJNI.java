/*
 * Declares the native calls of the guidance service: listener registration, process observers and
 * a few guidance commands, each made on the service address passed as self.
 */
package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.GuidanceInfoService. */
public class GuidanceInfoServiceJNI {
	/**
	 * The listener travels with its id and name, but removal and lookup take only the id, so ids
	 * must differ among registered listeners.
	 */
	public final static native void addNavigationListener(long self, NavigationListener listener, long listenerId, String listenerName);
	public final static native void removeNavigationListener(long self, long listenerId);
	public final static native boolean hasNavigationListener(long self, long listenerId);
	/**
	 * Observers pass as native addresses; unregistering needs the same address.
	 */
	public final static native void registerProcessObserver(long self, long observerPtr);
	public final static native void unregisterProcessObserver(long self, long observerPtr);
	public final static native long getNavigationInformation(long self);
	public final static native void hideJunctionView(long self);
	public final static native void setDistanceSeparator(long self, char separator);
	public final static native void forceRerouting(long self);
	public final static native void takeOverReRoute(long self);
}

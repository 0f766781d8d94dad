/*
 * Declares the static native calls behind the GPS service. Each call takes the native service's
 * address as self, and GPS data crosses the boundary as a long address, not as a Java object.
 */
package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.GPSService. */
public class GPSServiceJNI {
	public final static native void deleteGPSService(long self);
	public final static native void updateGPS(long self);
	/**
	 * The listener is registered together with a mask, and removal takes the same pair, so the
	 * caller has to keep the mask it used when adding.
	 */
	public final static native void addGPSListener(long self, GPSListener l, long mask);
	public final static native void removeGPSListener(long self, GPSListener l, long mask);
	public final static native void pushNMEA(long self, String nmea);
	public final static native String getSimulationFilePath(long self);
	public final static native String getGPSMode(long self);
	/**
	 * Declared with a checked Exception, so every Java caller must catch it or declare it.
	 */
	public final static native void handleNewGPSMode(long self, String arg1Value) throws Exception;
	public final static native void storeLastValidPosInPrefs(long self);
	public final static native void pushGPSData(long self, long gpsDataPtr);
	/**
	 * Returns the address of native GPS data, as do the two getters below; the caller wraps it
	 * itself.
	 */
	public final static native long getCurrentGPSPos(long self);
	public final static native long getLastGPSData(long self);
	public final static native long getLastValidGPSPos(long self);
	public final static native void enablePushing(long self);
	public final static native void disablePushing(long self);
}

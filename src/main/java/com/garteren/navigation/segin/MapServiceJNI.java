/*
 * Native calls of the map service: initialising the map, saving and restoring map slots, switching
 * maps by position, and testing positions. Positions pass as native addresses.
 */
package com.garteren.navigation.segin;

import com.garteren.navigation.segin.exception.NoMapException;

/** Native functions of the engine behind segin.MapService. */
public class MapServiceJNI {
	/**
	 * Throws the checked NoMapException, as the position-based map change does.
	 */
	public final static native void initialize(long self) throws NoMapException;
	public final static native void deleteMapService(long self);
	public final static native void restoreMap(long self, int mapNr);
	public final static native void saveMap(long self, int mapNr);
	public final static native String getMapCopyRight(long self);
	public final static native void changeMapByPosition(long self, long posPtr) throws NoMapException;
	/**
	 * The current-map test and the any-map test both take the position as a native address.
	 */
	public final static native boolean isPositionInCurrentMap(long self, long posPtr);
	public final static native boolean isPositionInAnyMap(long self, long posPtr);
	public final static native long getMapInfoOfCurentMap(long self);
	public final static native long getGlobalMapInfo(long self);
	/**
	 * Tests a position against a trace, both given as addresses, with an int range.
	 */
	public final static native boolean checkPointInCorridor(long self, long tracePtr, long posPtr, int range);
}

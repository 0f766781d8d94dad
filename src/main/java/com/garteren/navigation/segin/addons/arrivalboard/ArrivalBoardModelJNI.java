/*
 * Native calls for the arrival board search: search first, then count and getResult read the
 * results by index.
 */
package com.garteren.navigation.segin.addons.arrivalboard;

/** Native functions of the engine behind segin.addons.arrivalboard.ArrivalBoardModel. */
public class ArrivalBoardModelJNI {
	/**
	 * Takes the position and a process observer, both as native addresses.
	 */
	public final static native void search(long self, long positionPtr, long processObserverPtr);
	public final static native int count(long self);
	public final static native long getResult(long self, int index);
}

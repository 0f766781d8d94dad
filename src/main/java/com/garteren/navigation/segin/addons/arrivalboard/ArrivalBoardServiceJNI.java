/*
 * Native calls of the arrival board service. They map station ids to native location addresses and
 * get and set a profile name, the time to the next break, and the break time.
 */
package com.garteren.navigation.segin.addons.arrivalboard;

/** Native functions of the engine behind segin.addons.arrivalboard.ArrivalBoardService. */
public class ArrivalBoardServiceJNI {
	/**
	 * The station id is a long and the location is a native address; getLocation reads it back by
	 * the same id.
	 */
	public final static native void addLocationForStation(long self, long stationId, long locationPtr);
	public final static native long getLocation(long self, long stationId);
	public final static native String getProfileName(long self);
	public final static native long getTimeToNextBreak(long self);
	/**
	 * The break time and the time to the next break are long values with matching setters.
	 */
	public final static native long getBreakTime(long self);
	public final static native void setProfileName(long self, String value);
	public final static native void setTimeToNextBreak(long self, long value);
	public final static native void setBreakTime(long self, long value);
	public final static native boolean isEnabled(long self);
}

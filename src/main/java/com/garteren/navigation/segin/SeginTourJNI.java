/*
 * Native calls of a tour, which is an ordered station list. Stations are added by address, read by
 * index and removed by index or id. The tour is saved either to a given file name or to the name
 * already stored on it.
 */
package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.SeginTour. */
public class SeginTourJNI {
	public final static native long newSeginTour(String _tourName);
	public final static native void deleteSeginTour(long self);
	public final static native String getName(long self);
	public final static native String getFileName(long self);
	public final static native String getProfileName(long self);
	/**
	 * The index is bounded by count, while remainingTargetAt is bounded by
	 * countRemainingTargetStations.
	 */
	public final static native long at(long self, int idx);
	public final static native long remainingTargetAt(long self, int idx);
	public final static native long getStation(long self, int number);
	public final static native int countRemainingTargetStations(long self);
	public final static native int count(long self);
	/**
	 * Removes by a long id, whereas delete at the end removes by an int index.
	 */
	public final static native void deleteById(long self, long id);
	public final static native void add(long self, long stationPtr);
	public final static native void setName(long self, String tourName);
	public final static native void setFileName(long self, String fName);
	public final static native void save(long self, String fName, boolean forceOverwrite);
	/**
	 * Takes no file name, so it relies on the name set through setFileName.
	 */
	public final static native void save2(long self, boolean forceOverwrite);
	/**
	 * Moves the station at oldPos to newPos.
	 */
	public final static native void reorder(long self, int oldPos, int newPos);
	public final static native long getLastAccessTimeUTC(long self);
	public final static native void delete(long self, int idx);
}

/*
 * Native calls of the navigation service. Stations are set as native addresses through the start,
 * target, insert and BCR calls, calculateRoute then works on what is set, and the results are read
 * through index-based getters. Target stations, remaining targets and alternative routes each have
 * a count call that bounds the index passed to their getter. Process observers are registered by
 * address, as in the guidance service.
 */
package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.NavigationService. */
public class NavigationServiceJNI {
	/**
	 * Takes no stations, so the start and targets must already be set through the calls below
	 * before it runs.
	 */
	public final static native void calculateRoute(long self);
	public final static native void addTargetStation(long self, long sPtr);
	public final static native void insertBeforeCurrentTarget(long self, long sPtr);
	/**
	 * Loads stations from a BCR path; the flag decides whether the existing station list is
	 * cleared first. The result is a boolean.
	 */
	public final static native boolean addBCRStations(long self, String bcrPath, boolean clearStationList);
	public final static native boolean removeAllBCRStations(long self);
	public final static native long getCurrentTargetStation(long self);
	/**
	 * The index should stay below getNumberOfTargetStations; getRemainingTargetAt is likewise
	 * bounded by getNumberOfRemainingTargetStations.
	 */
	public final static native long getTargetStationAt(long self, int idx);
	public final static native void hilightTargetStationAt(long self, int idx, int s);
	public final static native long getRemainingTargetAt(long self, int idx);
	public final static native long getStartStation(long self);
	public final static native void setStartStation(long self, long sPtr);
	public final static native void clearTargetStations(long self);
	public final static native boolean isTrackingMode(long self);
	public final static native void stopNavigation(long self);
	public final static native void stopTour(long self);
	/**
	 * The same observer address must be passed again to unregister it.
	 */
	public final static native void registerProcessObserver(long self, long observerPtr);
	public final static native void unregisterProcessObserver(long self, long observerPtr);
	public final static native void skipCurrentTargetStation(long self);
	public final static native boolean allDestinationsReached(long self);
	public final static native long getRouteInformation(long self, int i);
	/**
	 * Takes two indices, i and j, while getRouteInformation takes only i.
	 */
	public final static native long getAlternativeRouteInformation(long self, int i, int j);
	public final static native int getAlternativeRouteCount(long self);
	public final static native int getAlternativeRouteActive(long self);
	/**
	 * Selects the alternative route by index; getAlternativeRouteActive reads the choice back.
	 */
	public final static native void setAlternativeRouteActive(long self, int altRouteIndex);
	public final static native int getNumberOfTargetStations(long self);
	public final static native int getNumberOfRemainingTargetStations(long self);
	public final static native void removeStationImages(long self);
	public final static native long getTour(long self);
	public final static native String getCurrentBCRFilePath(long self);
	public final static native void setRouteSelectionMode(long self, boolean yesno);
	public final static native boolean isRouteSelectionMode(long self);
}

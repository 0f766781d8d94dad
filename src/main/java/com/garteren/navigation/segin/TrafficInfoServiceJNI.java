/*
 * Native calls of the traffic information service. There are two result sets, the full one and the
 * one for the bar, and each has its own count and index getter. Listeners are registered with a
 * long tag, and updates run from a position address.
 */
package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.TrafficInfoService. */
public class TrafficInfoServiceJNI {
	public final static native void deleteTrafficInfoService(long self);
	/**
	 * Returns an int status, as do updateTrafficInfos and the situation and delay getters.
	 */
	public final static native int initialize(long self);
	public final static native int getTrafficInfoResultCount(long self);
	/**
	 * Counts the bar results, which getTrafficInfoResultForBar reads; the plain count bounds
	 * getTrafficInfoResult.
	 */
	public final static native int getTrafficInfoResultCountForBar(long self);
	public final static native int getTrafficSituationOnRoute(long self, int id);
	public final static native int getTrafficInfoDelayOnRoute(long self, boolean main, int type);
	/**
	 * Removal takes the same listener and tag pair that was used to add.
	 */
	public final static native void addTrafficInfoServiceListener(long self, TrafficInfoServiceListener l, long tag);
	public final static native void removeTrafficInfoServiceListener(long self, TrafficInfoServiceListener l, long tag);
	/**
	 * The position is given as a native address.
	 */
	public final static native int updateTrafficInfos(long self, long positionPtr);
	public final static native void updateTrafficItems(long self);
	public final static native void setDistance(long self, int distance);
	public final static native void setType(long self, int type);
	public final static native void setLanguageCode(long self, int languageCode);
	public final static native long getTrafficInfoResult(long self, int index);
	public final static native long getTrafficInfoResultForBar(long self, int index);
	public final static native void enable(long self);
	public final static native void disable(long self);
	public final static native void reset(long self);
	public final static native boolean isTrafficInfoAllowed(long self);
	public final static native boolean isEnabled(long self);
	/**
	 * The boolean marks whether the app runs in the background.
	 */
	public final static native void setInBackground(long self, boolean inBackground);
}

/*
 * Native getters and setters of a station. The new call returns its address and every other call
 * takes that address as self. The position is passed as an address, the time to target as a long,
 * and the id as an int.
 */
package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.Station. */
public class StationJNI {
	public final static native void deleteStation(long self);
	public final static native long newStation();
	public final static native String getName(long self);
	public final static native void setName(long self, String name);
	public final static native boolean isFavorite(long self);
	public final static native void setIsFavorite(long self, boolean isFavorite);
	public final static native String getFavoriteName(long self);
	public final static native void setFavoriteName(long self, String name);
	public final static native String getImage(long self);
	public final static native void setImage(long self, String image);
	public final static native boolean isOffice(long self);
	public final static native void setIsOffice(long self, boolean isWork);
	public final static native boolean isHome(long self);
	public final static native void setIsHome(long self, boolean isHome);
	/**
	 * The getter and setter pass the position as a native address, not a Java object.
	 */
	public final static native long getPosition(long self);
	public final static native void setPosition(long self, long positionPtr);
	public final static native int getCourse(long self);
	public final static native void setCourse(long self, int course);
	public final static native boolean isVisited(long self);
	public final static native void setVisited(long self, boolean isVisited);
	public final static native boolean isSkipped(long self);
	public final static native void setSkipped(long self, boolean isSkipped);
	/**
	 * The time to target is a long, while the id below is an int.
	 */
	public final static native long getTimeToTarget(long self);
	public final static native void setTimeToTarget(long self, long time);
	public final static native int getId(long self);
	public final static native void setId(long self, int id);
	/**
	 * The guidance type and retraction reason have getters only, so the native side sets them.
	 */
	public final static native int getGuidanceType(long self);
	public final static native int getRetractionReason(long self);
	/**
	 * The location id is a string, separate from the int id above.
	 */
	public final static native void setLocationId(long self, String id);
	public final static native String getLocationId(long self);
}

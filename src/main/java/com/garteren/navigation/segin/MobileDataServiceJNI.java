/*
 * Native calls that track mobile data use: the normal and roaming volumes, a usage limit, and the
 * start date of the current counting interval. The date goes in as separate day, month and year
 * parts and comes back as three separate getters.
 */
package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.MobileDataService. */
public class MobileDataServiceJNI {
	public final static native void setUseLimit(long self, boolean flag);
	public final static native int getDataVolume(long self);
	public final static native int getDataVolumeRoaming(long self);
	public final static native void resetVolumes(long self);
	public final static native void resetDrivingTimes(long self);
	/**
	 * The limit is an int named in kilobits and is read back by getDataVolumeLimit.
	 */
	public final static native void setDataVolumeLimit(long self, int kiloBit);
	public final static native int getDataVolumeLimit(long self);
	public final static native boolean isLimited(long self);
	/**
	 * The date is given as three ints together with the interval length. Reading it back needs the
	 * three getters below, one per part.
	 */
	public final static native void setCurrentIntervalStartDay(long self, int day, int month, int year, int limitInterval);
	public final static native int getCurrentIntervalStartDay(long self);
	public final static native int getCurrentIntervalStartMonth(long self);
	public final static native int getCurrentIntervalStartYear(long self);
	public final static native int getMinutesInCurrentInterval(long self);
	public final static native int getMinutesRoamingInCurrentInterval(long self);
	public final static native void adaptInterval(long self, int day, int month, int year);
	/**
	 * Each call passes a volume and a roaming flag; the roaming state is not read from elsewhere.
	 */
	public final static native void addVolume(long self, int currentVolume, boolean roaming);
	public final static native int getLimitInterval(long self);
	/**
	 * The only float value in this service.
	 */
	public final static native float getLimitRectangleReductionFactor(long self);
}

package com.garteren.navigation.sdk;

/** The content of a motorway sign post. */
public class SignPostInfo extends NativeObject {

	public SignPostInfo(long jniCPtr, boolean isOwner) {
		super(jniCPtr, isOwner);
	}

	public SignPostInfo(long jniCPtr, NativeObject parent) {
		super(jniCPtr, parent);
	}

	/**
	 * A null sign post yields 0, the native null pointer.
	 */
	public static long getCPtr(SignPostInfo obj) {
		return (obj == null) ? 0 : obj.jniCPtr;
	}

	/** The direction text of the sign post. */
	public String getManeuverDirection() {
		return getManeuverDirection(jniCPtr);
	}

	/** Name of the road the sign points to. */
	public String getTargetRoadName() {
		return getTargetRoadName(jniCPtr);
	}

	/** First exit number, 0 if none. */
	public int getRoadExitNr1() {
		return getRoadExitNr1(jniCPtr);
	}

	/** Second exit number, 0 if none. */
	public int getRoadExitNr2() {
		return getRoadExitNr2(jniCPtr);
	}

	/** Numeric country code of the road sign. */
	public int getCountryCode() {
		return getCountryCode(jniCPtr);
	}

	/** Whether the road sign is that of a motorway. */
	public boolean getRoadSignIsMotorWay() {
		return getRoadSignIsMotorWay(jniCPtr);
	}

	/** Background colour of the road sign (ARGB). */
	public long getRoadSignBackColor() {
		// Colours come as long, so an opaque colour stays positive: 0xFFFFFFFF is 4294967295 here.
		// Cast with (int) before handing it to android.graphics.Color, where it becomes -1, the
		// same opaque white.
		return getRoadSignBackColor(jniCPtr);
	}

	/** Text colour of the road sign (ARGB). */
	public long getRoadSignTextColor() {
		return getRoadSignTextColor(jniCPtr);
	}

	/** Background colour of the sign post (ARGB). */
	public long getSignPostBackColor() {
		return getSignPostBackColor(jniCPtr);
	}

	/** Text colour of the sign post (ARGB). */
	public long getSignPostTextColor() {
		return getSignPostTextColor(jniCPtr);
	}

	/** Frame colour of the sign post (ARGB). */
	public long getSignPostFrameColor() {
		return getSignPostFrameColor(jniCPtr);
	}

	/**
	 * No value is cached in Java. Every getter reads through jniCPtr on each call.
	 */
	private static native String getManeuverDirection(long jniCPtr);
	private static native String getTargetRoadName(long jniCPtr);
	private static native int getRoadExitNr1(long jniCPtr);
	private static native int getRoadExitNr2(long jniCPtr);
	private static native int getCountryCode(long jniCPtr);
	private static native boolean getRoadSignIsMotorWay(long jniCPtr);
	private static native long getRoadSignBackColor(long jniCPtr);
	private static native long getRoadSignTextColor(long jniCPtr);
	private static native long getSignPostBackColor(long jniCPtr);
	private static native long getSignPostTextColor(long jniCPtr);
	private static native long getSignPostFrameColor(long jniCPtr);

	static native long getNativeSize();

	@Override
	native long createInstance();

	@Override
	native void deleteInstance(long jniCPtr);
}

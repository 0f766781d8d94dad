/*
 * Holds six truck warning switches in a native object. Each getter and setter passes straight
 * through to a static JNI call on jniCPtr, so the Java object keeps no copy of any flag.
 */
package com.garteren.navigation.sdk;

/** Class to activate the various warnings for trucks.
 */
public class TruckWarnings extends NativeObject {
	public TruckWarnings() {
		super();
	}

	public boolean isSteepHillDownwards() {
		return isSteepHillDownwards(jniCPtr);
	}

	public void setIsSteepHillDownwards(boolean value) {
		setIsSteepHillDownwards(jniCPtr, value);
	}

	public boolean isSteepHillUpwards() {
		return isSteepHillUpwards(jniCPtr);
	}

	public void setIsSteepHillUpwards(boolean value) {
		setIsSteepHillUpwards(jniCPtr, value);
	}

	public boolean isRiskOfGrounding() {
		return isRiskOfGrounding(jniCPtr);
	}

	public void setIsRiskOfGrounding(boolean value) {
		setIsRiskOfGrounding(jniCPtr, value);
	}

	public boolean isSharpCurves() {
		return isSharpCurves(jniCPtr);
	}

	public void setIsSharpCurves(boolean value) {
		setIsSharpCurves(jniCPtr, value);
	}

	public boolean isLateralWind() {
		return isLateralWind(jniCPtr);
	}

	public void setIsLateralWind(boolean value) {
		setIsLateralWind(jniCPtr, value);
	}

	public boolean isTreeOverhang() {
		return isTreeOverhang(jniCPtr);
	}

	public void setIsTreeOverhang(boolean value) {
		setIsTreeOverhang(jniCPtr, value);
	}

	/**
	 * Like the other pointer constructor, this one wraps an existing native record. This one takes
	 * an ownership flag and the other takes a parent object, and both pass their arguments to the
	 * superclass unchanged.
	 */
	public TruckWarnings(long jniCPtr, boolean isOwner) {
		super(jniCPtr, isOwner);
	}

	public TruckWarnings(long jniCPtr, NativeObject parent) {
		super(jniCPtr, parent);
	}

	/**
	 * The static native accessors take the handle explicitly, so the instance methods above only
	 * forward jniCPtr.
	 */
	private static native boolean isSteepHillDownwards(long jniCPtr);

	private static native boolean isSteepHillUpwards(long jniCPtr);

	private static native boolean isRiskOfGrounding(long jniCPtr);

	private static native boolean isSharpCurves(long jniCPtr);

	private static native boolean isLateralWind(long jniCPtr);

	private static native boolean isTreeOverhang(long jniCPtr);

	private static native void setIsSteepHillDownwards(long jniCPtr, boolean value);

	private static native void setIsSteepHillUpwards(long jniCPtr, boolean value);

	private static native void setIsRiskOfGrounding(long jniCPtr, boolean value);

	private static native void setIsSharpCurves(long jniCPtr, boolean value);

	private static native void setIsLateralWind(long jniCPtr, boolean value);

	private static native void setIsTreeOverhang(long jniCPtr, boolean value);

	/**
	 * Native record size as reported by native code; nothing in this class calls it.
	 */
	static native long getNativeSize();

	/**
	 * These native hooks override the superclass: createInstance returns a long handle and
	 * deleteInstance takes one back.
	 */
	@Override
	native long createInstance();

	@Override
	native void deleteInstance(long jniCPtr);

}

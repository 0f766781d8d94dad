/*
 * Java handle to a native way point with x, y, course and retraction. Every getter and setter
 * passes jniCPtr to a static native accessor, so values live only natively.
 */
package com.garteren.navigation.sdk;

public class MatchedWayPoint
	extends NativeObject {



	/**
	 * Wraps an existing native pointer, passing either a flag or an owner object to NativeObject.
	 */
	public MatchedWayPoint (long cPtr, boolean cMemoryOwn) {
		super(cPtr, cMemoryOwn);
	}

	public MatchedWayPoint (long cPtr, NativeObject owner) {
		super(cPtr, owner);
	}

	/**
	 * Runs the no-argument constructor first, then writes all four fields through jniCPtr.
	 */
	public MatchedWayPoint(int x, int y, short course, short retraction) {
		this();

		setX(x);
		setY(y);
		setCourse(course);
		setRetraction(retraction);
	}

	public MatchedWayPoint(){}

	public int getX() {
		return getX(jniCPtr);
	}
	public int getY() {
		return getY(jniCPtr);
	}
	public short getCourse() {
		return getCourse(jniCPtr);
	}
	public short getRetraction() {
		return getRetraction(jniCPtr);
	}

	public void setX(int x) {
		setX(jniCPtr, x);
	}

	public void setY(int y) {
		setY(jniCPtr, y);
	}

	public void setCourse(short course) {
		setCourse(jniCPtr, course);
	}

	public void setRetraction(short retraction) {
		setRetraction(jniCPtr, retraction);
	}


	@Override
	public String toString() {
		// Retraction is left out of this text.
		return "MatchedWayPoint: " + getX() + ", " + getY() + ", " + getCourse();
	}

	private static native int getX(long cPtr);
	private static native int getY(long cPtr);
	private static native short getCourse(long cPtr);
	private static native short getRetraction(long cPtr);

	private static native void setX(long cPtr, int x);
	private static native void setY(long cPtr, int y);
	private static native void setCourse(long cPtr, short course);
	private static native void setRetraction(long cPtr, short retraction);

	/**
	 * These are NativeObject's hooks for creating and deleting the native instance.
	 */
	@Override
	native long createInstance();
	@Override
	native void deleteInstance(long cPtr);
	static native long getNativeSize();
}

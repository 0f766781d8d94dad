/*
 * Wraps a native record of x, y and course. Constructors build a new record from integers, a
 * Position, a GeoPosition converted by toPosition, GPS data, or another WayPoint, and every
 * accessor forwards to a static JNI call on jniCPtr.
 */
package com.garteren.navigation.sdk;

/** Class representing a position with GPS coordinates and course

*/
public class WayPoint extends NativeObject {
	/**
	 * The setters use jniCPtr, so this relies on the implicit superclass constructor having set it
	 * before they run.
	 */
	public WayPoint(int x, int y, short course) {
		setX(x);
		setY(y);
		setCourse(course);
	}
	
	/**
	 * Course defaults to 0 when it is not given, for integer and position inputs alike.
	 */
	public WayPoint(int x, int y) {
		this(x, y, (short) 0);
	}
	
	public WayPoint(Position position) {
		this(position.getX(), position.getY(), (short) 0);
	}
	
	public WayPoint(GeoPosition position) {
		this(position.toPosition());
	}
	
	public WayPoint(Position position, short course) {
		this(position.getX(), position.getY(), course);
	}
	
	public WayPoint(GeoPosition position, short course) {
		this(position.toPosition(), course);
	}
	
	public WayPoint (GPSData gpsData) {
	    // The position comes from getGPSPositionMerc, and the cast narrows the course to short.
	    this (gpsData.getGPSPositionMerc (), (short)gpsData.getCourse ());
	}

	public WayPoint() {
		super();
	}
	
	public WayPoint(WayPoint point) {
		// Copies the three values into a new native record instead of sharing point's pointer.
		this(point.getX(), point.getY(), point.getCourse());
	}
	
	protected static int getSize() {
		// Narrows the native size from long to int.
		return (int) getNativeSize();
	}
	
	public int getX() {
		return getX(jniCPtr);
	}
	
	public int getY() {
		return getY(jniCPtr);
	}
	
	public short getCourse() {
		return getCourse(jniCPtr);
	}
	
	public void setX(int value) {
		setX(jniCPtr, value);
	}

	public void setY(int value) {
		setY(jniCPtr, value);
	}

	public void setCourse(short value) {
		setCourse(jniCPtr, value);
	}
	
	public String toString() {
		return "WayPoint: "+getX()+", "+getY()+", "+getCourse();
	}
	
	public WayPoint(long jniCPtr, boolean isOwner) {
		super(jniCPtr, isOwner);
	}

	public WayPoint(long jniCPtr, NativeObject parent) {
		super(jniCPtr, parent);
	}

	private static native int getX(long jniCPtr);
	private static native int getY(long jniCPtr);
	private static native short getCourse(long jniCPtr);

	private static native void setX(long jniCPtr, int value);
	private static native void setY(long jniCPtr, int value);
	private static native void setCourse(long jniCPtr, short value);
	
	static native long getNativeSize();

	@Override
	native long createInstance();

	@Override
	native void deleteInstance(long jniCPtr);
}

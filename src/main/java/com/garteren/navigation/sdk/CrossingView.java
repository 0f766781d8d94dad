/*
 * Wraps a native crossing-view record, with each Java accessor passing the object's jniCPtr to a
 * static native getter or setter. No value is cached on the Java side, so every read reflects the
 * native state. The mode is stored natively as an int and mapped to CrossingViewMode by its id in
 * both directions, while arrays and scalars pass through unchanged. Instances are either created
 * through createInstance or wrap an existing pointer via the package-private constructors.
 */
package com.garteren.navigation.sdk;

/**
 * Java wrapper of the CrossingView class.
 *
 */
public class CrossingView extends NativeObject {

    /** Crossing View Information: */
	public CrossingView() {
	}

	/** Getter/Setter: mode
	 */
	public CrossingViewMode getMode() {
	    // Compares the stored id with each constant's getId in declaration order and returns the
	    // first match, so a duplicated id resolves to the earlier constant; an id with no match
	    // yields ERROR.
	    for (int i = 0; i < CrossingViewMode.values().length; ++i)
	        if (getMode(jniCPtr) == CrossingViewMode.values()[i].getId())
	            return CrossingViewMode.values()[i];

	    return CrossingViewMode.ERROR;
	}
	/** Getter/Setter: mode
	 */
	public void setMode(CrossingViewMode value) {
	    // ERROR is never written, so setting it leaves the native mode as it was; a null value
	    // throws NullPointerException on getId.
	    if (value != CrossingViewMode.ERROR)
	        setMode(jniCPtr, value.getId());
	}
	/** Getter/Setter: StreetLeavingCount
	 */
	public int getStreetLeavingCount() {
		return getStreetLeavingCount(jniCPtr);
	}
	/** Getter/Setter: StreetLeavingCount
	 */
	public void setStreetLeavingCount(int value) {
		// Only stores the count; it is not checked against, nor used to resize, the StreetLeaving
		// or exit-angle arrays here.
		setStreetLeavingCount(jniCPtr, value);
	}
	/** Getter/Setter: ExitAnglesFixed
	 */
	public int[] getExitAnglesFixed() {
        return getExitAnglesFixed(jniCPtr);
    }
	/** Getter/Setter: ExitAnglesFixed
	 */
	public void setExitAnglesFixed(int[] value) {
        setExitAnglesFixed(jniCPtr, value);
    }
	/** Getter/Setter: StreetLeaving
	 */
	public int[] getStreetLeaving() {
        return getStreetLeaving(jniCPtr);
    }
	/** Getter/Setter: StreetLeaving
	 */
	public void setStreetLeaving(int[] value) {
        setStreetLeaving(jniCPtr, value);
    }
	/** Getter/Setter: OneWayStreet
	 */
	public short[] getOneWayStreet() {
        return getOneWayStreet(jniCPtr);
    }
	/** Getter/Setter: OneWayStreet
	 */
	public void setOneWayStreet(short[] value) {
        setOneWayStreet(jniCPtr, value);
    }
	/** Getter/Setter: DrivingRHS
	 */
	public boolean getDrivingRHS() {
		return getDrivingRHS(jniCPtr);
	}
	/** Getter/Setter: DrivingRHS
	 */
	public void setDrivingRHS(boolean value) {
		setDrivingRHS(jniCPtr, value);
	}
	/** Getter/Setter: RoundAboutExitPoints
     */
    public int[] getRoundaboutExitPoints() {
        return getRoundaboutExitPoints(jniCPtr);
    }
    /** Getter/Setter: RoundAboutExitPoints
     */
    public void setRoundaboutExitPoints(int[] value) {
        setRoundaboutExitPoints(jniCPtr, value);
    }

	/** Internal constructor for JNI use.
	 *
	 * @param pointer
	 *  Native pointer.
	 *
	 * @param ownerShip
	 *  True if Java is responsible for freeing the native object.
	 */
	CrossingView(long pointer, boolean ownerShip)
	{
		super(pointer, ownerShip);
	}

	/**
	 * Takes a referencing NativeObject instead of an ownership flag and hands both to the
	 * superclass.
	 */
	CrossingView(long pointer, NativeObject reference)
    {
        super(pointer, reference);
    }

	@Override
	native long createInstance();
	static native long getNativeSize();
	@Override
	native void deleteInstance(long jniCPtr);

    private static native int getMode(long jniCPtr);
    private static native void setMode(long jniCPtr, int value);
    private static native int getStreetLeavingCount(long jniCPtr);
    private static native void setStreetLeavingCount(long jniCPtr, int value);
    private static native int[] getExitAnglesFixed(long jniCPtr);
    private static native void setExitAnglesFixed(long jniCPtr, int[] value);
    private static native int[] getStreetLeaving(long jniCPtr);
    private static native void setStreetLeaving(long jniCPtr, int[] value);
    private static native short[] getOneWayStreet(long jniCPtr);
    private static native void setOneWayStreet(long jniCPtr, short[] value);
    private static native boolean getDrivingRHS(long jniCPtr);
    private static native void setDrivingRHS(long jniCPtr, boolean value);
    private static native int[] getRoundaboutExitPoints(long jniCPtr);
    private static native void setRoundaboutExitPoints(long jniCPtr, int[] value);
}

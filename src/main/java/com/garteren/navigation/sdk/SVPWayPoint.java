/*
 * Wraps a native way point of x, y, direction and type, each read and written through static
 * native accessors keyed by jniCPtr. The convenience constructors fill all four fields through the
 * setters. They default type to 0, and default direction to -1 when only a WayPoint is given.
 */
package com.garteren.navigation.sdk;

public class SVPWayPoint extends NativeObject {
    /**
     * Each setter writes through jniCPtr, so these constructors rely on the native instance
     * existing once the superclass constructor has run.
     */
    public SVPWayPoint(int x, int y, short direction, short type) {
        setX(x);
        setY(y);
        setDirection(direction);
        setType(type);
    }

    public SVPWayPoint(int x, int y, int direction) {
        setX(x);
        setY(y);
        // Casting to short keeps only the low 16 bits, so a direction above 32767 changes value.
        setDirection((short) direction);
        setType((short) 0);
    }

    public SVPWayPoint(WayPoint wp) {
        setX(wp.getX());
        setY(wp.getY());
        setDirection((short) -1);
        setType((short) 0);
    }

    public SVPWayPoint(WayPoint wp, int direction) {
        setX(wp.getX());
        setY(wp.getY());
        setDirection((short) direction);
        setType((short) 0);
    }

    public SVPWayPoint() { }

    /**
     * Copies the four values into a new instance instead of sharing the other object's native
     * pointer.
     */
    public SVPWayPoint(SVPWayPoint other) {
        this(other.getX(), other.getY(), other.getDirection(),
                other.getType());
    }

    /**
     * Narrows the native size to int.
     */
    protected static int getSize() {
        return (int) getNativeSize();
    }

    public int getX() { return getX(jniCPtr); }

    public int getY() { return getY(jniCPtr); }

    public short getDirection() { return getDirection(jniCPtr); }

    public short getType() { return getType(jniCPtr); }

    public void setX(int value) { setX(jniCPtr, value); }

    public void setY(int value) { setY(jniCPtr, value); }

    public void setDirection(short value) { setDirection(jniCPtr, value); }

    public void setType(short value) { setType(jniCPtr, value); }

    /**
     * The type field is left out of this text.
     */
    public String toString() {
        return "WayPoint: " + getX() + ", " + getY() + ", " + getDirection();
    }

    public SVPWayPoint(long cPtr, boolean owned) {
        super(cPtr, owned);
    }

    /**
     * Passes an existing native pointer to the superclass together with the object that owns it.
     */
    public SVPWayPoint(long cPtr, NativeObject owner) {
        super(cPtr, owner);
    }

    static native long getNativeSize();

    private static native int getX(long cPtr);

    private static native void setX(long cPtr, int value);

    private static native int getY(long cPtr);

    private static native void setY(long cPtr, int value);

    private static native short getDirection(long cPtr);

    private static native void setDirection(long cPtr, short value);

    private static native short getType(long cPtr);

    private static native void setType(long cPtr, short value);

    native long createInstance();

    native void deleteInstance(long cPtr);
}

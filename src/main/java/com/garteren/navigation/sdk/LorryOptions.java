/*
 * Wraps a native lorry-options record. Every getter and setter passes the inherited jniCPtr handle
 * to a static native function, so the values are held on the native side rather than in Java
 * fields. Instances come from the no-argument constructor or wrap an existing pointer given to the
 * two-argument one, and finalize() calls the inherited delete() before the superclass finalizer.
 */
package com.garteren.navigation.sdk;

public class LorryOptions extends NativeObject {

    public LorryOptions() {
        super();
    }

    /**
     * Runs when the object is garbage-collected; delete() is called first, so the native side is
     * handled before the superclass finalizer.
     */
    @Override
    protected void finalize() throws Throwable {
        delete();
        super.finalize();
    }

    /**
     * Weight, length, height, width and axle weight are carried as shorts, so each must fit in
     * -32768..32767.
     */
    public short getWeight() {
        return getWeight(jniCPtr);
    }

    public void setWeight(short weight) {
        setWeight(jniCPtr, weight);
    }

    public short getLength() {
        return getLength(jniCPtr);
    }

    public void setLength(short length) {
        setLength(jniCPtr, length);
    }

    public short getHeight() {
        return getHeight(jniCPtr);
    }

    public void setHeight(short height) {
        setHeight(jniCPtr, height);
    }

    public short getWidth() {
        return getWidth(jniCPtr);
    }

    public void setWidth(short width) {
        setWidth(jniCPtr, width);
    }

    public short getAxleWeight() {
        return getAxleWeight(jniCPtr);
    }

    public void setAxleWeight(short axleweight) {
        setAxleWeight(jniCPtr, axleweight);
    }

    public boolean getTrailers() {
        return getTrailers(jniCPtr);
    }

    public void setTrailers(boolean trailers) {
        setTrailers(jniCPtr, trailers);
    }

    public boolean getExplosiveGoods() {
        return getExplosiveGoods(jniCPtr);
    }

    public void setExplosiveGoods(boolean explosivegoods) {
        setExplosiveGoods(jniCPtr, explosivegoods);
    }

    public boolean getH2O() {
        return getH2O(jniCPtr);
    }

    public void setH2O(boolean h2o) {
        setH2O(jniCPtr, h2o);
    }

    public boolean getDanger() {
        return getDanger(jniCPtr);
    }

    public void setDanger(boolean danger) {
        setDanger(jniCPtr, danger);
    }

    /**
     * Read-only: there is no setter, so this flag can only come from the native record.
     */
    public boolean isLorry() {
        return isLorry(jniCPtr);
    }

    /**
     * Wraps an already existing native pointer; cPtr and isLocal are passed to NativeObject
     * unchanged.
     */
    public LorryOptions(long cPtr, boolean isLocal) {
        super(cPtr, isLocal);
    }

    static native long getNativeSize();

    /**
     * Native implementations of NativeObject's instance hooks, which pass the raw pointer as a
     * long.
     */
    @Override
    native long createInstance();

    @Override
    native void deleteInstance(long cPtr);

    /**
     * Each accessor is static and takes the raw pointer explicitly, so it acts on whichever record
     * cPtr refers to.
     */
    private static native short getWeight(long cPtr);

    private static native void setWeight(long cPtr, short weight);

    private static native short getLength(long cPtr);

    private static native void setLength(long cPtr, short length);

    private static native short getHeight(long cPtr);

    private static native void setHeight(long cPtr, short height);

    private static native short getWidth(long cPtr);

    private static native void setWidth(long cPtr, short width);

    private static native short getAxleWeight(long cPtr);

    private static native void setAxleWeight(long cPtr, short axleweight);

    private static native boolean getTrailers(long cPtr);

    private static native void setTrailers(long cPtr, boolean trailers);

    private static native boolean getExplosiveGoods(long cPtr);

    private static native void setExplosiveGoods(long cPtr, boolean explosivegoods);

    private static native boolean getH2O(long cPtr);

    private static native void setH2O(long cPtr, boolean h2o);

    private static native boolean getDanger(long cPtr);

    private static native void setDanger(long cPtr, boolean danger);

    private static native boolean isLorry(long cPtr);

}

/*
 * Wraps a native list of renderer descriptions through RendererInfoModelJNI. It reports how many
 * entries exist, returns each as a String by index, and reads or sets the selected index. The
 * no-argument constructor creates and owns the native object, delete() frees it at most once, and
 * finalize() calls delete() if the caller did not.
 */
package com.garteren.navigation.segin.models;

public class RendererInfoModel {
    private long jniCPtr;
    private boolean jniCMemOwn;

    /**
     * Adopts an existing pointer; ownership false means delete() only forgets it.
     */
    public RendererInfoModel(long cPtr, boolean cMemOwn) {
        this.jniCMemOwn = cMemOwn;
        this.jniCPtr = cPtr;
    }

    public RendererInfoModel() {
        this(RendererInfoModelJNI.newRendererInfoModel(), true);
    }

    public static long getCPtr(RendererInfoModel obj) {
        return obj == null ? 0 : obj.jniCPtr;
    }

    @Override
    protected void finalize() throws Throwable {
        delete();
        super.finalize();
    }

    /**
     * Clears ownership before the native delete and zeroes the pointer, so repeated calls are
     * harmless.
     */
    public synchronized void delete() {
        if (jniCPtr != 0) {
            if (jniCMemOwn) {
                jniCMemOwn = false;
                RendererInfoModelJNI.deleteRendererInfoModel(jniCPtr);
            }
            jniCPtr = 0;
        }
    }

    public int count() {
        return RendererInfoModelJNI.count(jniCPtr);
    }

    public int getSelected() {
        return RendererInfoModelJNI.getSelected(jniCPtr);
    }

    public void select(int index) {
        RendererInfoModelJNI.select(jniCPtr, index);
    }

    public String getRendererInfo(int index) {
        return RendererInfoModelJNI.getRendererInfo(jniCPtr, index);
    }
}

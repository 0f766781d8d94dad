package com.garteren.navigation.sdk;

/**
 * Read-only view of map-wide flags held in a native object; both queries cover every included map
 * region.
 */
public class GlobalMapInformation extends NativeObject {

    /**
     * Method for checking, if toll information is available for any included mapregion
     */
    private static native boolean isTollAvailable(final long thisLong);

    public boolean isTollAvailable() {return isTollAvailable(jniCPtr);}

    /**
     * Method for checking, if truck toll information is available for any included mapregion
     */
    private static native boolean isTruckTollAvailable(final long thisLong);

    public boolean isTruckTollAvailable() {return isTruckTollAvailable(jniCPtr);}

    public GlobalMapInformation() {
        super();
    }

    /**
     * Constructor for NativeObjects.
     *
     * @param cPtr Pointer to native object.
     */
    public GlobalMapInformation(final long cPtr, final boolean cMemOwn) {
        // cMemOwn decides whether this wrapper frees the native object behind cPtr.
        super(cPtr,cMemOwn);
    }

    native long createInstance();

    static native long getNativeSize();

    native void deleteInstance(final long cPtr);
}

package com.garteren.navigation.segin;

public class IsochroneServiceJNI {
    public final static native long newIsochroneService();

    public final static native void deleteIsochroneService(long jarg1);

    public final static native void update(long jarg1, long jarg2, boolean jarg3);

    public final static native long getCurrentTrace(long jarg1);

    public final static native void fetchIsochrones(long jarg1, long jarg2);

    // Forwards a result to the service wrapping the given native pointer.
    public final static void onResult(final long cPtr, final int errorCode) {
        // May create and register a non-owning wrapper when this pointer has no wrapper yet.
        IsochroneService.createIsochroneService(cPtr).onResult(ErrorCode.getErrorCodeFromInt(errorCode));
    }

    // Drops the wrapper registered for the given native pointer.
    public final static void onDelete(final long cPtr) {
        // Removes the registry entry so the wrapper can be collected after the native object is
        // gone.
        IsochroneService.deleteInstance(cPtr);
    }
}

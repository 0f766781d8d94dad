/*
 * Wraps a native road-match record whose road type, category, distance to road, street name and
 * matched position are each read or written by passing jniCPtr to a static native accessor. The
 * matched position comes back as a Position wrapper cached in posOnRoadBuffer, which is rebuilt
 * only when the native address changes. The street-name setter checks the length in Java before
 * the native call.
 */
package com.garteren.navigation.sdk;

import java.security.InvalidParameterException;

public class RoadMatchInformation extends NativeObject {
    /**
     * Cached wrapper for the nested position, replaced whenever getPosOnRoad sees a native address
     * different from the one it wraps.
     */
    private Position posOnRoadBuffer;

    public RoadMatchInformation() { }

    public long getRoadType() {
        return getRoadType(jniCPtr);
    }

    public void setRoadType(long value) {
        setRoadType(jniCPtr, value);
    }

    public long getCategory() {
        return getCat(jniCPtr);
    }

    public void setCategory(long value) {
        setCat(jniCPtr, value);
    }

    /**
     * Returns null when native reports address 0. Otherwise repeated calls for the same address
     * return the same Position object, created with this object passed as its owner.
     */
    public Position getPosOnRoad() {
        long l = getPosOnRoad(jniCPtr);
        if (l == 0) {
            return null;
        }
        if (Position.getCPtr(posOnRoadBuffer) != l) {
            posOnRoadBuffer = new Position(l, this);
        }
        return posOnRoadBuffer;
    }

    /**
     * Only the native address of value is passed on and the Java buffer is left alone, so the next
     * getPosOnRoad compares against whatever address native then reports.
     */
    public void setPosOnRoad(Position value) {
        long l = Position.getCPtr(value);
        setPosOnRoad(jniCPtr, l);
    }

    public int getDistToRoad() {
        return getDistToRoad(jniCPtr);
    }

    public void setDistToRoad(int value) {
        setDistToRoad(jniCPtr, value);
    }

    public String getCurrentStreetName() {
        return getCurrentStreetName(jniCPtr);
    }

    public void setCurrentStreetName(String value) {
        // Names of up to 127 characters are accepted, and 128 or more throw
        // InvalidParameterException before native is touched. A null value throws
        // NullPointerException here.
        if (value.length() > 127) {
            throw new InvalidParameterException(
                    "Current street name " + value + " too long.");
        }
        setCurrentStreetName(jniCPtr, value);
    }


    public RoadMatchInformation(long cPtr, boolean owned) {
        super(cPtr, owned);
    }

    static native long getNativeSize();

    private static native long getRoadType(long cPtr);

    private static native void setRoadType(long cPtr, long value);

    private static native long getCat(long cPtr);

    private static native void setCat(long cPtr, long value);

    private static native long getPosOnRoad(long cPtr);

    private static native void setPosOnRoad(long cPtr, long value);

    private static native int getDistToRoad(long cPtr);

    private static native void setDistToRoad(long cPtr, int value);

    private static native String getCurrentStreetName(long cPtr);

    private static native void setCurrentStreetName(long cPtr, String value);

    @Override
    native long createInstance();

    @Override
    native void deleteInstance(long cPtr);

}

/*
 * Wraps a native route summary of length, duration, toll data and four restriction flags, each
 * read or written through a static native accessor keyed by jniCPtr. The only value derived in
 * Java is the estimated arrival time, which is the current clock plus the duration. Toll data is
 * returned as a TollInformation wrapper cached in tollInformationBuffer and reused while the
 * native address stays the same.
 */
package com.garteren.navigation.sdk;

import java.util.Calendar;
import java.util.Date;

public class RouteInformation extends NativeObject {
    /**
     * Cached toll wrapper, replaced only when the native toll address differs from the one it
     * wraps.
     */
    private TollInformation tollInformationBuffer;

    public RouteInformation() { }

    /**
     * Adds getDuration as seconds to the current local time, so a duration of 5400 gives now plus
     * 1 h 30 min. The cast to int keeps only the low 32 bits, so durations above Integer.MAX_VALUE
     * change before they are added.
     */
    public Date getEstimatedTimeOfArrival() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, (int) getDuration());
        return cal.getTime();
    }

    public long getLength() {
        return getLength(jniCPtr);
    }

    public void setLength(long value) {
        setLength(jniCPtr, value);
    }

    /**
     * getEstimatedTimeOfArrival treats this value as seconds, so setDuration directly shifts that
     * result.
     */
    public long getDuration() {
        return getDuration(jniCPtr);
    }

    public void setDuration(long value) {
        setDuration(jniCPtr, value);
    }

    /**
     * Returns null for native address 0. Otherwise it reuses the cached wrapper while the address
     * is unchanged, and creates a new one owned by this object when the address differs.
     */
    public TollInformation getTollInformation() {
        long l = getTollInformation(jniCPtr);
        if (l == 0) {
            return null;
        }
        if (TollInformation.getCPtr(tollInformationBuffer) != l) {
            tollInformationBuffer = new TollInformation(l, this);
        }
        return tollInformationBuffer;
    }

    /**
     * Only the native address of value is handed over, and the cached wrapper is not touched here.
     */
    public void setTollInformation(TollInformation value) {
        long l = TollInformation.getCPtr(value);
        setTollInformation(jniCPtr, l);
    }

    /**
     * Each of the four restriction flags has its own has/set pair and native accessor, so setting
     * one leaves the others as they were.
     */
    public boolean hasRestrictionsOnRoute() {
        return hasRestrictionsOnRoute(jniCPtr);
    }

    public void setRestrictionsOnRoute(boolean value) {
        setRestrictionsOnRoute(jniCPtr, value);
    }

    public boolean hasRestrictionsAtStart() {
        return hasRestrictionsAtStart(jniCPtr);
    }

    public void setRestrictionsAtStart(boolean value) {
        setRestrictionsAtStart(jniCPtr, value);
    }

    public boolean hasRestrictionsAtDestination() {
        return hasRestrictionsAtDestination(jniCPtr);
    }

    public void setRestrictionsAtDestination(boolean value) {
        setRestrictionsAtDestination(jniCPtr, value);
    }

    public boolean hasLegalRestrictions() {
        return hasLegalRestrictions(jniCPtr);
    }

    public void setLegalRestrictions(boolean value) {
        setLegalRestrictions(jniCPtr, value);
    }

    /**
     * Passes an existing native pointer and owned flag straight to the superclass.
     */
    public RouteInformation(long cPtr, boolean owned) {
        super(cPtr, owned);
    }

    static native long getNativeSize();

    private static native long getLength(long cPtr);

    private static native void setLength(long cPtr, long value);

    private static native long getDuration(long cPtr);

    private static native void setDuration(long cPtr, long value);

    private static native long getTollInformation(long cPtr);

    private static native void setTollInformation(long cPtr, long value);

    private static native boolean hasRestrictionsOnRoute(long cPtr);

    private static native void setRestrictionsOnRoute(long cPtr, boolean value);

    private static native boolean hasRestrictionsAtStart(long cPtr);

    private static native void setRestrictionsAtStart(long cPtr, boolean value);

    private static native boolean hasRestrictionsAtDestination(long cPtr);

    private static native void setRestrictionsAtDestination(
            long cPtr, boolean value);

    private static native boolean hasLegalRestrictions(long cPtr);

    private static native void setLegalRestrictions(long cPtr, boolean value);

    @Override
    native long createInstance();

    @Override
    native void deleteInstance(long cPtr);

}

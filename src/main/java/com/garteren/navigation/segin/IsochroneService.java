/*
 * Wraps a native isochrone service and routes its asynchronous results back to Java observers.
 * Every wrapper registers itself in a static map keyed by native pointer.
 * IsochroneServiceJNI.onResult finds the wrapper through createIsochroneService and calls
 * onResult, which notifies each observer, and IsochroneServiceJNI.onDelete removes the entry. Only
 * wrappers made by the public constructor own and free their native object.
 */
package com.garteren.navigation.segin;

import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.sdk.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IsochroneService {
    private long jniCPtr;
    private boolean jniCMemOwn;

    /**
     * Observers notified by onResult; a set, so adding the same observer twice still gives one
     * notification.
     */
    private Set<ProcessObserver> observers;
    // Maps native pointers to their Java wrappers
    private static Map<Long, IsochroneService> instanceMap = new HashMap<Long, IsochroneService>();

    public IsochroneService() {
        this(IsochroneServiceJNI.newIsochroneService(), true);
    }

    /**
     * Returns the registered wrapper for the pointer; for an unknown pointer it builds a
     * non-owning one, which the private constructor also registers, so later lookups return that
     * same wrapper.
     */
    public static IsochroneService createIsochroneService(long jniCPtr) {
        IsochroneService result = instanceMap.get(jniCPtr);
        return (result == null) ? new IsochroneService(jniCPtr, false) : result;
    }

    /**
     * Registration happens here, so every wrapper, owning or not, is reachable from native
     * callbacks until deleteInstance removes it.
     */
    private IsochroneService(long cPtr, boolean cMemoryOwn) {
        jniCMemOwn = cMemoryOwn;
        jniCPtr = cPtr;

        observers = new HashSet<ProcessObserver>();
        instanceMap.put(cPtr, this);
    }

    public static long getCPtr(IsochroneService obj) {
        return (obj == null) ? 0 : obj.jniCPtr;
    }

    @Override
    protected void finalize() throws Throwable {
        delete();
        super.finalize();
    }

    /**
     * Frees the native object only when owned; the static map entry is left as is and is removed
     * only through deleteInstance.
     */
    public synchronized void delete() {
        if(jniCPtr != 0) {
            if(jniCMemOwn) {
                jniCMemOwn = false;
                IsochroneServiceJNI.deleteIsochroneService(jniCPtr);
            }
            jniCPtr = 0;
        }
    }

    public void update(Position pos, boolean forced) {
        IsochroneServiceJNI.update(jniCPtr, Position.getCPtr(pos), forced);
    }

    /**
     * Builds a new non-owning Trace on every call.
     */
    public Trace getCurrentTrace() {
        return new Trace(IsochroneServiceJNI.getCurrentTrace(jniCPtr), false);
    }

    public void addObserver(ProcessObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(ProcessObserver observer) {
        observers.remove(observer);
    }

    /**
     * Every observer receives the same error code and 0 as the second argument.
     */
    public void onResult(ErrorCode errorCode) {
        // notify observers
        for(ProcessObserver observer : observers) {
            observer.onFinished(errorCode, 0);
        }
    }

    public void fetchIsochrones(Position pos) {
        IsochroneServiceJNI.fetchIsochrones(jniCPtr, Position.getCPtr(pos));
    }

    public static void deleteInstance(long cPtr) {
        instanceMap.remove(cPtr);
    }
}

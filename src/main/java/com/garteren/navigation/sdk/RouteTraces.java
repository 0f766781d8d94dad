/*
 * Typed native array whose elements are read as TraceExt objects.
 */
package com.garteren.navigation.sdk;

public class RouteTraces extends NativeArray<TraceExt> {
    public RouteTraces(long cPtr, boolean owned) {
        super(cPtr, owned, TraceExt.class);
    }
}

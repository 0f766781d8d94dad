/*
 * Typed native array of SVPWayPoint, built either with a given size or around an existing native
 * pointer.
 */
package com.garteren.navigation.sdk;

public class SVPWayPointArray extends NativeArray<SVPWayPoint> {
    public SVPWayPointArray(int size) {
        super(size, SVPWayPoint.class);
    }

    public SVPWayPointArray(long cPtr, boolean owned) {
        super(cPtr, owned, SVPWayPoint.class);
    }
}

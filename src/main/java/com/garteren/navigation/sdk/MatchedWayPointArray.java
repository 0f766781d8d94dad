/*
 * Native array of MatchedWayPoint elements, built either over an existing pointer or with a given
 * size.
 */
package com.garteren.navigation.sdk;

public class MatchedWayPointArray extends NativeArray<MatchedWayPoint> {

	public MatchedWayPointArray(long cPtr, boolean cMemoryOwn) {
		super(cPtr, cMemoryOwn, MatchedWayPoint.class);
	}

	public MatchedWayPointArray(int size) {
		super(size, MatchedWayPoint.class);
	}
}

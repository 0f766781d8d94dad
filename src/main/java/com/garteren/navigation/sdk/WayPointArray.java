package com.garteren.navigation.sdk;

/** Array of GPS coordinates with corresponding course values
 *  @see Position
 *
*/
public class WayPointArray extends NativeArray<WayPoint> {
	/**
	 * takeOwnership decides whether the array frees the native memory.
	 */
	public WayPointArray(long cPtr, boolean takeOwnership) {
		super(cPtr, takeOwnership, WayPoint.class);
	}

	/**
	 * Allocates a new native array of size WayPoint elements.
	 */
	public WayPointArray(int size) {
		super(size, WayPoint.class);
	}
}

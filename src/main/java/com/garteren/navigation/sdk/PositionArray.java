/*
 * Specializes NativeArray to Position elements: both constructors pass Position.class to the base
 * as the element type.
 */
package com.garteren.navigation.sdk;

/** Contiguous native array of positions. */
public class PositionArray extends NativeArray<Position> {

	public PositionArray(int size) {
		super(size, Position.class);
	}

	public PositionArray(long jniCPtr, boolean isOwner) {
		super(jniCPtr, isOwner, Position.class);
	}
}

/*
 * Typed native array of traffic search results, built from an existing pointer.
 */
package com.garteren.navigation.sdk;

public class TrafficResults extends NativeArray<TrafficSearchResult> {

	public TrafficResults(long jniCPtr, boolean isOwner) {
		super(jniCPtr, isOwner, TrafficSearchResult.class);
	}

}

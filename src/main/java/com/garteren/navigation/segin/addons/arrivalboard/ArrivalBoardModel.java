/*
 * Wraps a native search model through a pointer. search is given a ProcessObserver, and
 * ArrivalBoardService reads count and getResult in that observer's onFinished.
 */
package com.garteren.navigation.segin.addons.arrivalboard;

import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.ProcessObserver;

public class ArrivalBoardModel {
	private transient long jniCPtr;

	public ArrivalBoardModel(long cPtr) {
		jniCPtr = cPtr;
	}

	public static long getCPtr(ArrivalBoardModel obj) {
		return (obj == null) ? 0 : obj.jniCPtr;
	}

	public void search(Position position, ProcessObserver processObserver) {
		ArrivalBoardModelJNI.search(jniCPtr, Position.getCPtr(position),
				ProcessObserver.getCPtr(processObserver));
	}

	public int count() {
		return ArrivalBoardModelJNI.count(jniCPtr);
	}

	/**
	 * A new Location wrapper is created on every call, so two calls for one index return distinct
	 * objects. A zero pointer yields null.
	 */
	public Location getResult(int index) {
		long resultPtr = ArrivalBoardModelJNI.getResult(jniCPtr, index);
		return (resultPtr == 0) ? null : new Location(resultPtr, true);
	}
}

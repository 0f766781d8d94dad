package com.garteren.navigation.sdk;

/** A search for points of interest around a position. */
public class POISearchRequest extends NativeObject {

	/**
	 * @param name  name or part of the name of the POI, "" for any
	 * @param pos   the position to search around
	 * @param range search radius in meters
	 * @param kind  how the POIs are searched
	 */
	public POISearchRequest(String name, Position pos, int range, POISearchKind kind) {
		set(jniCPtr, name, Position.getCPtr(pos), range, kind.getId());
	}

	/**
	 * A null request yields 0, the native null pointer.
	 */
	public static long getCPtr(POISearchRequest obj) {
		return (obj == null) ? 0 : obj.jniCPtr;
	}

	/**
	 * kind crosses as its id and pos as the address of its native Position, which is 0 for a null
	 * pos.
	 */
	private static native void set(long jniCPtr, String name, long pos, int range, int kind);

	static native long getNativeSize();

	@Override
	native long createInstance();

	@Override
	native void deleteInstance(long jniCPtr);
}

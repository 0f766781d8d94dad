package com.garteren.navigation.sdk;

/** Which POI layers are searched along the route corridor, and how wide the corridor is. */
public class POISearchFilter extends NativeObject {

	public POISearchFilter() {
		super();
	}

	public static long getCPtr(POISearchFilter obj) {
		// A null filter yields 0, the native null pointer, instead of throwing.
		return (obj == null) ? 0 : obj.jniCPtr;
	}

	public int[] getLayerIDs() {
		return getLayerIDs(jniCPtr);
	}

	/**
	 * Widths are given one per layer, so changing the layer ids goes with a matching change of the
	 * corridor widths.
	 */
	public void setLayerIDs(int[] value) {
		setLayerIDs(jniCPtr, value);
	}

	/** Corridor width in meters, one per layer. */
	public int[] getCorridorSearchWidths() {
		return getCorridorSearchWidths(jniCPtr);
	}

	public void setCorridorSearchWidths(int[] value) {
		setCorridorSearchWidths(jniCPtr, value);
	}

	private static native int[] getLayerIDs(long jniCPtr);
	private static native void setLayerIDs(long jniCPtr, int[] value);
	private static native int[] getCorridorSearchWidths(long jniCPtr);
	private static native void setCorridorSearchWidths(long jniCPtr, int[] value);

	static native long getNativeSize();

	@Override
	native long createInstance();

	@Override
	native void deleteInstance(long jniCPtr);
}

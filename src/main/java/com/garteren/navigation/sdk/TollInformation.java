package com.garteren.navigation.sdk;

/** The length of the toll roads on a route. */
public class TollInformation extends NativeObject {

	public TollInformation(long jniCPtr, boolean isOwner) {
		super(jniCPtr, isOwner);
	}

	public TollInformation(long jniCPtr, NativeObject parent) {
		super(jniCPtr, parent);
	}

	/**
	 * A null value yields 0, the native null pointer.
	 */
	public static long getCPtr(TollInformation obj) {
		return (obj == null) ? 0 : obj.jniCPtr;
	}

	/** Length in meters of the toll roads for cars. */
	public int getTollLength() {
		return getTollLength(jniCPtr);
	}

	/** Length in meters of the toll roads for trucks. */
	public int getTruckTollLength() {
		return getTruckTollLength(jniCPtr);
	}

	/**
	 * Both lengths are read from native memory on each call, with no Java copy.
	 */
	private static native int getTollLength(long jniCPtr);
	private static native int getTruckTollLength(long jniCPtr);

	static native long getNativeSize();

	@Override
	native long createInstance();

	@Override
	native void deleteInstance(long jniCPtr);
}

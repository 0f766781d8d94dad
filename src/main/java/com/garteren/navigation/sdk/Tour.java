package com.garteren.navigation.sdk;

/** A list of stations to calculate as one tour. */
public class Tour extends NativeObject {

	public Tour() {
		super();
	}

	public Tour(long jniCPtr, boolean isOwner) {
		super(jniCPtr, isOwner);
	}

	/**
	 * The Java side only manages the lifetime of the native instance and has no accessors.
	 */
	static native long getNativeSize();

	@Override
	native long createInstance();

	@Override
	native void deleteInstance(long jniCPtr);
}

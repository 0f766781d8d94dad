package com.garteren.navigation.sdk;

/** Describes the target handling of a loaded route. */
public class TargetDescription extends NativeObject {

	public TargetDescription() {
		super();
	}

	public TargetDescription(long jniCPtr, boolean isOwner) {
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

package com.garteren.navigation.sdk;

/** Provides the localized texts of the maneuver descriptions. */
public class StringRetriever extends NativeObject {

	public StringRetriever() {
		super();
	}

	public StringRetriever(long jniCPtr, boolean isOwner) {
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

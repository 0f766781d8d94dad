/*
 * Native-backed object with no Java accessors; it supplies only NativeObject constructors plus
 * native create, delete and size hooks.
 */
package com.garteren.navigation.sdk;

public class MissRouting
	extends NativeObject {

	public MissRouting (long cPtr, boolean cMemoryOwn) {
		super(cPtr, cMemoryOwn);
	}

	public MissRouting (long cPtr, NativeObject owner) {
		super(cPtr, owner);
	}

	public MissRouting(){}

	@Override
	native long createInstance();
	@Override
	native void deleteInstance(long cPtr);
	static native long getNativeSize();
}

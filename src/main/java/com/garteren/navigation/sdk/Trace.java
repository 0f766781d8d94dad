package com.garteren.navigation.sdk;

/** Point list of a route or an isochrone: the native trace that TraceExt describes. */
public class Trace extends TraceExt {

	/**
	 * Adds nothing to TraceExt beyond these two wrapping constructors.
	 */
	public Trace(long jniCPtr, boolean isOwner) {
		super(jniCPtr, isOwner);
	}

	public Trace(long jniCPtr, NativeObject parent) {
		super(jniCPtr, parent);
	}
}

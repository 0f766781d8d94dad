package com.garteren.navigation.sdk;

/** Base of the results that carry a native error code. */
public abstract class ErrorResultHandler {

	private final int error;

	protected ErrorResultHandler(int error) {
		this.error = error;
	}

	public SDKErrorCode getError() {
		// The raw code is kept and mapped on each call, not at construction.
		return SDKErrorCode.fromErrorCode(error);
	}
}

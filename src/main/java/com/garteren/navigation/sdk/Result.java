package com.garteren.navigation.sdk;

/**
 * A value fetched from a native result handle. The value wraps the native result struct and owns
 * it, so this class frees nothing itself.
 */
public class Result<T> {

	/**
	 * Final, so a Result always hands out the value it was built with.
	 */
	private final T result;

	public Result(long handle, boolean jniCMemOwn, T result) {
		this.result = result;
	}

	public T getResult() {
		return result;
	}

	/**
	 * Returns the address of the result struct behind a native result handle, 0 if there is none.
	 */
	public static native long getAddressOfResultStruct(long handle);
}

/*
 * Wraps a native address through a pointer; each getter forwards to AddressJNI with that pointer.
 * The native memory is released on finalization only when this wrapper was created as its owner.
 */
package com.garteren.navigation.segin.addons.arrivalboard;

public class Address {
	private transient long jniCPtr;

	private transient boolean jniCMemOwn;

	Address(long cPtr, boolean cMemoryOwn) {
		jniCMemOwn = cMemoryOwn;
		jniCPtr = cPtr;
	}

	/**
	 * Null maps to a zero pointer.
	 */
	public static long getCPtr(Address obj) {
		return (obj == null) ? 0 : obj.jniCPtr;
	}

	@Override
	protected void finalize() throws Throwable {
		delete();
		super.finalize();
	}

	/**
	 * Ownership is cleared before the native delete and the pointer is zeroed afterward, so a
	 * second call frees nothing.
	 */
	private synchronized void delete() {
		if (jniCPtr != 0) {
			if (jniCMemOwn) {
				jniCMemOwn = false;

				AddressJNI.deleteAddress(jniCPtr);
			}

			jniCPtr = 0;
		}
	}

	public String getCity() {
		return AddressJNI.getCity(jniCPtr);
	}

	public String getHouseNumber() {
		return AddressJNI.getHouseNumber(jniCPtr);
	}

	public String getStreet() {
		return AddressJNI.getStreet(jniCPtr);
	}

	public String getPostCode() {
		return AddressJNI.getPostCode(jniCPtr);
	}
}

/*
 * Read-only native string getters of an address, plus its delete call; this class has no
 * constructor call.
 */
package com.garteren.navigation.segin.addons.arrivalboard;

/** Native functions of the engine behind segin.addons.arrivalboard.Address. */
public class AddressJNI {
	public final static native void deleteAddress(long self);
	public final static native String getCity(long self);
	public final static native String getHouseNumber(long self);
	public final static native String getStreet(long self);
	public final static native String getPostCode(long self);
}

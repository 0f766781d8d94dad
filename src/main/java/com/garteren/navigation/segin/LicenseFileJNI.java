/*
 * Read-only native getters of a license file. There is no new or delete call here, and
 * RegistrationJNI.getLicenseFile returns a long that can serve as self.
 */
package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.LicenseFile. */
public class LicenseFileJNI {
	public final static native String getAddress(long self);
	public final static native String getDevice(long self);
	public final static native int getModuleNr(long self);
	public final static native String getPinCode(long self);
	public final static native String getReferenceNr(long self);
	/**
	 * The registry is read as an int, unlike the string registry key and path beside it.
	 */
	public final static native int getRegistry(long self);
	public final static native String getRegistryKey(long self);
	public final static native String getRegistryPath(long self);
	public final static native String getSerialNr(long self);
	public final static native int getType(long self);
}

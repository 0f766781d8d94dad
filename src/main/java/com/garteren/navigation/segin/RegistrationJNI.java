/*
 * Native calls for registration: trial time, license file, the registration step and a fleet
 * check.
 */
package com.garteren.navigation.segin;

import com.garteren.navigation.segin.exception.LicenseException;

/** Native functions of the engine behind segin.Registration. */
public class RegistrationJNI {
	public final static native int getTrialTimeLeft(long self);
	public final static native long getLicenseFile(long self);
	/**
	 * Throws the checked LicenseException; the flag says whether the truck license is in the
	 * package.
	 */
	public final static native void registrate(long self, boolean licenseIsTruckInPackage) throws LicenseException;
	public final static native boolean isFleetNavigator(long self);
}

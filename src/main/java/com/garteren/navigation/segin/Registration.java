/*
 * Wraps a native registration handle, forwarding trial, registration and fleet queries to
 * RegistrationJNI and caching a non-owning LicenseFile wrapper.
 */
package com.garteren.navigation.segin;

import com.garteren.navigation.segin.exception.LicenseException;

public class Registration {
	private long jniCPtr;
	private LicenseFile licenseFile;
	private boolean jniCMemOwn;

	public Registration(long sourceCPtr, boolean destCMemOwn) {
		jniCMemOwn = destCMemOwn;
		jniCPtr = sourceCPtr;
	}

	public static long getCPtr(Registration registration) {
		return (registration == null) ? 0 : registration.jniCPtr;
	}

	public int getTrialTimeLeft() {
		return RegistrationJNI.getTrialTimeLeft(jniCPtr);
	}

	/**
	 * Reuses the cached wrapper while native code returns the same handle. It builds a new
	 * non-owning one when the handle changes, and returns null when the handle is 0.
	 */
	public LicenseFile getLicenseFile() {
		long cPtr = RegistrationJNI.getLicenseFile(jniCPtr);
		if (LicenseFile.getCPtr(licenseFile) == cPtr) {
			return licenseFile;
		}
		if (cPtr != 0) {
			licenseFile = new LicenseFile(cPtr, false);
			return licenseFile;
		}
		return null;
	}

	public void registrate(boolean licenseIsTruckInPackage) throws LicenseException {
		RegistrationJNI.registrate(jniCPtr, licenseIsTruckInPackage);
	}

	public boolean isFleetNavigator() {
		return RegistrationJNI.isFleetNavigator(jniCPtr);
	}

}

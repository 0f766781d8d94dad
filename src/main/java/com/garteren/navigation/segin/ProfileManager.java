/*
 * Wraps a handle to a native profile manager and forwards every profile operation to a matching
 * static native call in ProfileManagerJNI, passing the stored handle first. The handle and its
 * ownership flag are set once in the constructor. delete releases the native object only when this
 * wrapper owns it, and finalize calls delete as a fallback.
 */
package com.garteren.navigation.segin;

import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.segin.exception.DiskFullException;
import com.garteren.navigation.segin.exception.ProfileAlreadyExistsException;

import java.util.Locale;

public class ProfileManager {
	private long jniCPtr;
	private boolean jniCMemOwn;

	public ProfileManager(long sourceCPtr, boolean destCMemOwn) {
		jniCMemOwn = destCMemOwn;
		jniCPtr = sourceCPtr;
	}

	/**
	 * Returns 0 for a null wrapper, so callers can pass the raw handle without a null check.
	 */
	public static long getCPtr(ProfileManager profileManager) {
		return (profileManager == null) ? 0 : profileManager.jniCPtr;
	}

	@Override
	protected void finalize() throws Throwable {
		delete();
		super.finalize();
	}

	/**
	 * Clearing the ownership flag before the native delete and zeroing the handle afterwards means
	 * a second call, or finalize after an explicit delete, frees nothing twice. A non-owning
	 * wrapper only zeroes its handle.
	 */
	public synchronized void delete() {
		if (jniCPtr != 0) {
			if (jniCMemOwn) {
				jniCMemOwn = false;
				ProfileManagerJNI.deleteProfileManager(jniCPtr);
			}
			jniCPtr = 0;
		}
	}

	public void setLocale(String strLocale) {
		// The Android locale string is converted by Utils before it reaches native code.
		String strIso3Language = Utils.getPTVIsocodeFromAndroidIsocode(strLocale);
		ProfileManagerJNI.setLocale(jniCPtr, strIso3Language);
	}

	public void readProfiles() {
		ProfileManagerJNI.readProfiles(jniCPtr);
	}

	public String[] getAvailableProfiles() {
		return ProfileManagerJNI.getAvailableProfiles(jniCPtr);
	}

	public void activateProfile(String profile) {
		ProfileManagerJNI.activateProfile(jniCPtr, profile);
	}

	public String getCurrentProfile() {
		return ProfileManagerJNI.getCurrentProfile(jniCPtr);
	}

	public String[] getLocalizedProfileNames() {
		return ProfileManagerJNI.getLocalizedProfileNames(jniCPtr);
	}

	public String getLocalizedProfileName(String profileName) {
		// Uses the device's default language in upper case, so a default locale of "de" is passed
		// as "DE".
		String strLocale = Locale.getDefault().getLanguage();
		return ProfileManagerJNI.getLocalizedProfileName(jniCPtr, profileName, strLocale.toUpperCase());
	}

	public void openProfileForEditing(String profileName) {
		ProfileManagerJNI.openProfileForEditing(jniCPtr, profileName);
	}

	public void saveCurrentEditedProfile() {
		ProfileManagerJNI.saveCurrentEditedProfile(jniCPtr);
	}

	public void duplicate(String strProfileName) throws ProfileAlreadyExistsException, DiskFullException {
		ProfileManagerJNI.duplicate(jniCPtr, strProfileName);
	}

	public void deleteProfile(String profileName) {
		ProfileManagerJNI.deleteProfile(jniCPtr, profileName);
	}

	public void refreshCurrentProfile() {
		ProfileManagerJNI.refreshCurrentProfile(jniCPtr);
	}

	public String getCurrentEditedProfile() {
		return ProfileManagerJNI.getCurrentEditedProfile(jniCPtr);
	}

	public boolean isTruckProfile() {
		return ProfileManagerJNI.isTruckProfile(jniCPtr);
	}

	public boolean isEVProfile() {
		return ProfileManagerJNI.isEVProfile(jniCPtr);
	}

	public boolean isEVProfileAvailable() {
		return ProfileManagerJNI.isEVProfileAvailable(jniCPtr);
	}

	public int getTollTypeFromCurrentProfile() {
		return ProfileManagerJNI.getTollTypeFromCurrentProfile(jniCPtr);
	}
}

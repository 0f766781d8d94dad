/*
 * Declares the static native entry points that ProfileManager calls. Each takes the native object
 * handle as its first argument, and any later arguments carry profile names or locale strings.
 * Only duplicate declares checked exceptions, ProfileAlreadyExistsException and DiskFullException,
 * so its callers must handle both.
 */
package com.garteren.navigation.segin;

import com.garteren.navigation.segin.exception.DiskFullException;
import com.garteren.navigation.segin.exception.ProfileAlreadyExistsException;

public class ProfileManagerJNI {
  /**
   * Releases the native object; ProfileManager.delete calls it only for an owning wrapper.
   */
  public static native void deleteProfileManager(long jarg1);
  public static native void setLocale(long jarg1, String jarg2);
  public static native void readProfiles(long jarg1);
  public static native String[] getAvailableProfiles(long jarg1);
  public static native void activateProfile(long jarg1, String jarg2);
  public static native String getCurrentProfile(long jarg1);
  public static native String[] getLocalizedProfileNames(long jarg1);
  public static native String getLocalizedProfileName(long jarg1, String jarg2, String jarg3);
  public static native void openProfileForEditing(long jarg1, String jarg2);
  public static native void saveCurrentEditedProfile(long jarg1);
  public static native void duplicate(long jarg1, String jarg2)  throws ProfileAlreadyExistsException, DiskFullException;
  public static native void deleteProfile(long jarg1, String jarg2);
  public static native void refreshCurrentProfile(long jarg1);
  public static native String getCurrentEditedProfile(long jarg1);
  public static native boolean isTruckProfile(long jarg1);
  public static native boolean isEVProfile(long jarg1);
  public static native boolean isEVProfileAvailable(long jarg1);
  public static native int getTollTypeFromCurrentProfile(long jarg1);
}

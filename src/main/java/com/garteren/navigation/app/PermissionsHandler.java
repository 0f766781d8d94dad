package com.garteren.navigation.app;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorts the app's runtime permissions into granted, to grant and permanently refused, and
 * remembers earlier requests and denials in shared preferences.
 */
public class PermissionsHandler {

    private static final String PERMISSIONS_HAVE_BEEN_REQUESTED_FROM_USER = "PermissionHandler.permissionHasBeenRequested";

    public static class PermissionsState {
        public final List<Permission> permissionsGranted;
        public final List<Permission> permissionsToGrant;
        public final List<Permission> permissionsPermanentlyNonGranted;

        public PermissionsState(
                List<Permission> permissionsGranted,
                List<Permission> permissionsToGrant,
                List<Permission> permissionsPermanentlyNonGranted) {
            this.permissionsGranted = permissionsGranted;
            this.permissionsToGrant = permissionsToGrant;
            this.permissionsPermanentlyNonGranted = permissionsPermanentlyNonGranted;
        }

        /**
         * A missing mandatory permission always triggers a request; optional ones are requested
         * only if no request has ever been made.
         */
        public boolean shallRequestPermissionsFromUser() {
            if(!hasAllMandatoryPermissions()) {
                return true;
            }

            // Special handling for READ_PHONE_STATE permission:
            //   Although the permission might not be granted, it has not been requested from the user
            //   because the background registration has registered the app even without it at earlier time.
            //   In order to avoid an extra request dialog we do not request this permission from the user.
            //   A device ID has been read earlier and is used now.

            return !permissionsToGrant.isEmpty() && !havePermissionBeenRequestedFromUser();
        }

        /**
         * @return [true] when all mandatory permissions are granted
         */
        private boolean hasAllMandatoryPermissions() {
            for(Permission p : permissionsToGrant) {
                if(p.permissionMandatory) {
                    return false;
                }
            }

            for(Permission p : permissionsPermanentlyNonGranted) {
                if(p.permissionMandatory) {
                    return false;
                }
            }

            return true;
        }
    }

    public static class Permission {
        public final String permissionString;
        public final boolean permissionMandatory;

        public Permission(String permissionString, boolean permissionMandatory) {
            this.permissionString = permissionString;
            this.permissionMandatory = permissionMandatory;
        }
    }

    /**
     * Filled once in the static block; the order here is the order of the checks in
     * getPermissionsState.
     */
    private static List<Permission> permissions = new ArrayList<>();


    /**
     * Collection of permissions needed by the app.
     * Permissions needed for functions that aren't mandatory for the app are marked as not mandatory.
     * Granted permissions get into collection [permissionsGranted]
     * Permissions not yet granted get into collection [permissionsToGrant].
     * Forbidden permissions following a previously made choice "Don't show again" are into collection [permissionsPermanentlyNonGranted].
     *
     * NOTE: When adding a permission, be careful to understand the behaviour of requestPermissions
     *      on your target-API level.
     */

    static {
        // READ_PHONE_STATE is listed only for online registration.
        if(!Application.useOfflineRegistration()) {
            permissions.add(new Permission(Manifest.permission.READ_PHONE_STATE, true)); // Needed for registration
        }
        permissions.add(new Permission(Manifest.permission.ACCESS_FINE_LOCATION, false)); // Needed for positioning
    }

    /**
     * Returns the current state of permissions.
     *
     * @param activity Activity delivering the user-texts when requesting a permission
     */
    @SuppressWarnings("ResourceType")
    public static PermissionsState getPermissionsState(Activity activity) {
        List<Permission> permissionsGranted = new ArrayList<>();
        List<Permission> permissionsToGrant = new ArrayList<>();
        List<Permission> permissionsPermanentlyNonGranted = new ArrayList<>();

        for(Permission permission : permissions) {
            // Cover permission-specific rules
            if(permission.permissionString.equals(Manifest.permission.READ_PHONE_STATE)
                    && !needToRequestReadPhoneStatePermissionFromUser()) {    // see READ_PHONE_STATE handling in  PermissionsState::shallRequestPermissionsFromUser
                permissionsGranted.add(permission);
            }
            // Take the system's permission state for everything else
            else if(hasPermission(permission.permissionString)) {
                permissionsGranted.add(permission);
            } else if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.permissionString))  {
                permissionsToGrant.add(permission);
            } else if(hasPermissionBeenNonGranted(permission.permissionString)) {
                // permission denied or previously blocked by user's '[x] Don't show again' choice and I shall not prompt you again
                permissionsPermanentlyNonGranted.add(permission);
            } else {
                // permission may still be granted on requestPermissions prompt
                permissionsToGrant.add(permission);
            }
        }

        return new PermissionsState(permissionsGranted, permissionsToGrant, permissionsPermanentlyNonGranted);
    }

    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Recorded before the results are read, so even an empty result array sets the flag.
        putPermissionsHaveBeenRequestedFromUserIntoPreference();

        for(int i=0; i<permissions.length; ++i) {
            // grantResults is read with the same index as permissions; both arrays must have the
            // same length.
            if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                putPermissionHasBeenNonGrantedIntoPreference(permissions[i]);
            }
        }
    }

    public static boolean needToRequestAccessFineLocationFromUser() {
        return !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasPermissionAccessFineLocation() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * @return [true] when the permission is not granted and no device ID has been stored yet.
     *      It returns [false] when the permission is already granted.
     */
    public static boolean needToRequestReadPhoneStatePermissionFromUser() {
        // ATTENTION: Be careful when changing this. Sync with getPermissionsState is required!!
        if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            return false;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        String deviceId = pref.getString("device_id", "");
        // An empty string, the default when no ID is stored, means the permission still has to be
        // requested.
        return deviceId.isEmpty();
    }

    private static void putPermissionsHaveBeenRequestedFromUserIntoPreference() {
        getPreferences().edit().putBoolean(PERMISSIONS_HAVE_BEEN_REQUESTED_FROM_USER, true).apply();
    }

    private static boolean havePermissionBeenRequestedFromUser() {
        return getPreferences().getBoolean(PERMISSIONS_HAVE_BEEN_REQUESTED_FROM_USER, false);
    }

    private static void putPermissionHasBeenNonGrantedIntoPreference(String permissionString) {
        getPreferences().edit().putBoolean(getPermissionHasBeenNonGrantedPrefKey(permissionString), true).apply();
    }

    private static boolean hasPermissionBeenNonGranted(String permissionString) {
        return getPreferences().getBoolean(getPermissionHasBeenNonGrantedPrefKey(permissionString), false);
    }

    private static String getPermissionHasBeenNonGrantedPrefKey(String permissionString) {
        // One preference key per permission, e.g.
        // "PermissionHandler.permissionHasNotBeenGranted.android.permission.ACCESS_FINE_LOCATION".
        return "PermissionHandler.permissionHasNotBeenGranted." + permissionString;
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(Application.getContext());
    }

    public static boolean hasPermission(String permissionString) {
        return ContextCompat.checkSelfPermission(Application.getContext(), permissionString) ==
                PackageManager.PERMISSION_GRANTED;
    }
}

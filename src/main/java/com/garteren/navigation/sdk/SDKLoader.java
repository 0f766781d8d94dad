/*
 * Loads the navigationSDKJNI native library once, when this class is first initialized, unless the
 * Kernel class named below can be found.
 */
package com.garteren.navigation.sdk;

import android.util.Log;

class SDKLoader {
    static {
        // Only load navigationSDKJNI when the Kernel class is not available.
        try {
            // Class.forName also initializes Kernel when it is found, and finding it skips the
            // library load entirely.
            Class.forName("com.garteren.navigation.segin.Kernel");
        } catch (ClassNotFoundException e) {
            try {
                System.loadLibrary("navigationSDKJNI");
                Log.i("SDKLibraryLoader", "Successfully loaded NavigationSDK shared object library");
            } catch (UnsatisfiedLinkError e2) {
                Log.e("SDKLibraryLoader",
                        "UnsatisfiedLinkError: Unable to load NavigationSDK shared object library: "
                                + e2.getMessage());
                // Rethrowing after logging makes class initialization fail. The
                // UnsatisfiedLinkError reaches callers as it is, while the SecurityException
                // arrives wrapped in ExceptionInInitializerError.
                throw e2;
            } catch (SecurityException e3) {
                Log.e("SDKLibraryLoader",
                        "SecurityException: Unable to load NavigationSDK shared object library: "
                                + e3.getMessage());
                throw e3;
            }
        }

    }
}

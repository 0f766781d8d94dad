/*
 * Loads the app's native libraries and starts optional services by looking up each class by name
 * and invoking its static initialize method through reflection, so the app still runs when such a
 * class is absent. Static flags record whether the main native library loaded and whether backend
 * initialization succeeded. Every reflective failure is caught and ignored, so none of these calls
 * reports an error to its caller.
 */
package com.garteren.navigation.segin;

import android.app.Application;
import android.content.Context;

import com.garteren.navigator.app.R;

import java.lang.reflect.Method;

public class LibraryLoader {
    
    private static boolean nativeLibrariesLoaded = false;
    private static String TAG = "LibraryLoader";
    
    private static boolean initializeBackendServiceCalled = false;
    
    /**
     * Load the native libraries.
     */
    public static void loadNativeLibraries() {
        
        // Only the second library decides the flag, and a failure to load the first is ignored.
        // Once the second library loads, later calls do nothing. After a failure, each call tries
        // both libraries again.
        if(nativeLibrariesLoaded == false) {
            
            try {
                System.loadLibrary("svoxtts");
            }
            catch(UnsatisfiedLinkError e) {
                //ignore
            }
            
            
            try {
                System.loadLibrary("PTVNavigator");
                nativeLibrariesLoaded = true;
            }
            catch(UnsatisfiedLinkError e) {
                nativeLibrariesLoaded = false;
            }
        }
    }

    /**
     * 
     * @return True if native libraries have been successfully loaded
     */
    public static boolean nativeLibrariesLoaded() {
        return nativeLibrariesLoaded;
    }

    /**
     * Calls the initialize method of BackEndService
     * 
     * @param context
     * @param user
     * @param password
     */
    public static void initializeBackendService(Context context, String user, String password) {
        // The flag is set only after invoke returns normally. A missing class, a missing method or
        // an exception inside initialize leaves it false, so a later call tries again.
        if(initializeBackendServiceCalled) return;
        
        try {
            Class<?> backendServiceClass = Class.forName("com.garteren.navigation.navigationbackendlib.BackendService");
            Method method = backendServiceClass.getMethod("initialize",Context.class,String.class,String.class);
            method.invoke(null, context, user, password);
            initializeBackendServiceCalled = true;
        }
        catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Calls the initialize method of AnalyticsService
     * 
     * @param context
     */
    public static void initializeGoogleAnalytics(Context context) {
        try {
            Class<?> backendServiceClass = Class.forName("com.garteren.navigation.google.AnalyticsService");
            // This method has no guard flag, so each call runs initialize again. The int argument
            // is the resource id of the tracker XML.
            Method method = backendServiceClass.getMethod("initialize",Context.class,int.class);
            method.invoke(null, context, R.xml.global_tracker);
        }
        catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Calls the initialize method of FacebookService
     * 
     * @param context
     */
    public static void initializeFacebookSDK(Context context) {
        try {
            Class<?> backendServiceClass = Class.forName("com.garteren.navigation.facebook.FacebookService");
            Method method = backendServiceClass.getMethod("initialize",Application.class);
            method.invoke(null, context);
        }
        catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Calls the initialize method of the Stetho debug initializer
     * 
     * @param context
     */
    public static void initializeStethoDebug(Context context) {
        try {
            // The class is looked up in this same package. When it is absent,
            // ClassNotFoundException is caught and nothing happens.
            Class<?> backendServiceClass = Class.forName("com.garteren.navigation.segin.DebugStethoInitializer");
            Method method = backendServiceClass.getMethod("initialize",Context.class);
            method.invoke(null, context);
        }
        catch (Exception ex) {
            //ignore
        }
    }
    
}

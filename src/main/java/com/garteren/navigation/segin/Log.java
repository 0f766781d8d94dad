/*
 * Each static method matches a platform log call in name and arguments. Each one reads the shared
 * flag when it is called, so after useCrashLytics is set, all later messages from every caller go
 * to the chosen sink.
 */
package com.garteren.navigation.segin;

import com.crashlytics.android.Crashlytics;

/**
 * If {@code useCrashLytics(true)} has been called this class will use CrashLytics Logging methods.
 * Otherwise it will call the corresponding {@link android.util.Log} methods.
 */
public class Log {

    private static boolean useCrashLytics = false;

    public static void e(String tag, String msg) {
        if (useCrashLytics) {
            Crashlytics.log(android.util.Log.ERROR, tag, msg);
        } else {
            android.util.Log.e(tag, msg);
        }
    }

    /**
     * With Crashlytics, the message and the throwable go out as two separate calls, log and then
     * logException, rather than as one combined entry.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (useCrashLytics) {
            Crashlytics.log(android.util.Log.ERROR, tag, msg);
            Crashlytics.logException(tr);
        } else {
            android.util.Log.e(tag, msg, tr);
        }
    }

    public static void v(String tag, String msg) {
        if (useCrashLytics) {
            Crashlytics.log(android.util.Log.VERBOSE, tag, msg);
        } else {
            android.util.Log.v(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (useCrashLytics) {
            Crashlytics.log(android.util.Log.INFO, tag, msg);
        } else {
            android.util.Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (useCrashLytics) {
            Crashlytics.log(android.util.Log.DEBUG, tag, msg);
        } else {
            android.util.Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (useCrashLytics) {
            Crashlytics.log(android.util.Log.WARN, tag, msg);
        } else {
            android.util.Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (useCrashLytics) {
            Crashlytics.log(android.util.Log.WARN, tag, msg);
            Crashlytics.logException(tr);
        } else {
            android.util.Log.w(tag, msg, tr);
        }
    }

    /**
     * The priority is passed unchanged to either sink, so it should be one of the android.util.Log
     * level constants such as INFO.
     */
    public static void log(int priority, String tag, String msg) {
        if (useCrashLytics) {
            Crashlytics.log(priority, tag, msg);
        } else {
            android.util.Log.println(priority, tag, msg);
        }
    }

    /**
     * Sets the flag for the whole process. Messages logged before this call have already gone to
     * the platform log.
     */
    public static void useCrashLytics(boolean b) {
        useCrashLytics = b;
    }
}

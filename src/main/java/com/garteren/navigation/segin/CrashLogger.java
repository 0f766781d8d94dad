package com.garteren.navigation.segin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.licensing.LicenseManager;

import io.fabric.sdk.android.Fabric;

import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Class to initialize/intercept Crashlytics related events and data
 */
public class CrashLogger {

    private static boolean active = false;

    /**
     * @return True if Crashlytics has been activated via the {@link CrashLogger#initialize(boolean, Context)} method
     */
    public static boolean isActive(){
        return active;
    }

    /**
     * Initializes Crashlytics (if enabled)
     * @param active Crashlytics is only initialized if this parameter is set to 'true'
     * @param context Android context plus information how to handle the crash
     */
    public static void initialize(boolean active, final Context context){

        // Native logging is switched to match the flag even when Crashlytics stays inactive.
        Util.useNativeCrashlyticsLogs(active);

        CrashLogger.active = active;
        if(CrashLogger.active) {
            Fabric.with(new Fabric.Builder(context)
                    .kits(new Crashlytics(), new CrashlyticsNdk())
                    .appIdentifier("com.garteren.navigation.app")
                    .build());

            //get current exception handler
            new ScheduledThreadPoolExecutor(1).schedule(new Runnable() {

                @Override
                public void run() {

                    final Thread.UncaughtExceptionHandler eh = Thread.getDefaultUncaughtExceptionHandler();

                    // The replacement only adds data, then always passes the crash on to the
                    // previous handler.
                    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread thread, Throwable ex) {

                            // Append the account name to crash reports if the app was not installed from Google Play
                            if(!LicenseManager.isPlayStoreApplication(context)) {
                                Account activeAccount = Account.getCurrent();

                                if(activeAccount != null) {
                                    Crashlytics.setUserIdentifier(activeAccount.getName());
                                }
                            }

                            logSharedPreferences(context);
                            //chain to CrashLytics
                            eh.uncaughtException(thread, ex);
                        }
                    });
                    Log.useCrashLytics(true);
                }
            }, 5, TimeUnit.SECONDS);
        }
    }

    private static void logSharedPreferences(Context context){
        if(active) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            Map<String, ?> map = prefs.getAll();

            for (String key : map.keySet()) {
                // A preference stored as null would throw here.
                Crashlytics.setString("PREF_" + key, map.get(key).toString());
            }
        }
    }

    /**
     * Sets license data for Crashlytics
     * @param licStr Text representation of a license
     */
    public static void setLicense(String licStr){
        // Ignored when Crashlytics is inactive, so callers need no check of their own.
        if(active){
            Crashlytics.setString("LICENSE", licStr);
        }
    }



}

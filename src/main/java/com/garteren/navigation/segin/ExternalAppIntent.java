package com.garteren.navigation.segin;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.garteren.navigation.app.Application;

/**
 * Provides Intents for external applications.
 */
public class ExternalAppIntent {

    /**
     * Gets an Intent for a specific external application.
     *
     * @param activityName Activity name in package manifest to be targeted.
     * @param packageName Package name of the application to be started.
     * @return An intent to start another application.
     */
    public static Intent getIntent(String activityName, String packageName) {
        PackageManager manager = Application.getContext().getPackageManager();

        // Start specific activity from another package.
        if (!(activityName == null || activityName.isEmpty())) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName(packageName, activityName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(packageName);

            return intent;
        }

        // Start the package's default launch activity.
        return manager.getLaunchIntentForPackage(packageName);
    }

}

package com.garteren.navigation.licensing;

import android.app.Activity;

/**
 * Callers get the InAppBilling interface, not InAppBillingManager itself.
 */
public class InappBillingManagerFactory {

    /**
     * Creates the in-app billing access for an activity.
     * @param activity The activity that starts purchases and receives their results.
     */
    public static InAppBilling create(Activity activity) {
        return new InAppBillingManager(activity);
    }

}

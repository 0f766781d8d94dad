/*
 * Builds a LicenseCheckerCallback, a package-private class, from the handler, intro activity,
 * confirmation runnable and LicenseManager given.
 */
package com.garteren.navigation.licensing;

import android.os.Handler;

import com.garteren.navigation.app.activity.IntroActivity;

public class LicenseCheckerCallbackFactory {

    public static LicenseCheckerCallback create(Handler handler, IntroActivity introActivity, Runnable onLicenseConfirmed, LicenseManager registration) {
        return new LicenseCheckerCallback(handler, introActivity, onLicenseConfirmed, registration);
    }

}

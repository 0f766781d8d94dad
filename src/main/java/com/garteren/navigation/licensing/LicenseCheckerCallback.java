/*
 * Receives two things for the intro screen: the license check's verdict and the result of the
 * account registration web call. License verdicts may arrive off the UI thread, so each one posts
 * its UI work to the handler. allow runs onLicenseConfirmed, dontAllow shows a non-cancelable
 * dialog, and applicationError shows an exit dialog. A successful registration is recorded in the
 * default shared preferences and handed to IntroActivity.onAccountReady. A failed one shows the
 * exit dialog.
 */
package com.garteren.navigation.licensing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.activity.IntroActivity;
import com.garteren.navigation.download.model.License;
import com.garteren.navigation.download.webInterface.WebServiceCallback;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigation.segin.Log;
import com.garteren.navigator.app.R;

class LicenseCheckerCallback implements com.google.android.vending.licensing.LicenseCheckerCallback, WebServiceCallback<License> {

    protected final Handler handler;
    protected final IntroActivity introActivity;
    protected final Runnable onLicenseConfirmed;
    protected final LicenseManager licenseManager;
    /**
     * Counts retries started from the invalid-license dialog. LicenseManager reuses this one
     * instance for every check, so the count is never reset between checks.
     */
    protected int retryCount = 0;
    /**
     * With a value of 1, the first button press reruns the check. After a second refusal, the
     * button opens the app's store page instead.
     */
    protected static final int MAX_RETRY_COUNT = 1;

    public LicenseCheckerCallback(Handler handler, IntroActivity introActivity, Runnable onLicenseConfirmed, LicenseManager licenseManager) {
        this.handler = handler;
        this.introActivity = introActivity;
        this.onLicenseConfirmed = onLicenseConfirmed;
        this.licenseManager = licenseManager;
    }

    @Override
    public void allow(int reason) {
        Log.i("LicenseManager", "license check returned: allow");

        // we want to run UI actions in the UI thread
        handler.post(onLicenseConfirmed);
    }

    @Override
    public void dontAllow(int reason) {
        Log.i("LicenseManager", "license check returned: don't allow (reason: " + reason + ")");

        // we want to run UI actions in the UI thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                introActivity.setProgressBarIndeterminateVisibility(false);
                showInvalidLicenseDialog();
            }
        });
    }

    @Override
    public void applicationError(final int errorCode) {
        Log.i("LicenseManager", "license check returned with error code " + errorCode);

        // we want to run UI actions in the UI thread
        handler.post(new Runnable() {
            @Override
            public void run() {

                introActivity.setProgressBarIndeterminateVisibility(false);

                // ERROR_NOT_MARKET_MANAGED comes from the licensing library's callback interface.
                // It gets its own message, and every other code gets the generic one.
                if (errorCode == ERROR_NOT_MARKET_MANAGED) {
                    LicenseManager.showExitAppDialog(introActivity, introActivity.getString(R.string.dlg_download_error_not_market_managed));
                } else {
                    LicenseManager.showExitAppDialog(introActivity, introActivity.getString(R.string.popup_app_exception_message));
                }
            }
        });
    }

    @Override
    public void onSuccess(Object caller, License result) {

        // remember that we are registered now
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(introActivity);
        SharedPreferences.Editor editor = prefs.edit();
        // LicenseManager reads this key with a default of true, so storing false makes later
        // confirmations skip registration and call onAccountReady directly. commit() writes
        // synchronously before going on.
        editor.putBoolean("needs_registration_of_new_customer", false);
        editor.commit();

        introActivity.onAccountReady();
    }

    @Override
    public void onError(WebServiceTaskException e) {
        Log.e("LicenseManager", "An error occured in the LicenseManager: " + e.getMessage(), e);
        LicenseManager.showExitAppDialog(introActivity, e.getUserHint(introActivity));
    }

    private void showInvalidLicenseDialog() {
        // Skips the dialog when the activity is already finishing, because showing it then can
        // fail.
        if (introActivity.isFinishing()) {
            return;
        }

        AlertDialog.Builder dlg = new AlertDialog.Builder(introActivity);

        dlg.setTitle(introActivity.getString(R.string.dlg_intro_noLicenseTitle));
        dlg.setMessage(introActivity.getString(R.string.dlg_intro_noLicenseMessage));
        dlg.setCancelable(false);

        dlg.setPositiveButton(introActivity.getString(R.string.menu_main_quit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (retryCount < MAX_RETRY_COUNT) {
                    retryCount++;
                    // check() shows the progress indicator again and reports back to this same
                    // callback, so a repeated refusal returns here with retryCount raised.
                    licenseManager.check();
                } else {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + introActivity.getPackageName()));
                    introActivity.startActivity(marketIntent);
                }
            }
        });

        dlg.create();
        dlg.show();

    }
}

package com.garteren.navigation.licensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.app.activity.IntroActivity;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.AccountRegistrar;
import com.garteren.navigation.download.LicenseLevel;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.segin.Log;
import com.garteren.navigator.app.R;

/**
 * Runs the Play license check for the intro activity and, once it passes, registers a new customer
 * if needed.
 */
public class LicenseManager {

    private IntroActivity introActivity;
    private LicenseChecker licenseChecker;
    private LicenseCheckerCallback licenseCheckerCallback;
    private Runnable onLicenseConfirmed;
    private Handler handler;
    private AccountRegistrar registrar;

    public LicenseManager(IntroActivity activity, String salt) {
        this.introActivity = activity;
        // A Handler created here posts to the thread that builds this manager. The callbacks rely
        // on that for their UI work.
        this.handler = new Handler();

        // this object "continues" the app start process if a license could be retrieved
        // it runs asynchronously, so this class must take care about that
        onLicenseConfirmed = new Runnable() {
            @Override
            public void run() {
                introActivity.setProgressBarIndeterminateVisibility(false);

                // see if its necessary to register us as a new customer
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(introActivity);
                // Defaults to true, so a first start always goes through registration until a
                // success clears the flag.
                boolean needsRegistration = prefs.getBoolean("needs_registration_of_new_customer", true);

                if (!needsRegistration) {
                    introActivity.onAccountReady();
                } else {
                    // do register us as a new customer

                    // check whether we have a current account
                    Account currentAccount = Account.getCurrent();
                    if (currentAccount != null) { // yes, we do have a current account => register
                        registerAccount(currentAccount);
                    } else { // no, we need to choose from our existing accounts
                        introActivity.showChooseAccountActivity();
                    }
                }
            }
        };

        // One callback instance serves every check and registration made by this manager.
        licenseCheckerCallback = LicenseCheckerCallbackFactory.create(handler, activity, onLicenseConfirmed, this);
        registrar = new AccountRegistrar(introActivity);

        //Construct the LicenseChecker with a obfuscating policy
        licenseChecker = new LicenseChecker(activity,
                new ServerManagedPolicy(activity,
                        new AESObfuscator((
                                "OBFUSCATION_KEY_PLACEHOLDER")
                                .getBytes(), activity.getPackageName(), salt)),
                "BASE64_PUBLIC_KEY_PLACEHOLDER");
    }


    /**
     * Returns, whether the app was installed via Google Play
     */
    public static boolean isPlayStoreApplication(Context context) {
        // Returns true only when this package has been granted the Play licensing permission.
        int permissionCheck = context.getPackageManager().checkPermission(
                "com.android.vending.CHECK_LICENSE", context.getPackageName());
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }


    // Shutting down licensing
    public void close() {
        // Must be called when the activity goes away, so the checker can release its service
        // binding.
        licenseChecker.onDestroy();
    }


    public void registerAccount(Account account) {

        // the account name serves as customer number as well
        registrar.registerAccount(licenseCheckerCallback, getReseller(), account.getName(), account.getName(),
                55, ApplicationConstants.INITIAL_LICENSE_DURATION,
                LicenseLevel.DEMO,
                Utils.getDeviceId());
    }


    public static int getReseller() {
        return 51;
    }


    /**
     * Shows dialog, that informs user, that app exited due to unexpected exception
     *
     * @param activity current activity
     */
    public static void showExitAppDialog(final Activity activity, String message) {
        // A finishing activity has no window left to show the dialog in.
        if (activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);

        dlg.setTitle(activity.getString(R.string.popup_app_exception_title));
        dlg.setMessage(message);
        dlg.setCancelable(false);

        // Pressing the button always finishes the activity.
        dlg.setPositiveButton(activity.getString(R.string.menu_main_quit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                activity.finish();
            }
        });

        dlg.create();
        dlg.show();
    }

    public void check() {

        Log.i("LicenseManager", "starting license check");
        // Progress stays visible until a callback hides it.
        introActivity.setProgressBarIndeterminateVisibility(true);

        licenseChecker.checkAccess(licenseCheckerCallback);
    }
}

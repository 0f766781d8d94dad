/*
 * Gathers registration helpers: the license text shown to the user, the dialog shown when no
 * usable license exists, and the names of the device's accounts of one type. License details come
 * from the kernel's registration object.
 */
package com.garteren.navigation.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garteren.navigation.app.util.AlertDialogFactory;
import com.garteren.navigation.segin.ErrorCode;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Registration;

public class RegistrationHelper {
	public static String getLicenseInfoText(Activity activity)
	{
		Registration registration = Kernel.getInstance().getRegistration();
		int daysLeftCount = registration.getTrialTimeLeft();
		
		// Zero trial days left is taken as a full license, whose text starts from the license
		// file's address; any other count is treated as a trial.
		if (0 == daysLeftCount) {
			String licenseName = registration.getLicenseFile().getAddress();
			// license type with an expiration date
			if (registration.getLicenseFile().getType() == 5) {
				String licenseSerial = registration.getLicenseFile().getSerialNr();
				// The serial number is placed into the localized expiration template and appended
				// to the license name.
				String licenseExpires = String.format(activity.getString(R.string.dlg_intro_licenseExpirationDate), licenseSerial);
		        return licenseName + licenseExpires;					
			}

			return licenseName;
			
		} else { // trial license
			// The remaining days fill the trial template, e.g. 12 yields that text with 12
			// inserted.
			return String.format(activity.getString(R.string.dlg_intro_trialDaysLeft), daysLeftCount);	                			
		}
	}
	
	public static AlertDialog getNoLicenseDialog (final Activity activity, ErrorCode reason){
        AlertDialog.Builder builder = AlertDialogFactory.createAlertDialogBuilder(activity);
        // The dialog cannot be dismissed by back or outside taps, so the only exit is OK, which
        // finishes the activity.
        builder.setCancelable(false);
        switch (reason){
            case ERR_LICENSE_INVALID :
                builder.setTitle(R.string.dlg_intro_noLicenseTitle);
                builder.setMessage(R.string.dlg_intro_noLicenseMessage);
                break;

            case ERR_LICENSE_TRIAL_EXPIRED :
                builder.setTitle(R.string.dlg_intro_trialExpiredTitle);
                builder.setMessage(R.string.dlg_intro_trialExpiredMessage);
                break;

            case ERR_LICENSE_EXPIRED :
                builder.setTitle(R.string.dlg_intro_licenseExpiredTitle);
                builder.setMessage(R.string.dlg_intro_licenseExpiredMessage);
                break;
                
            // Any other code gets the same texts as an invalid license.
            default:
                // should not happen since this dialog should only pop up when license is invalid
                builder.setTitle(R.string.dlg_intro_noLicenseTitle);
                builder.setMessage(R.string.dlg_intro_noLicenseMessage);
        }
        builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });

        return builder.create();
	}

    public static boolean checkLVL() {
	    return true;
    }

    public static String[] getAccountList() {
        Account[] accounts = AccountManager.get(Application.getContext()).getAccountsByType("com.google");
        // Starts as an empty array, so callers get zero entries rather than null when no account
        // matches.
        String[] availableAccounts = new String[]{};

        final int count = accounts.length;
        if(count > 0) {
            availableAccounts = new String[count];
            // Copies each account's name in order.
            for(int i=0; i<count; ++i) {
                // Use this to get the email address
                availableAccounts[i] = accounts[i].name;
            }
        }

        return availableAccounts;
    }
}

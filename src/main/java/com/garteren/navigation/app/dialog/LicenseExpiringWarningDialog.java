package com.garteren.navigation.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.model.FeatureVersion;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Warns that licenses will expire soon: lists each feature with its expiration date and the days
 * left.
 */
public class LicenseExpiringWarningDialog extends AlertDialog {

	/**
	 * @param activity
	 *            The activity showing the dialog
	 * @param licenses
	 *            The feature versions whose licenses expire soon
	 * @param onDismissListener
	 *            Called when the dialog is closed
	 */
	public LicenseExpiringWarningDialog(Activity activity, List<FeatureVersion.WithExpirationDate> licenses,
			DialogInterface.OnDismissListener onDismissListener) {
		super(activity);

		// Read once and filled in with each entry's own day count.
		String daysLeftTemplate = activity.getString(R.string.dlg_download_license_status_days_left);
		// Read once so that every entry counts its days from the same moment.
		int today = Utils.getCurrentDate();
		DateFormat dateFormat = DateFormat.getDateInstance();

		StringBuilder message = new StringBuilder(activity.getString(R.string.dlg_license_expiring_message));
		message.append('\n');
		// Example: 129600 s left is 1.5 days and shows as 1. Less than a day, or just past expiry,
		// shows 0.
		for (FeatureVersion.WithExpirationDate license : licenses) {
			// Dates are seconds since the epoch; the days left are truncated as in the download
			// list.
			int daysLeft = (int) ((license.getExpirationDate() - (double) today) / 3600.0 / 24.0);
			message.append('\n')
					.append(license.getFeatureVersion().getFeatureAttributes().name)
					.append(": ")
					.append(dateFormat.format(new Date(license.getExpirationDate() * 1000L)))
					.append(" (")
					.append(String.format(daysLeftTemplate, daysLeft))
					.append(')');
		}

		setTitle(activity.getString(R.string.dlg_license_expiring_title));
		setMessage(message.toString());
		setButton(BUTTON_POSITIVE, activity.getString(R.string.general_ok), (DialogInterface.OnClickListener) null);
		// Runs however the dialog is closed, by OK or by cancelling.
		setOnDismissListener(onDismissListener);
	}
}

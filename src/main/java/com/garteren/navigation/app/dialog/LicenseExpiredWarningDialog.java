package com.garteren.navigation.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garteren.navigation.app.R;
import com.garteren.navigation.download.model.FeatureVersion;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Tells that licenses have expired: lists each feature with its expiration date. The features are
 * removed when the dialog is closed (by the dismiss listener).
 */
public class LicenseExpiredWarningDialog extends AlertDialog {

	/**
	 * @param activity
	 *            The activity showing the dialog
	 * @param licenses
	 *            The feature versions whose licenses have expired
	 * @param onDismissListener
	 *            Called when the dialog is closed
	 */
	public LicenseExpiredWarningDialog(Activity activity, List<FeatureVersion.WithExpirationDate> licenses,
			DialogInterface.OnDismissListener onDismissListener) {
		super(activity);

		// The status word is the same for every feature, so it is read once before the loop.
		String expired = activity.getString(R.string.dlg_download_license_status_expired);
		// Date only, in the default locale's medium style.
		DateFormat dateFormat = DateFormat.getDateInstance();

		StringBuilder message = new StringBuilder(activity.getString(R.string.dlg_intro_licenseExpiredMessage));
		// With the newline at the start of each entry, this leaves one blank line between the
		// intro and the list.
		message.append('\n');
		for (FeatureVersion.WithExpirationDate license : licenses) {
			// Dates are seconds since the epoch.
			message.append('\n')
					.append(license.getFeatureVersion().getFeatureAttributes().name)
					.append(": ")
					.append(dateFormat.format(new Date(license.getExpirationDate() * 1000L)))
					.append(" (")
					.append(expired)
					.append(')');
		}

		setTitle(activity.getString(R.string.dlg_intro_licenseExpiredTitle));
		setMessage(message.toString());
		// The cast picks the OnClickListener overload of setButton. With a null listener the
		// button only closes the dialog.
		setButton(BUTTON_POSITIVE, activity.getString(R.string.general_ok), (DialogInterface.OnClickListener) null);
		// Runs however the dialog is closed, by OK or by cancelling.
		setOnDismissListener(onDismissListener);
	}
}

/*
 * Turns a filtered list of license candidates into a callback to the caller. A single candidate is
 * reported at once through licenseSelected. Several candidates are shown in a pick list: choosing
 * one reports it, and cancelling reports onUserCanceled. An empty list shows an error message and
 * then reports onUserCanceled. Dialogs need an Activity, so with any other context several choices
 * collapse to the first one.
 */
package com.garteren.navigation.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garteren.navigation.download.AmbiguousLicenseHandler.AmbiguousLicenseHandlerCallback;
import com.garteren.navigation.download.AmbiguousLicenseListFilter.LicenseCandidate;
import com.garteren.navigation.download.model.License;
import com.garteren.navigator.app.R;

import java.util.Arrays;
import java.util.List;

public class AmbiguousLicenseListDialog {

	private Activity activity;


	public AmbiguousLicenseListDialog(final Context context) {
		if(context instanceof Activity){
			this.activity = (Activity) context;
		}
	}
	
	public void doCallbackAfterUserInteractionIfNeeded(List<LicenseCandidate> filteredChoices,
			final AmbiguousLicenseHandlerCallback callback, String featureNameToDisplay) {
		
		//activity is null if the context is not an Activity, so no dialog can be shown
		//so just use first choice
		if(activity == null && filteredChoices.size() > 1){
			// Arrays.asList gives a one-element list, so the final branch then selects it without
			// a dialog.
			filteredChoices = Arrays.asList(filteredChoices.get(0));
		}
		
		if (filteredChoices.size() > 1) {

			final CharSequence[] names = new CharSequence[filteredChoices.size()];
			for (int i = 0; i < filteredChoices.size(); i++) {
				names[i] = makeLicenseName(filteredChoices.get(i));
			}

			// A separate final reference is needed for the anonymous listener, because
			// filteredChoices may be reassigned above.
			final List<LicenseCandidate> licenseCandidates = filteredChoices;

			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int which) {
					// which is the position in names, and names was filled in the same order as
					// this list.
					final LicenseCandidate licenseCandidate = licenseCandidates.get(which);
					dialog.dismiss();
					callback.licenseSelected(licenseCandidate.license, licenseCandidate.featureVersion);
				}
			};
			
			LayoutInflater inflater = LayoutInflater.from(activity);
			View titleView = inflater.inflate(R.layout.dialog_title, null);
			
			TextView titleViewItem = (TextView) titleView.findViewById(R.id.dialog_title_text);
			titleViewItem.setText(activity.getResources().getString(R.string.dlg_download_pick_product, featureNameToDisplay));
						
			AlertDialog dlg = new AlertDialog.Builder(activity)
							.setCustomTitle(titleView)
							.setItems(names, listener)
							.setOnCancelListener(new OnCancelListener() {

				// Fires when the user backs out or touches outside; choosing an item dismisses the
				// dialog without cancelling, so only one of the two callbacks runs.
				public void onCancel(final DialogInterface dialog) {
					callback.onUserCanceled();
				}

			}).create();

			// If the activity is finishing, nothing is shown, and neither callback in this branch
			// runs.
			showDlgIfActivityNotFinishing(dlg);

		} else if (filteredChoices.size() == 0) {
			
			// With no Activity the message is skipped, but the callback below still fires.
			if(activity != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setMessage(activity.getResources().getString(R.string.dlg_download_error_no_license_for_feature, featureNameToDisplay));
				showDlgIfActivityNotFinishing(builder.create());
			}
			
			// Runs right after the message is shown, without waiting for the user to close it.
			callback.onUserCanceled();
		} else {
			final LicenseCandidate licenseCandidate = filteredChoices.get(0);
			callback.licenseSelected(licenseCandidate.license, licenseCandidate.featureVersion);
		}
	}
	
	private void showDlgIfActivityNotFinishing(AlertDialog dlg){
		// Only shows a window while the Activity is not being torn down.
		if(!activity.isFinishing()){
			dlg.show();
		} else {	
			Log.i("AmbiguousLicenseList", "AmbiguousLicenseListDialog. could not show license alertdialog because of Activity.isFinishing");
		}
	}

	private String makeLicenseName(final LicenseCandidate choice) {
		final License license = choice.license;

		final String duration;
		// A null duration means an unlimited license.
		if (license.getDuration() == null) {
			duration = activity.getResources().getString(R.string.dlg_download_unlimited);
		} else {
			// The resource string is used as the format pattern, with the duration as its
			// argument.
			duration = String.format(activity.getResources().getString(R.string.dlg_download_numdays), license.getDuration());
		}

		final String owner;
		if (license.isRegistered()) {
			owner = activity.getResources().getString(R.string.dlg_download_already_licensed);
		} else {
			owner = activity.getResources().getString(R.string.dlg_download_new_license);
		}

		// Produces "<product name>,  (<duration text>, <ownership text>)", with two spaces after
		// the comma.
		return license.getProduct().getName() + ",  (" + duration + ", " + owner + ")";
	}

}

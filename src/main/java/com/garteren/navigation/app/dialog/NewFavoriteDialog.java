/*
 * Asks for a name for a station and saves the station as a favorite. OK reads the typed name,
 * marks the station as a favorite, adds it to the user data and updates its stored state. In
 * defineFavoriteDestination mode it then finishes the activity with RESULT_OK. A full disk shows
 * an error dialog instead, whose OK finishes the activity in that same mode. When the host is an
 * AddressSummaryActivity, its text views are refilled on either button and again when the dialog
 * stops.
 */
package com.garteren.navigation.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.AddressSearchMode;
import com.garteren.navigation.app.activity.AddressSummaryActivity;
import com.garteren.navigation.app.util.AlertDialogFactory;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Station;
import com.garteren.navigation.segin.exception.DiskFullException;

public class NewFavoriteDialog extends BaseAlertDialog {
	private Activity activity;

	/**
	 * The station passed in is changed in place by OK: its favorite flag and name are set before
	 * it is stored.
	 */
	private Station station;

	private AddressSearchMode mode;

	/** Handles the click on the cancel button */
	private OnClickListener negativeOnClickListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if ((activity instanceof AddressSummaryActivity)) {
				((AddressSummaryActivity) activity).refillTextViews();
			}
		}
	};

	/** Handles the click on the OK-button */
	private OnClickListener positiveOnClickListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if ((activity instanceof AddressSummaryActivity)) {
				((AddressSummaryActivity) activity).refillTextViews();
			}

			// The field is looked up at click time through the dialog's own view, so it yields
			// whatever was typed; an empty field gives an empty name.
			EditText favoriteName = (EditText) findViewById(R.id.favorite_name);
			String strFavoriteName = favoriteName.getText().toString();

			// store the new favorite
			station.setIsFavorite(true);
			station.setFavoriteName(strFavoriteName);
			try {
				// addDestination runs first and modifyDestinationState second; a DiskFullException
				// from either one skips the finishing step below.
				Kernel.getInstance().getUserDataAccess().addDestination(station);
				Kernel.getInstance().getUserDataAccess().modifyDestinationState(station);

				if (mode == AddressSearchMode.defineFavoriteDestination) {
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}
			}
			catch (DiskFullException e) {
				handleDiskFullError(R.string.popup_app_newFavouriteFailed_title, mode == AddressSearchMode.defineFavoriteDestination);
			}
		}
	};

	/**
	 * Shows a disk-full message under the given title. The finish flag decides whether its OK
	 * button also closes the activity.
	 */
	private void handleDiskFullError(int title, final boolean finish) {
		AlertDialog dialog = AlertDialogFactory.createAlertDialog(activity, title,
				R.string.popup_app_diskFull_message, false);

		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.general_ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface aDialog, int aChoiche) {
				aDialog.dismiss();
				if (finish) {
					activity.finish();
				}
			}
		});

		// Nothing is shown over an activity that is already finishing.
		if (!activity.isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Creates the dialog for naming a new favorite.
	 * 
	 * @param context
	 *            The activity showing the dialog
	 * @param mode
	 *            That will control the behavior after adding a new favorite
	 */
	public NewFavoriteDialog(Activity context, AddressSearchMode mode, Station station) {
		super(context);
		this.activity = context;
		this.mode = mode;
		this.station = station;

		View view = (View) getLayoutInflater().inflate(R.layout.favorite_new_dialog,
				(ViewGroup) getCurrentFocus());
		this.setView(view);

		this.setTitle(R.string.contextmenu_search_newFavoriteNameHeader);

		String strCancel = context.getResources().getString(R.string.general_cancel);
		String strOK = context.getResources().getString(R.string.general_ok);
		this.setButton(AlertDialog.BUTTON_NEGATIVE, strCancel, negativeOnClickListener);
		this.setButton(AlertDialog.BUTTON_POSITIVE, strOK, positiveOnClickListener);
	}

	@Override
	protected void onStop() {
		// Refills the host's text views on every stop, so they are refreshed even when the dialog
		// is dismissed without a button.
		super.onStop();

		if ((this.activity instanceof AddressSummaryActivity)) {
			((AddressSummaryActivity) this.activity).refillTextViews();
		}
	}
}

package com.garteren.navigation.segin.addons.arrivalboard;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.garteren.navigation.app.activity.preferences.BasePreferenceActivity;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigator.app.R;

/**
 * Settings of the arrival board add-on: whether arrival boards are searched before a navigation
 * starts ("arrivalservice_notification", one of the ArrivalBoardService.NOTIFICATION_* values).
 */
public class ArrivalBoardPreferencesActivity extends BasePreferenceActivity {

	/**
	 * Action (extra Kernel.ACTION_EXTRA_ID) for a screen opened over a dialog, e.g.
	 * SearchArrivalBoardsDialog: closing it goes back to the dialog, not to the map.
	 */
	public static final String NO_BACK_TO_MAIN = "noBackToMain";

	public ArrivalBoardPreferencesActivity() {
		super(true);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		// Loaded here, after the kernel check and the base class's handling of it.
		addPreferencesFromResource(R.xml.arrivalboard_preferences);
		initActionBar();
	}

	/**
	 * Returns to the map, or with the action NO_BACK_TO_MAIN only closes this screen.
	 */
	@Override
	public void onMenuCloseButtonClicked() {
		// The constant comes first so a missing extra (null) falls through to the map instead of
		// throwing.
		if (NO_BACK_TO_MAIN.equals(getIntent().getStringExtra(Kernel.ACTION_EXTRA_ID))) {
			finish();
		} else {
			super.onMenuCloseButtonClicked();
		}
	}

	@Override
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarDefaultApplicationIcon();
		actionBar.setTitle(R.string.dlg_settings_arrivalboard);
	}
}

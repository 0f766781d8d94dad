package com.garteren.navigation.app.activity.preferences;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.garteren.navigation.app.R;
import com.garteren.navigation.segin.preferences.SeekBarPreference;

/**
 * Settings of the speed warning (app/controls/SpeedLimitControl): on/off, the tolerance above the
 * limit and the warning sound.
 */
public class SpeedcamWarnerPreferencesActivity extends BasePreferenceActivity {

	/** Largest tolerance above the speed limit that can be set, in the country's speed unit. */
	private static final int MAX_TOLERANCE = 30;

	public SpeedcamWarnerPreferencesActivity() {
		super(true);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		addPreferencesFromResource(R.xml.speedcam_warner);
		initActionBar();

		// The seek bar preference reads no range from the XML.
		SeekBarPreference tolerance = (SeekBarPreference) findPreference("speedcam_warner_set_speed");
		// With 30, the tolerance can be set up to 30 km/h or 30 mph, depending on the country's
		// unit.
		tolerance.setMaxValue(MAX_TOLERANCE);
	}

	@Override
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarDefaultApplicationIcon();
		actionBar.setTitle(R.string.dlg_settings_speedcam_warner);
	}
}

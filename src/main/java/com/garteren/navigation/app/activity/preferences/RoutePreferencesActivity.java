package com.garteren.navigation.app.activity.preferences;

import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.ActionBar;

import com.garteren.navigation.app.R;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.StateID;

/**
 * Route settings: the vehicle profiles (ProfilesOverviewActivity) and the settings of the route
 * overview.
 */
public class RoutePreferencesActivity extends BasePreferenceActivity {

	public RoutePreferencesActivity() {
		super(true);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		// The preferences have to be loaded before "routing_profiles" is looked up.
		addPreferencesFromResource(R.xml.route_preferences);
		initActionBar();

		// The key must name an entry of R.xml.route_preferences, because findPreference returns
		// null for an unknown key.
		Preference profiles = findPreference("routing_profiles");
		profiles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Kernel.getInstance().RequestAction(StateID.StateProfileOverviewPreferences, RoutePreferencesActivity.this);
				// Handled here: the entry opens the profiles through the kernel state, not as a
				// child screen.
				return true;
			}
		});
	}

	@Override
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarDefaultApplicationIcon();
		actionBar.setTitle(R.string.dlg_settings_route);
	}
}

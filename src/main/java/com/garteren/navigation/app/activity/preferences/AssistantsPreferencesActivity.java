package com.garteren.navigation.app.activity.preferences;

import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.ActionBar;

import com.garteren.navigation.app.R;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.StateID;

/**
 * Menu of the assistant settings: POI warner, speed warning, traffic, fuel cards of the filtered
 * petrol assistant and arrival board. An entry whose assistant is not available is removed.
 */
public class AssistantsPreferencesActivity extends BasePreferenceActivity {

	public AssistantsPreferencesActivity() {
		super(true);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		// The preferences have to be loaded before addEntry looks its keys up.
		addPreferencesFromResource(R.xml.assistants_preferences);
		initActionBar();

		Kernel kernel = Kernel.getInstance();
		// The same tests decide elsewhere whether the assistant runs at all: the POI warner data
		// is installed, traffic information is allowed, the layer of the fuel card stations
		// exists (MainActivity) and the arrival board add-on is enabled (StartNavigationHelper).
		addEntry("assistants_poi_warner", StateID.StatePOIWarnerPreferences, kernel.isPOIWarnerActive());
		// The speed warning entry is always kept. Unlike the others, it depends on no data,
		// service or add-on.
		addEntry("assistants_speedcam_warner", StateID.StateSpeedcamWarnerPreferences, true);
		addEntry("assistants_traffic", StateID.StateTrafficAssistantPreferences,
				kernel.getTrafficInfoService().isTrafficInfoAllowed());
		addEntry("assistants_petrol_filtered", StateID.StatePetrolFilteredAssistantPreferences,
				kernel.doesPoiLayerExist("TankstellenIncs"));
		addEntry("assistants_arrivalboard", StateID.StateArrivalBoardPreferences,
				kernel.getArrivalBoardService().isEnabled());
	}

	/**
	 * Lets the entry open the settings of its state, or removes it.
	 *
	 * @param key the key of the entry
	 * @param stateID the state the entry requests
	 * @param available false removes the entry
	 */
	private void addEntry(String key, final StateID stateID, boolean available) {
		// The key must name an entry of R.xml.assistants_preferences, because findPreference
		// returns null for an unknown key.
		Preference entry = findPreference(key);
		if (!available) {
			getPreferenceScreen().removePreference(entry);
			return;
		}
		entry.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Kernel.getInstance().RequestAction(stateID, AssistantsPreferencesActivity.this);
				// Returning true marks the click as handled, so only the kernel state opens the
				// next screen.
				return true;
			}
		});
	}

	@Override
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarDefaultApplicationIcon();
		actionBar.setTitle(R.string.dlg_settings_assistants);
	}
}

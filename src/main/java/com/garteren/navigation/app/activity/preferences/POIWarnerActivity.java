/*
 * Shows the POI warner settings inflated from the poi_warner XML after the base class's kernel
 * check, under an action bar with an up arrow and its own title.
 */
package com.garteren.navigation.app.activity.preferences;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.garteren.navigation.app.R;

public class POIWarnerActivity extends BasePreferenceActivity {

	public POIWarnerActivity() {
		super(true);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
        // The inflated preferences are the whole screen; no listeners or extra wiring are added.
        addPreferencesFromResource(R.xml.poi_warner);
        initActionBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarDefaultApplicationIcon();
		actionBar.setTitle(R.string.dlg_settings_poiwarner_settings);
	}
}

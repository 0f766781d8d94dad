/*
 * Shows a checkable list of fuel cards through a PetrolFilteredAdapter inside the map_poi_settings
 * layout, and flips a card's filter when its row is tapped. While resumed, the activity listens to
 * the default shared preferences and redraws the list when the petrol filter key changes. The
 * listener is added in onResume and removed in onPause, so callbacks arrive only while the screen
 * is in the foreground.
 */
package com.garteren.navigation.app.activity.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.garteren.navigation.app.PetrolFilteredAdapter;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.BaseActivity;

public class PetrolFilteredPreferencesActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences preferences;
	private ListView fuelCardsListView;
	private PetrolFilteredAdapter petrolFilteredAdapter;

	public PetrolFilteredPreferencesActivity() {
		super(true);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		setContentView(R.layout.map_poi_settings);
		initActionBar();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		fuelCardsListView = (ListView) findViewById(R.id.poiLayerList);
		
	    // Each row is built from poi_layer_row_checkable, whose poiLayerCheckBox view the click
	    // handler toggles.
	    petrolFilteredAdapter = new PetrolFilteredAdapter(this, R.layout.poi_layer_row_checkable);
	    fuelCardsListView.setAdapter(petrolFilteredAdapter);

		fuelCardsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				petrolFilteredAdapter.getItemId(position);
				
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.poiLayerCheckBox);
				// The checkbox is flipped first, so setFilterAt receives the state the user now
				// sees: an unchecked row becomes checked and its filter is set to true.
				checkBox.setChecked(!checkBox.isChecked());

				petrolFilteredAdapter.setFilterAt(position, checkBox.isChecked());
				// Invalidating asks the list to redraw with the changed filter.
				fuelCardsListView.invalidate();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only the petrol filter key matters here; changes to other keys are ignored.
		if(key.equals("poi_assistant_petrol_filtered_filter")){
			fuelCardsListView.invalidate();
		} 
	}

	@Override
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarDefaultApplicationIcon();
		actionBar.setTitle(R.string.dlg_settings_petrol_assistant_fuelcards);
	}
}

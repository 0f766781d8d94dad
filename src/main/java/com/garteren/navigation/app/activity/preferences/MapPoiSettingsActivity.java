package com.garteren.navigation.app.activity.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.POILayerAdapterCheckable;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.BaseActivity;
import com.garteren.navigation.segin.models.POILayerFilteredModel;
import com.garteren.navigation.segin.preferences.PreferenceKeys;

/**
 * Lists the POI layers with a check box each; a checked layer is shown on the map. The choice is
 * stored as "map_poi_" + layer image name (1 shown, 0 hidden), which reaches the map through the
 * kernel's preference notification.
 */
public class MapPoiSettingsActivity extends BaseActivity {

	private SharedPreferences preferences;
	private ListView poiLayerListView;
	private POILayerAdapterCheckable poiLayerAdapter;
	private POILayerFilteredModel poiLayerModel;

	public MapPoiSettingsActivity() {
		super(true);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		setContentView(R.layout.map_poi_settings);
		initActionBar();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		poiLayerListView = (ListView) findViewById(R.id.poiLayerList);

		// The same layers MapPreferencesActivity counts before it offers this screen.
		poiLayerModel = new POILayerFilteredModel(Application.getLocaleIsoCode());
		poiLayerAdapter = new POILayerAdapterCheckable(this, R.layout.poi_layer_row_checkable, poiLayerModel);
		poiLayerListView.setAdapter(poiLayerAdapter);

		poiLayerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.poiLayerCheckBox);
				// A row click toggles the check box, and its new state decides the stored value.
				checkBox.setChecked(!checkBox.isChecked());

				// The key is the one the adapter reads to check the row.
				String poiGroupKey = "map_poi_" + poiLayerModel.getPoiLayerImage(position);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(poiGroupKey, checkBox.isChecked() ? 1 : 0);
				// The value flips on every change, so listeners of this key (the POI category
				// list) are told each time.
				editor.putBoolean(PreferenceKeys.MAP_POI_CHANGED, !preferences.getBoolean(PreferenceKeys.MAP_POI_CHANGED, false));
				// Both values are written in one commit, so a listener of MAP_POI_CHANGED can
				// already read the new layer value.
				editor.commit();
			}
		});
	}

	@Override
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarDefaultApplicationIcon();
		actionBar.setTitle(R.string.dlg_settings_map_poi);
	}
}

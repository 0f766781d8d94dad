package com.garteren.navigation.app.activity.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import com.garteren.navigation.app.MapDesignSelectAdapter;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.BaseActivity;
import com.garteren.navigation.segin.models.RendererInfoModel;

/**
 * Lists the map designs; each row chooses its design for the day or the night map. The adapter
 * stores the choice in "map_design_settings_day_ini" / "map_design_settings_night_ini", which
 * reach the map through the kernel's preference notification.
 */
public class MapDesignSelectActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private MapDesignSelectAdapter mapDesignSelectAdapter;

	public MapDesignSelectActivity() {
		super(true);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		setContentView(R.layout.map_design_select);
		initActionBar();

		ListView mapDesignListView = (ListView) findViewById(R.id.map_design_list);
		mapDesignSelectAdapter = new MapDesignSelectAdapter(this, R.layout.map_design_select_item, R.id.map_design_name,
				R.id.map_design_image, new RendererInfoModel());
		mapDesignListView.setAdapter(mapDesignSelectAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so the listener is held only while the
		// screen is in front.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// The adapter marks the chosen designs only when it binds a row, so the rows are bound
		// again after a choice.
		if (key.equals("map_design_settings_day_ini") || key.equals("map_design_settings_night_ini")) {
			// Rebinding the rows lets the day and the night mark move to the newly chosen design.
			mapDesignSelectAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarDefaultApplicationIcon();
		actionBar.setTitle(R.string.dlg_settings_mapdesign);
	}
}

/*
 * Lists the POI layers for the current locale. When one is picked, it asks the Kernel to open the
 * POI result search with that layer's id and name and the position from the intent. A RESULT_OK
 * coming back from that search is passed on to this activity's caller, and the activity closes.
 * While in front, it listens to shared preferences and refreshes the list when MAP_POI_CHANGED
 * changes. The button bar is hidden whenever the keyboard is reported open.
 */
package com.garteren.navigation.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.POILayerAdapter;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.view.MeasurerRelativeLayout;
import com.garteren.navigation.app.view.OnKeyboardListener;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigation.segin.models.POILayerModel;
import com.garteren.navigation.segin.preferences.PreferenceKeys;

public class POICategorySearchActivity extends BaseActivity implements
		OnSharedPreferenceChangeListener {

	/**
	 * These three keys must match the ones POIResultsSearchActivity reads; that activity takes the
	 * values only when all three are present.
	 */
	private static final String POSITION_BUNDLE = "Position"; // Parcelable - com.garteren.navigation.sdk.Position
	private static final String LAYER_ID_BUNDLE = "LayerId"; // int 
	private static final String CATEGORY_BUNDLE = "Category"; // String
	/**
	 * Request code for the result search; onActivityResult reacts only to results that carry it.
	 */
	private static final int REQUEST_POI_RESULT = 0x2c;

	@SuppressWarnings("unused")
	private final String CLASS_NAME = getClass().getSimpleName();
	private ActionBar actionBar;

	private String category;
	private int layerId;
	private POILayerAdapter poiLayerAdapter;
	private ListView poiLayerListView;
	private POILayerModel poiLayerModel;
	private Position positionForSearch;

	public POICategorySearchActivity() {
		super(true);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		setContentView(R.layout.poi_category_search);
		initActionBar();
		analyzeInputValues();
		initializePOICategories();
		makeButtonBarReactableOnKeyboard();
	}

	/**
	 * on resume, hide keyboard and register the preference listener
	 */
	@Override
	protected void onResume() {
		super.onResume();

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);		
		// Registered here and removed in onPause, so list refreshes happen only while the activity
		// is in the foreground.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * on pause unregister the preference listener
	 */
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_POI_RESULT) {
			// Only success is passed on; after a cancelled search the user returns here and the
			// category list stays open.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK); // pass on result
				finish();
			}
		}
	}

	private void makeButtonBarReactableOnKeyboard() {
		// using MeasurerRelativeLayout
		MeasurerRelativeLayout relativeLayout = (MeasurerRelativeLayout) findViewById(R.id.mainLayout);
		OnKeyboardListener keyboardListener = new OnKeyboardListener() {

			public void keyboardOpened(boolean open) {
				LinearLayout buttonBar = (LinearLayout) findViewById(R.id.main_button_bar);
				if (open) {
					buttonBar.setVisibility(View.GONE);
				} else {
					buttonBar.setVisibility(View.VISIBLE);
				}
			}
		};
		relativeLayout.setOnKeyboardListener(keyboardListener);
	}

	private void analyzeInputValues() {
		Intent intent = getIntent();
		// Without this extra, positionForSearch stays null and is passed on to the result search
		// as null.
		if (intent.hasExtra(POSITION_BUNDLE)) {
			positionForSearch = (Position) intent.getParcelableExtra(POSITION_BUNDLE);
		}
	}

	private void initializePOICategories() {

		poiLayerListView = (ListView) findViewById(R.id.poiCategories);
		
		poiLayerModel = new POILayerModel(Application.getLocaleIsoCode());
		poiLayerAdapter = new POILayerAdapter(this, R.layout.poi_layer_row, poiLayerModel);
		
		poiLayerListView.setAdapter(poiLayerAdapter);
		poiLayerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				category = poiLayerAdapter.getItem(position);
				// The adapter's item id serves as the layer id, narrowed from long to int.
				layerId = (int) poiLayerAdapter.getItemId(position);
				
				Bundle bundle = new Bundle();
				bundle.putParcelable(POSITION_BUNDLE, positionForSearch);
				bundle.putInt(LAYER_ID_BUNDLE, layerId);
				bundle.putString(CATEGORY_BUNDLE, category);
				Kernel.getInstance().RequestActionForResult(StateID.StatePOIResultsSearch, REQUEST_POI_RESULT, POICategorySearchActivity.this, bundle);
			}
		});
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();	
	}

	@Override
	protected void initActionBar(){
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarDefaultApplicationIcon();
		actionBar.setTitle(R.string.dlg_searchPoi);
	}
	public void onButtonBar_cancelClick(View v) {
		// Cancel behaves exactly like the back key.
		onBackPressed();
	}

    @Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {		
		// Any other preference key is ignored.
		if(key.equals(PreferenceKeys.MAP_POI_CHANGED)) {
			this.poiLayerAdapter.notifyDataSetChanged();
		}		
	}
}

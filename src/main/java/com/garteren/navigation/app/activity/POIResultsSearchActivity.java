/*
 * Searches POIs of one layer around a position and lists them, running the search again whenever
 * the filter text or the distance spinner changes. Layer, category and position come from the
 * intent. The radius comes from the selected spinner entry, whose index is stored in shared
 * preferences and restored on the next start. The list adapter and all searches share one
 * POISearchModel from the Kernel, which is emptied at start; reload searches refresh the list when
 * they finish. Picking an entry runs one more search around it and ends the activity with
 * RESULT_OK once that search finishes.
 */
package com.garteren.navigation.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.garteren.navigation.app.POISearchResultAdapter;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.SimpleTextWatcher;
import com.garteren.navigation.app.view.MeasurerRelativeLayout;
import com.garteren.navigation.app.view.OnKeyboardListener;
import com.garteren.navigation.sdk.POISearchResult;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.ErrorCode;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.ProcessObserver;
import com.garteren.navigation.segin.models.POISearchModel;

public class POIResultsSearchActivity extends BaseActivity {

	private static final String POSITION_BUNDLE = "Position"; // Parcelable - com.garteren.navigation.sdk.Position
	private static final String LAYER_ID_BUNDLE = "LayerId"; // int 
	private static final String CATEGORY_BUNDLE = "Category"; // String

	private ActionBar actionBar;
	private String category;

	private Spinner poiDistanceSpinner;
	private POISearchModel poiSearchModel;
	private String filter;
	private POISearchResultAdapter poiResultsAdapter;
	private EditText poiResultFilterEditText;
	private ListView poiResultsListView;
	private Position positionForSearch;
	private int layerId;
	private int radius;
	private SharedPreferences preferences;

	private String actualDistance;
	

	public POIResultsSearchActivity() {
		super(true);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);

		setContentView(R.layout.poi_result_search);
		initActionBar();

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.poiSearchModel = Kernel.getInstance().getPOISearchModel();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Order matters: the model and preferences must be set before the list and spinner use
		// them, the filter field must exist before the spinner's listener reads its text, and
		// filter must be set to empty before the field shows it.
		initializePOIResults();
		analyzeInputValues();
		initializePoiFilter();
		initializePoiDistanceSpinner();
		actionBar.setTitle(this.category);

		makeButtonBarReactableOnKeyboard();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initializePoiFilter() {
		this.poiResultFilterEditText = (EditText) findViewById(R.id.poiResultFilter);
		// The text is set before the watcher is added, so this initial empty text starts no
		// search.
		this.poiResultFilterEditText.setText(this.filter);
		this.poiResultFilterEditText.addTextChangedListener(this.simpleTextWatcher);
	}

	private void initializePoiDistanceSpinner() {
		// spinner
		this.poiDistanceSpinner = (Spinner) findViewById(R.id.poiCategoriesRadius);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		        this, R.array.poiDistances, R.layout.poi_distance_row);
		this.poiDistanceSpinner.setAdapter(adapter);
		
		//restore latest distance selector position 
		int distancePosition = this.preferences.getInt("latest_poi_distance_level", 0);
		// The listener is attached before the restored index is selected, so that selection can
		// trigger the first search with the saved radius.
		this.poiDistanceSpinner.setOnItemSelectedListener(this.spinnerWatcher);
		this.poiDistanceSpinner.setSelection(distancePosition);
	}

	private void analyzeInputValues() {
		Intent intent = getIntent();
		// All three extras are required; if any is missing, position, layer id and category keep
		// null, 0 and null, and the title is set to null.
		if (intent.hasExtra(POSITION_BUNDLE) && intent.hasExtra(LAYER_ID_BUNDLE) && intent.hasExtra(CATEGORY_BUNDLE)) {
			this.positionForSearch = intent.getParcelableExtra(POSITION_BUNDLE);
			this.layerId = intent.getIntExtra(LAYER_ID_BUNDLE, 0);
			this.category = intent.getStringExtra(CATEGORY_BUNDLE);
		}
		this.filter = "";
	}
	
	private void initializePOIResults() {

		this.poiResultsListView = (ListView) findViewById(R.id.poiResults);

		// Empties the shared search results, so the list starts empty.
		this.poiSearchModel.deleteSearchResult();

		// initiate empty adapter
		this.poiResultsAdapter = new POISearchResultAdapter(this, R.layout.poi_result_row, this.poiSearchModel);
		this.poiResultsListView.setAdapter(this.poiResultsAdapter);
		this.poiResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				
				// search the selected entry within its distance and return when done
				POISearchResult poiSearchResult = POIResultsSearchActivity.this.poiResultsAdapter.getItem(position);
				String query = poiSearchResult.getName();
				int range = poiSearchResult.getDistance();
				// Searches the selected name with a radius one larger than its distance, so the
				// entry itself lies inside the range; for example, a distance of 350 gives 351.
				// When this search finishes, poiResultLoadObserver closes the activity.
				POIResultsSearchActivity.this.poiSearchModel.search(query, POIResultsSearchActivity.this.layerId, POIResultsSearchActivity.this.positionForSearch, range+1, POIResultsSearchActivity.this.poiResultLoadObserver);
			}
		});
	}
	
	protected SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// Clears the adapter at once, so stale entries disappear while a new search for the
			// typed text within the current radius runs.
			POIResultsSearchActivity.this.poiResultsAdapter.clear();
			String query = POIResultsSearchActivity.this.poiResultFilterEditText.getText().toString();
			POIResultsSearchActivity.this.poiSearchModel.search(query, POIResultsSearchActivity.this.layerId, POIResultsSearchActivity.this.positionForSearch, POIResultsSearchActivity.this.radius, POIResultsSearchActivity.this.poiResultsReloadObserver);
		}
	};

	protected AdapterView.OnItemSelectedListener spinnerWatcher = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// strip the "km" unit from the selected entry to get the radius
			SpinnerAdapter sa = POIResultsSearchActivity.this.poiDistanceSpinner.getAdapter();
			POIResultsSearchActivity.this.actualDistance = (String) sa.getItem(position);
			String loc = POIResultsSearchActivity.this.actualDistance.replace("km", "");
			// Each entry must be a whole number, optionally followed by "km"; for example, "5km"
			// becomes "5" and then a radius of 5000. Any other text makes Integer.valueOf throw.
			POIResultsSearchActivity.this.radius = Integer.valueOf(loc).intValue() * 1000;
			//and do the search
			String query = POIResultsSearchActivity.this.poiResultFilterEditText.getText().toString();
			
			//save latest distance selector position 
			Editor edit = POIResultsSearchActivity.this.preferences.edit();
			edit.putInt("latest_poi_distance_level", position);
			// Stores the index, not the radius, so the restore relies on the entries in
			// poiDistances keeping their order.
			edit.commit();

			POIResultsSearchActivity.this.poiSearchModel.search(query, POIResultsSearchActivity.this.layerId, POIResultsSearchActivity.this.positionForSearch, POIResultsSearchActivity.this.radius, POIResultsSearchActivity.this.poiResultsReloadObserver);
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	protected ProcessObserver poiResultsReloadObserver = new ProcessObserver() {
		@Override
		public void onFinished(ErrorCode errorCode, int jobId) {
			// Reload searches only refresh the adapter; the error code is not checked.
			POIResultsSearchActivity.this.poiResultsAdapter.notifyDataSetChanged();
		}
	};
	
	protected ProcessObserver poiResultLoadObserver = new ProcessObserver() {
		@Override
		public void onFinished(ErrorCode errorCode, int jobId) {
			// Ends with RESULT_OK whatever the error code, and POICategorySearchActivity then
			// passes that result on.
			setResult(RESULT_OK);
			finish();
		}
	};
	
	private void makeButtonBarReactableOnKeyboard() {
		
		// using MeasurerRelativeLayout
		MeasurerRelativeLayout relativeLayout = (MeasurerRelativeLayout)findViewById(R.id.mainLayout);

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

	@Override
	public void onBackPressed(){
		super.onBackPressed();	
	}

	@Override
	protected void initActionBar(){
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarDefaultApplicationIcon();
	}
	public void onButtonBar_cancelClick(View v) {
		onBackPressed();
	}
}

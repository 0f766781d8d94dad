/*
 * Shows one Station on a map with a pin, lets moving the pin rewrite the station's position and
 * name, and then returns or uses the station through a button chosen by the mode.
 * onAfterKernelCheck reads the intent, picks the visible button and title, and sets up the
 * MapView. The view then calls onInitialize to center itself and onFirstTimeDrawn to place the
 * pin. Position, scale and orientation are shared between these callbacks and the saved instance
 * state. Every button handler first checks BaseActivity.isActivityEnabled, and onBackPressed
 * disables the activity so that later clicks are ignored.
 */
package com.garteren.navigation.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.dialog.NewFavoriteDialog;
import com.garteren.navigation.domain.AddressItem;
import com.garteren.navigation.sdk.Address;
import com.garteren.navigation.sdk.GeoCodeResult;
import com.garteren.navigation.sdk.NavigationException;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.sdk.OnInitializeListener;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.sdk.SDKErrorCode;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.MapService;
import com.garteren.navigation.segin.MapView;
import com.garteren.navigation.segin.OnPinPosChangedListener;
import com.garteren.navigation.segin.StartNavigationHelper;
import com.garteren.navigation.segin.Station;
import com.garteren.navigation.segin.exception.NoMapException;

/**
 * This activity shows a passed Station object in a map.
 * Depending on the chosen AddressSearchMode this activity is able to navigate to the
 * chosen destination, define a favorite, office or home, or add or edit a route station.
 * Navigation is started with an arrival board search.
 */
public class LocationOnMapActivity extends BaseActivity implements OnInitializeListener, OnPinPosChangedListener {
	/**
	 * Key for the Station both in the incoming intent and in the result; setStationResult returns
	 * the station, possibly edited, under this same key.
	 */
	public static final String BUNDLE_STATION = "Station";
	/**
	 * Whether the map view should enable its tab listener.
	 */
	public final static String BUNDLE_ENABLE_TAB_LISTENER = "EnableTabListener";
	/**
	 * Boolean extra; when true, the station's formatted address is shown above the map and redrawn
	 * after each pin move.
	 */
	public final static String BUNDLE_SHOW_STATION_INFO = "ShowStationInfo";
	
	/**
	 * Decides the visible button and title in reStyleActivity; it is normalDestinationMode when
	 * the intent has no "ADDRESS_SEARCH_MODE" extra.
	 */
	private AddressSearchMode mode;
	private ActionBar actionBar;
	// query parameters
	private boolean enableTabListener = false;
	/**
	 * Set when the intent carries a "RequestCode" extra; in that case the navigate button returns
	 * the station instead of starting navigation.
	 */
	private boolean startedWithStartActivityForResult = false;
	private boolean showStationInfo;
	
	private Station station;
	private Position position;
	private int scale;
	private int orientation;
	/**
	 * Id of the pin image on the map; -1 means no image has been added yet, and onFirstTimeDrawn
	 * uses this to choose between adding and moving it.
	 */
	private int pinId = -1;
	
	// services
	private MapService mapService;
	private MapView mapView;

	public LocationOnMapActivity() {
		super(true);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);

		mapService = Kernel.getInstance().getMapService();
		setContentView(R.layout.show_in_map);		
		// Order matters: the action bar must exist before reStyleActivity sets a title, and mode,
		// showStationInfo and station must be read before reStyleActivity and initializeMapView
		// use them.
		initActionBar();
		resolveIntentData();
		getDataFromIntent();
		reStyleActivity();
		initializeMapView();
	}

	private void getDataFromIntent() {
		Intent intent = getIntent();
		if (intent.hasExtra(BUNDLE_STATION)) {
			station = intent.getParcelableExtra(BUNDLE_STATION);
		}
		if (intent.hasExtra("RequestCode")) {
			startedWithStartActivityForResult = true;
		}
	}

	private void initializeMapView() {
		mapView = (MapView) findViewById(R.id.location_on_map_mapview);
		mapView.setOnInitializeListener(this);
		mapView.setAutoMoveMap(false);
		mapView.enableTabListener(enableTabListener);
		mapView.setPinPosChangedListener(this);
		mapView.update();
		
		// station is set only from the Station extra, so that extra must be present. A scale of
		// 100 and an orientation of 0 are the starting view unless a saved state replaces them.
		position = station.getPosition();
		
		scale = 100;
		orientation = 0;
	}

	private void resolveIntentData() {
		Intent intent = getIntent();
		if (intent.hasExtra("ADDRESS_SEARCH_MODE")) {
			mode = intent.getParcelableExtra("ADDRESS_SEARCH_MODE");
		} else {
			mode = AddressSearchMode.normalDestinationMode;
		}
		enableTabListener = intent.getBooleanExtra(BUNDLE_ENABLE_TAB_LISTENER, false);
		showStationInfo = intent.getBooleanExtra(BUNDLE_SHOW_STATION_INFO, false);
	}

	/** Modifies activity depending on which DefineXXXDestination mode is in use. */
	private void reStyleActivity() {
		final View buttonNavigateto = findViewById(R.id.buttonShowInMapNavigate);
		final View buttonFavorite = findViewById(R.id.buttonShowInMapFavorite);
		final View buttonOffice = findViewById(R.id.buttonShowInMapOffice);
		final View buttonHome = findViewById(R.id.buttonShowInMapHome);
		final View buttonRouteAddStation = findViewById(R.id.buttonShowInMapRouteAddStation);
		final View buttonRouteEditStation = findViewById(R.id.buttonShowInMapRouteEditStation);
		
		// All six buttons are hidden first, so that the switch below makes exactly one of them
		// visible.
		buttonNavigateto.setVisibility(View.GONE);
		buttonFavorite.setVisibility(View.GONE);
		buttonOffice.setVisibility(View.GONE);
		buttonHome.setVisibility(View.GONE);
		buttonRouteAddStation.setVisibility(View.GONE);
		buttonRouteEditStation.setVisibility(View.GONE);
		restyleStationInfo();

		switch (mode) {
		case defineFavoriteDestination:
			buttonFavorite.setVisibility(View.VISIBLE);
			actionBar.setTitle(R.string.dlg_address_summary_title_favorite);
			break;
		case defineHomeDestination:
			buttonHome.setVisibility(View.VISIBLE);
			actionBar.setTitle(R.string.dlg_address_summary_title_home);
			break;
		case defineOfficeDestination:
			buttonOffice.setVisibility(View.VISIBLE);
			actionBar.setTitle(R.string.dlg_address_summary_title_office);
			break;
		case routeAddDestination:
			buttonRouteAddStation.setVisibility(View.VISIBLE);
			actionBar.setTitle(R.string.dlg_address_summary_title_route_add_station);
			break;
		case routeEditDestination:
			buttonRouteEditStation.setVisibility(View.VISIBLE);
			actionBar.setTitle(R.string.dlg_address_summary_title_route_edit_station);
			break;
		// Any mode not listed above, including normalDestinationMode, shows the navigate button.
		default:
			buttonNavigateto.setVisibility(View.VISIBLE);
			actionBar.setTitle(R.string.dlg_address_summary_title_navigation);
			break;
		}
	}

	private void restyleStationInfo() {
		final TextView stationInfoTextView = (TextView)findViewById(R.id.stationInfoText);
		final View stationInfoMain = findViewById(R.id.stationInfoMain);
		
		if (showStationInfo) {
			stationInfoMain.setVisibility(View.VISIBLE);
			AddressItem item = new AddressItem(station);
			stationInfoTextView.setText(item.getFormattedAddress());
		} else {
			stationInfoMain.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		// Rendering stops before the superclass pause, and the view is finished afterwards;
		// onResume reverses this by enabling rendering and resuming the view.
		this.mapView.setDoNotRender(true);
		super.onPause();
		this.mapView.finish();
	}

	@Override
	protected void onResume() {
		this.mapView.setDoNotRender(false);
		this.mapView.resume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (this.mapView != null){
			// Clears the pin id in the tap listener before the image is deleted below, so the
			// listener no longer refers to that image.
			this.mapView.getTapGestureListener().setPinId(-1);
			this.mapView.removeOnInitializeListener();
		}
		NavigationSDK.deleteImage(pinId);
		pinId = -1;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores what onSaveInstanceState stored, so the pin position chosen by the user, the
		// scale and the orientation survive recreation; "Station" matches BUNDLE_STATION.
		station = savedInstanceState.getParcelable("Station");
		position = savedInstanceState.getParcelable("Position");
		scale = savedInstanceState.getInt("Scale");
		orientation = savedInstanceState.getInt("Orientation");	
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("Station", station);
		outState.putParcelable("Position", position);
		outState.putInt("Scale", scale);
		outState.putInt("Orientation", orientation);	
	}
	
	@Override
	public void onInitialize() {
		try {
			// If no map covers the position, the NoMapException is ignored and the view is still
			// centered, scaled and rotated below.
			mapService.changeMapByPosition(position);
		} catch (NoMapException e) { }
			
		mapView.setCenter(position);
		mapView.setScale(scale);
		mapView.setOrientation(orientation);
	}
	
	@Override
	public void onFirstTimeDrawn() {
		// On the first draw the pin image is added at position and its id is given to the tap
		// listener, so pin gestures refer to it; later calls only move the existing image.
		if (pinId == -1) {
			pinId = NavigationSDK.addImage("pin.png", position);
			mapView.getTapGestureListener().setPinId(pinId);
		} else {
			NavigationSDK.positionImage(pinId, position);
		}
		mapView.update();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Marks the activity disabled, so the button handlers, which all check isActivityEnabled,
		// ignore clicks while it closes.
		BaseActivity.enableDisableActivity(this, false);
	}
	
	@Override
	protected void initActionBar(){
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		setActionBarDefaultApplicationIcon();
	}

	public MapView getMapView(){
		return this.mapView;
	}
	
	/**
	 * Hands back the current station with RESULT_OK, including any position and name set by
	 * onPinPosChanged; each caller finishes the activity right after.
	 */
	void setStationResult() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(BUNDLE_STATION, station);
		final Intent returnIntent = new Intent();
		returnIntent.putExtras(bundle);
		setResult(Activity.RESULT_OK, returnIntent);
	}

	// =========================================
	// OnClick - events from static actionBar layout

	public void onButtonBar_startNavigationClick(View v) {
		if (BaseActivity.isActivityEnabled(this)) {
			// When the activity was started for a result, the station goes back to the caller;
			// otherwise navigation starts directly with an arrival board search under the given
			// request code.
			if (startedWithStartActivityForResult) {
				setStationResult();
				finish();
			} else {
				StartNavigationHelper.startNavigationWithArrivalBoardSearch(station, this, 345214323);
			}
		}
	}
	
	public void onButtonBar_editStationClick(View v) {
		if (BaseActivity.isActivityEnabled(this)) {
			setStationResult();
			finish();
		}
	}
	
	public void onButtonBar_addStationClick(View v) {
		if (BaseActivity.isActivityEnabled(this)) {
			setStationResult();
			finish();
		}
	}

	public void onButtonBar_favoriteClick(View v) {
		if (BaseActivity.isActivityEnabled(this)) {
			// Unlike the other mode buttons, this one does not finish the activity; it opens
			// NewFavoriteDialog with the mode and the station.
			new NewFavoriteDialog(this, mode, station).show();
		}
	}

	public void onButtonBar_officeClick(View v) {
		if (BaseActivity.isActivityEnabled(this)) {
			setStationResult();
			finish();
		}
	}
	
	public void onButtonBar_routeClick(View v) {
		if (BaseActivity.isActivityEnabled(this)) {
			setStationResult();
			finish();
		}
	}

	public void onButtonBar_homeClick(View v) {
		if (BaseActivity.isActivityEnabled(this)) {
			setStationResult();
			finish();
		}
	}
	
	public void onButtonBar_cancelClick(View v) {
		if (BaseActivity.isActivityEnabled(this)) {
			// Cancel returns RESULT_CANCELED without a station.
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	// ===================================
	// map view listener
	
	@Override
	public void onMapTapped() {
		// Nothing to do
	}


	@Override
	public void onPinPosChanged(Position pos) {
		// set new position
		this.station.setPosition(pos);
		this.position = pos;
		// try to get address information of new pos
		String address;
		// A failed lookup, whether a NavigationException or a NullPointerException, leaves the
		// name empty instead of stopping the update.
		try {
			address = this.determineAddress(pos);
		} catch (NullPointerException e) {
			e.printStackTrace();
			address = "";
		} catch (NavigationException e) {
			e.printStackTrace();
			address = "";
		}

		// update activity
		station.setName(address);
		restyleStationInfo();
	}
	
	/**
	 * Builds a text by reverse geocoding: "address:", then "country postcode town" when a town
	 * exists, then "#" and the street when one exists. For example, cc DE, postcode 12345, town
	 * Sampletown and street Main St give "address:DE 12345 Sampletown#Main St"; with no town the
	 * result is "address:#Main St". If geocoding returns an error code, the result is the x and y
	 * coordinates joined by a comma.
	 */
	private String determineAddress(Position position) throws  NavigationException{
		final String EQUIPMENT_DELIMITER = "#";
		String result = new String();		
		String address = "address:";
		GeoCodeResult geoCodeResult = NavigationSDK.inverseGeoCode(position);
		
		if (geoCodeResult.getError() == SDKErrorCode.Ok) {

			Address addressTemp = geoCodeResult.getAddress();
			String street = addressTemp.getStreet();
			String postCode = addressTemp.getPostcode();
			String town = addressTemp.getTown();
			String countryCode = addressTemp.getCc();
			
			if ((town != null) && (!town.isEmpty())) {
				address +=  countryCode + " " + postCode + " " + town;
			}
			
			if ((street != null) && (!street.isEmpty())) {
				address += EQUIPMENT_DELIMITER + street;
			}
			result = address;
		} else { // Address could not be geocoded, fall back to the coordinates
			result = position.getX() + "," + position.getY();
		}
		return result;
	}

}

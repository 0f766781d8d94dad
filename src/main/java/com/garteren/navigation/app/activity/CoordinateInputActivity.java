/*
 * Lets the user type a latitude and longitude, prefilled from the last valid GPS fix, and turns
 * them into a Station when the position lies inside a loaded map. The mode from the launching
 * intent decides what the button bar does: start navigation to that station, or return the station
 * to the caller. The map button first shows the station on the map screen and then acts on the
 * station that screen returns. generateStationFromEditFields is the shared validation behind all
 * three buttons, and typed text survives configuration changes through latEditText and lonEditText
 * because the layout is inflated anew.
 */
package com.garteren.navigation.app.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.view.MeasurerRelativeLayout;
import com.garteren.navigation.app.view.OnKeyboardListener;
import com.garteren.navigation.sdk.GeoPosition;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.StartNavigationHelper;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigation.segin.Station;

public class CoordinateInputActivity extends BaseActivity 
{
	/**
	 * Request code that onActivityResult matches to recognise the result coming back from the map
	 * screen.
	 */
	private static final int REQUEST_LOCATION_ON_MAP = 42;
	public static final int SAVE_MAP_ID = 345222223;
	
	/**
	 * Holds the field text only between saveEditFieldValues and restoreEditFieldValues during a
	 * configuration change.
	 */
	public String latEditText = "";
	public String lonEditText = "";
	
	EditText textLatitude;
	EditText textLongitude;
	
	private ActionBar actionBar;

	private static final String STATION_BUNDLE = "Station";
	
	/**
	 * Set by resolveAddressSearchMode on each GUI build; restyleActivity and
	 * handleActivityResultLocationOnMap switch on it, so it must be set before either runs.
	 */
	private AddressSearchMode mode;

	public CoordinateInputActivity()
	{
		super(true);
	}

	@Override
	protected void initActionBar() 
	{
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarDefaultApplicationIcon();
		actionBar.setTitle(R.string.dlg_coord_input_title);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) 
	{
		super.onAfterKernelCheck(savedInstanceState);

		// True so the fields are prefilled from GPS only on the first build, not after a rotation.
		initializeGUI(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The fields must be read before the content view is replaced, otherwise the typed text
		// would be lost.
		saveEditFieldValues();
		
		super.onConfigurationChanged(newConfig);
		
		// False skips the GPS prefill, so the text saved just before can be written back instead.
		initializeGUI(false);
		
		restoreEditFieldValues();
	}
	
	private void initializeGUI(boolean loadCoordinates)
	{
		initActionBar();// must be set up every time after screen rotate
		
		// setContentView replaces every view, so the keyboard listener and the field references
		// must be set up again after it.
		setContentView(R.layout.coord_input);		
		
		makeButtonBarReactableOnKeyboard();
		
		if (loadCoordinates)
		{
			textLatitude = (EditText) findViewById(R.id.editTextCoordInputLatitude);
			textLongitude = (EditText) findViewById(R.id.editTextCoordInputLongitude);
			// Double.toString turns a latitude of 48.5 into "48.5", which
			// generateStationFromEditFields later parses back.
			GeoPosition gpsPosition = Kernel.getInstance().getGPSService().getLastValidGPSPos().getGPSPosition();
	
			double latitudeDouble = gpsPosition.getLatitudeDouble();
			double longitudeDouble = gpsPosition.getLongitudeDouble();
			
	    	textLatitude.setText(Double.toString(latitudeDouble));
	    	textLongitude.setText(Double.toString(longitudeDouble));   
		}
    	
		// The mode must be resolved before restyleActivity switches on it.
		resolveAddressSearchMode();
		restyleActivity();	
	}
	
	private void saveEditFieldValues()
	{
		textLatitude = (EditText) findViewById(R.id.editTextCoordInputLatitude);
		textLongitude = (EditText) findViewById(R.id.editTextCoordInputLongitude);
		
		if (textLatitude == null || textLongitude == null)
			return;
		
		latEditText = textLatitude.getText().toString();
		lonEditText = textLongitude.getText().toString();
	}
	
	private void restoreEditFieldValues()
	{
		textLatitude = (EditText) findViewById(R.id.editTextCoordInputLatitude);
		textLongitude = (EditText) findViewById(R.id.editTextCoordInputLongitude);
		
		if (textLatitude == null || textLongitude == null)
			return;
		
		textLatitude.setText(latEditText);
		textLongitude.setText(lonEditText);
	}
	
	private void restyleActivity()
	{
		LinearLayout navigationLayout = (LinearLayout) findViewById(R.id.ButtonBarNavigation);
		LinearLayout addStationLayout = (LinearLayout) findViewById(R.id.ButtonBarAddStation);
		
		// Both bars are hidden first and then exactly one is shown: routeAddDestination shows the
		// add-station bar, every other mode the navigation bar.
		navigationLayout.setVisibility(View.GONE);
		addStationLayout.setVisibility(View.GONE);
		
		switch (mode)
		{
		case routeAddDestination:
			addStationLayout.setVisibility(View.VISIBLE);
			actionBar.setTitle(R.string.dlg_coord_input_title);
			break;
		default:
			navigationLayout.setVisibility(View.VISIBLE);
			actionBar.setTitle(R.string.dlg_coord_input_title);
			break;
		}
	}
	
	private void resolveAddressSearchMode()
	{	
    	// Without this extra the activity falls back to normalDestinationMode.
    	if (getIntent().hasExtra("ADDRESS_SEARCH_MODE"))
    		mode = getIntent().getParcelableExtra("ADDRESS_SEARCH_MODE");
    	else
    		mode = AddressSearchMode.normalDestinationMode;
	}
	
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	public void onButtonBar_mapClick(View view)
	{
		if (BaseActivity.isActivityEnabled(this))
			showPositionOnMapView();
	}
	
	public void onButtonBar_readyClick(View view)
	{
		if (BaseActivity.isActivityEnabled(this))
			startNavigation();
	}

	public void onButtonBar_routeClick(View view)
	{
		if (BaseActivity.isActivityEnabled(this))
		{
			Station st = new Station();
			// On success the station goes back to the caller under STATION_BUNDLE with RESULT_OK
			// and the activity closes; otherwise a warning dialog explains the error.
			StationGenerateError error = generateStationFromEditFields(st);
			
			if (error == StationGenerateError.NONE)
			{
				// zurückliefern des korrekt erzeugten Stationsobjekts

				Bundle data = new Bundle();
				data.putParcelable(STATION_BUNDLE, st);

				Intent resultData = new Intent();
				resultData.putExtras(data);

				setResult(RESULT_OK, resultData);
				finish();
			}
			else
			{
				String msg = generateErrorMessage(error);
				
				Application.showAlertDialog(this, this.getString(R.string.popup_activity_warning), msg, false);
			}
		}
	}
	
	private String generateErrorMessage(StationGenerateError error)
	{
		String msg;
		// NOMAP gets its own text; every other error, including UNKNOWN from a parse failure, is
		// reported as an invalid format.
		if (error == StationGenerateError.NOMAP)
			msg = getString(R.string.dlg_coord_input_no_map);
		else
			msg = getString(R.string.dlg_coord_input_invalid_format);
		
		return msg;
	}
	
	private void showPositionOnMapView() 
	{
		Station st = new Station();
		
		StationGenerateError error = generateStationFromEditFields(st);	
		if (error == StationGenerateError.NONE)
		{
			// ins Mapview zu wechseln und dort sich das Stationsobjekt zurückgeben lassen und dann damit das Ziel starten
			Bundle data = new Bundle();
			data.putParcelable("ADDRESS_SEARCH_MODE", mode);
			data.putParcelable(STATION_BUNDLE, st);
			data.putBoolean("EnableTabListener", true);	
			data.putBoolean("ShowStationInfo", true);
			// The result arrives in onActivityResult under REQUEST_LOCATION_ON_MAP.
			Kernel.getInstance().RequestActionForResult(StateID.StateLocationOnMap, REQUEST_LOCATION_ON_MAP, this, data);
		}
		else
		{
			String msg = generateErrorMessage(error);
			
			Application.showAlertDialog(this, this.getString(R.string.popup_activity_warning), msg, false);
		}
	}

	/**
	 * Erzeugt aus den Eingabefeldern in st ein Stationsobjekt (bei Erfolg wird NONE zurückgeliefert).
	 * @param st, das Stationsobjekt, welches gesetzt werden soll 
	 * @return der aufgetretene Fehler, NONE falls keiner auftrat
	 */
	private StationGenerateError generateStationFromEditFields(Station st)
	{
		// Starts as UNKNOWN so a NumberFormatException, which skips both later assignments,
		// returns UNKNOWN. For example, latitude "48.1" with longitude "abc" throws while parsing
		// the longitude.
		StationGenerateError error = StationGenerateError.UNKNOWN;
		
		String latitude = textLatitude.getText().toString();    	
    	String longitude = textLongitude.getText().toString();
		try
		{		
			double latitude_double = Double.parseDouble(latitude);
			// fromGeoDez takes the longitude first, then the latitude.
			Position navPos = Position.fromGeoDez(Double.parseDouble(longitude), latitude_double);
			
			if (Kernel.getInstance().getMapService().isPositionInAnyMap(navPos) == true)
			{
				// The name is the raw field text joined by a comma, e.g. "48.1,11.5", not the
				// parsed numbers.
				st.setName(latitude + "," + longitude);
				st.setPosition(navPos); // ist schon nav., da gerade konvertiert
				error = StationGenerateError.NONE;
			}
			else
				error = StationGenerateError.NOMAP;
		}
		catch(NumberFormatException nfe)
		{
		}
		
		return error;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes and cancelled results reach only the superclass.
		if (requestCode == REQUEST_LOCATION_ON_MAP && resultCode == RESULT_OK)
		{
			handleActivityResultLocationOnMap(data);
		}	
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void handleActivityResultLocationOnMap(Intent data)
	{
		// In routeAddDestination the map screen's extras are forwarded unchanged as this
		// activity's result; in normalDestinationMode navigation starts with the returned station.
		// Without a STATION_BUNDLE extra nothing happens and the activity stays open.
		switch (mode)
		{
			case routeAddDestination:
				if (data.hasExtra(STATION_BUNDLE))
				{
					// 			dann Station weiterreichen
					Intent resultData = new Intent();
					resultData.putExtras(data.getExtras());
				
					setResult(RESULT_OK, resultData);
					finish();
				}		
				break;
			case normalDestinationMode:
				if (data.hasExtra(STATION_BUNDLE))
				{
					Station st = data.getParcelableExtra(STATION_BUNDLE);
	
					// Same start call as startNavigation, but with the station chosen on the map.
					StartNavigationHelper.startNavigationWithArrivalBoardSearch(st, this, 345214323);
				}
				break;
			default:
				break;
		}
	}

	protected void startNavigation()
	{
		Station st = new Station();
		
		StationGenerateError error = generateStationFromEditFields(st);		
		if (error == StationGenerateError.NONE)
		{
			StartNavigationHelper.startNavigationWithArrivalBoardSearch(st, this, 345214323);
		}
		else
		{
			String msg = generateErrorMessage(error);
			
			Application.showAlertDialog(this, this.getString(R.string.popup_activity_warning), msg, false);
		}
	}
	
	private void makeButtonBarReactableOnKeyboard()
	{
		((MeasurerRelativeLayout)findViewById(R.id.mainLayout)).setOnKeyboardListener(new OnKeyboardListener()
		{
			@Override
			public void keyboardOpened(boolean opened)
			{
				LinearLayout buttonBar = (LinearLayout)findViewById(R.id.main_button_bar);
				// The button bar is hidden while the soft keyboard is open and shown again once it
				// closes.
				if (opened)
					buttonBar.setVisibility(View.GONE);
				else
					buttonBar.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Outcome of generateStationFromEditFields; only NONE means the Station was filled.
	 */
	enum StationGenerateError
	{
		NONE,
		NOMAP,
		INVALIDINPUT,
		UNKNOWN
	};
}

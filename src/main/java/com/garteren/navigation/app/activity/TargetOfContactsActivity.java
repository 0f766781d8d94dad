package com.garteren.navigation.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.dialog.NewFavoriteDialog;
import com.garteren.navigation.app.util.AlertDialogFactory;
import com.garteren.navigation.app.view.SearchSummaryTextView;
import com.garteren.navigation.sdk.NavigationException;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.sdk.SearchKind;
import com.garteren.navigation.sdk.SearchResult;
import com.garteren.navigation.segin.ErrorCode;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.LocaleStringType;
import com.garteren.navigation.segin.ProcessObserver;
import com.garteren.navigation.segin.SeginLocale;
import com.garteren.navigation.segin.StartNavigationHelper;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigation.segin.Station;
import com.garteren.navigation.segin.models.AddressModelFactory;
import com.garteren.navigation.segin.models.SearchModel;
import com.garteren.navigation.segin.models.SearchModelType;
import com.garteren.navigation.segin.models.SearchResultHistory;

/**
 * Activity for selecting a destination from the android contacts.
 */
public class TargetOfContactsActivity extends BaseActivity {

	// =============================================================================
	// Attributes

	private static final int PICK_CONTACT = 142;		
	private static final int REQUEST_LOCATION_ON_MAP = 143;

	private static final String STATION_BUNDLE = "Station";
	/**
	 * Survives activity recreation because it is static; onPause sets it to true when the activity
	 * is paused without finishing, so a recreated instance skips reopening the contact picker.
	 */
	private static boolean orientationChangeHappened = false;

	private AddressSearchMode mode = AddressSearchMode.normalDestinationMode;

	private ActionBar actionBar;
	private SearchSummaryTextView townTextView;
	private SearchSummaryTextView streetTextView;
	private SearchSummaryTextView houseNrTextView;
	private SearchSummaryTextView countryTextView;

	private Button buttonFavorite;
	private Button buttonMap;
	private Button buttonStartNavigation;

	private AddressModelFactory addressModelFactory;
	private SearchModel model;

	private String town;
	private String postalCode;
	private String street;
	private int countryCode;

	// =============================================================================
	// Constructor

	public TargetOfContactsActivity() {
		super(true);
	}

	// =============================================================================
	// Activity base methods

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);

		setContentView(R.layout.target_of_contacts);
		this.initActionBar();

		initializeDialogElements();

		// retrieve model factory
		addressModelFactory = Kernel.getInstance().getAddressModelFactory();

		// Only a fresh start opens the contact picker. A recreated instance gets its field values
		// back through onRestoreInstanceState.
		if (!orientationChangeHappened) {
			// call contacts app and wait for result
			Intent contactChooser = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(contactChooser, PICK_CONTACT);
		}
	}	

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("Town", townTextView.getText().toString());
		outState.putString("Country", countryTextView.getText().toString());
		outState.putString("Street", streetTextView.getText().toString());
		outState.putString("HouseNr", houseNrTextView.getText().toString());
		outState.putBoolean("PositionFound", buttonStartNavigation.isEnabled());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		townTextView.setText(savedInstanceState.getString("Town"));
		streetTextView.setText(savedInstanceState.getString("Street"));
		houseNrTextView.setText(savedInstanceState.getString("HouseNr"));
		countryTextView.setText(savedInstanceState.getString("Country"));
		// Buttons are enabled on restore only if the earlier search had already found a
		// position.
		enableButtons(savedInstanceState.getBoolean("PositionFound", false));
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// detect that a onpause happened because of an orientation change
		if (isFinishing()) {
			// Any pause that is not a finish counts as an orientation change, including the pause
			// caused by starting the contacts app.
			orientationChangeHappened = false;
		} else {
			orientationChangeHappened = true;
		}
	}

	// =============================================================================
	// private methods

	/**
	 * Initializes the elements of the dialog.
	 */
	private void initializeDialogElements() {   
		countryTextView = (SearchSummaryTextView)findViewById(R.id.countryInputTextView);
		townTextView = (SearchSummaryTextView)findViewById(R.id.townInputTextView);    
		streetTextView = (SearchSummaryTextView)findViewById(R.id.streetInputTextView);
		houseNrTextView = (SearchSummaryTextView)findViewById(R.id.houseNrInputTextView);
		buttonFavorite = (Button) findViewById(R.id.buttonFavorite);
		buttonMap = (Button) findViewById(R.id.buttonMap);
		buttonStartNavigation = (Button) findViewById(R.id.buttonStartNavigation);

		enableButtons(false);
	}

	/**
	 * Initializes the action bar.
	 */
	@Override
	protected void initActionBar(){
		actionBar = this.getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);

		setActionBarDefaultApplicationIcon();

		actionBar.setTitle(R.string.dlg_showInMap_title);

	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case PICK_CONTACT:
			// A cancelled pick leaves the form empty, with the buttons still disabled.
			if (resultCode == Activity.RESULT_OK) {
				getContactInfo(data);
				// Address text is only shown and searched when the contact has a street and a town
				// or a postal code.
				if (analyzeResult()) {
					// set position of target in dialog
					extractAddressInformation();					
					// set country
					setActualCountry();
					// Must run after setActualCountry, because the seed history entry takes
					// countryCode from it.
					startSearch();
				} else {
					informUserNoPositionFound();
				}
			}
			break;

		case REQUEST_LOCATION_ON_MAP:
			if (resultCode == Activity.RESULT_OK) {
				if (data.hasExtra(STATION_BUNDLE)) {
					StartNavigationHelper.startNavigation((Station)(data.getParcelableExtra(STATION_BUNDLE)), this, 345214323);
				}
			}
			break;
		}
	}

	/**
	 * Starts search for the result from contacts app.
	 */
	private void startSearch() {
		// The first history entry only carries the country code. Its kind is ERROR, so it marks a
		// seed and not a real match. generateStationOfActualSelection therefore starts reading
		// names at index 1.
		SearchResult oldEntry = new SearchResult();
		oldEntry.setCC(countryCode);
		oldEntry.setKind(SearchKind.ERROR);
		// The factory is reset first so history from an earlier search does not leak into this
		// chain.
		addressModelFactory.reset();
		addressModelFactory.setCurrentSearch(addressModelFactory.getSearchModelOfType(SearchModelType.TOWN));
		// filling history
		addressModelFactory.getSearchHistory().add(oldEntry);		
		model = addressModelFactory.getCurrentSearchModel();

		// Calling the search in town if no postal code is available.
		// Otherwise search with postal code
		if (postalCode != null && postalCode.length() > 0) {
			model.search(postalCode, addressModelFactory.getSearchHistory(), townSearchObserver);
		}
		else {
			model.search(town, addressModelFactory.getSearchHistory(), townSearchObserver);
		}
	}

	/**
	 * Is called if a valid position is found.
	 */
	private void positionFound() {
		enableButtons(true);

	}

	/**
	 * Enables or disables the button bar.
	 */
	private void enableButtons(boolean enable) {
		buttonFavorite.setEnabled(enable);
		buttonMap.setEnabled(enable);
		buttonStartNavigation.setEnabled(enable);
	}

	/**
	 * Informs the user about a failed position search.
	 */
	private void informUserNoPositionFound() {
		// Nothing was found by search engine
		String mainMessage = getResources().getString(R.string.dlg_no_address_found);
		AlertDialog.Builder alertDialogBuilder = AlertDialogFactory.createAlertDialogBuilder(this,
				getResources().getString(R.string.popup_activity_error),
				mainMessage);
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialogBuilder.setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Go back
				TargetOfContactsActivity.this.onBackPressed();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Searches the acutal country geocode and sets the country in the dialog.
	 */
	private void setActualCountry() {
		// get gps position
		Position pos = Kernel.getInstance().getGPSService().getLastValidGPSPos().getGPSPositionMerc();
		try {	        
			// get current country ISO code
			String countryName = NavigationSDK.inverseGeoCode(pos).getAddress().getCc();
			SeginLocale seginLocale = new SeginLocale(countryName, LocaleStringType.PTV);
			countryCode = seginLocale.getPTVNumerical();
			countryTextView.setText(seginLocale.getNative());		        	
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (NavigationException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Fills the variables of the class with the informations from the selected
	 * contact.
	 * 
	 * @param data
	 *            is the intent from the contacts app.
	 */
	protected void getContactInfo(Intent data) {
		Uri contactData = data.getData();
		// The outer loop runs once per contact row. The inner loop overwrites the fields on each
		// postal row, so when there are several addresses the last one wins. Fields are never
		// cleared, so a value the new contact lacks keeps the old value.
		Cursor c = managedQuery(contactData, null, null, null, null);
		while (c.moveToNext()) {
			String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

			// find address of contact
			Cursor cursorAddress = getContentResolver().query(
					ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?",
					new String[] {id},
					null);

			while (cursorAddress.moveToNext()) {
				street = cursorAddress.getString(cursorAddress
						.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
				town = cursorAddress.getString(cursorAddress
						.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
				postalCode = cursorAddress.getString(cursorAddress
						.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
			}
		}
	}

	/**
	 * Check if minimum information is available. (town or postalcode and
	 * street)
	 * 
	 * @return true if information is available otherwise false.
	 */
	private boolean analyzeResult() {
		boolean result = true;
		// Requires a street in every case. An empty but non-null string still passes.
		if (town == null && postalCode == null) {
			result = false;
		}
		else if (street == null) {
			result = false;
		}

		return result;
	}

	/**
	 * Sets the text views with the informations from the selected contact.
	 */
	private void extractAddressInformation() {

		// adress form postal is available

		if (town != null) {
			townTextView.setText(town);
		}
		// These three checks run in order and each one overwrites the last. With both values
		// present and a non-empty postal code, the result is "12345 Town". An empty postal code
		// with a town leaves the empty postal code shown.
		if (postalCode != null) {
			townTextView.setText(postalCode);
		}
		if (town != null && postalCode != null && postalCode.length() > 0) {
			townTextView.setText(postalCode + " " + town);
		}
		if (street != null) {
			// split street and housenumber if available
			String onlyStreet = parseStreet();
			String houseNumber = parseHouseNr();

			// set street test
			if (onlyStreet != null) {
				streetTextView.setText(onlyStreet);
			}

			// set house number
			if (houseNumber != null) {
				houseNrTextView.setText(houseNumber);
			}
		}
	}

	/**
	 * @return the sting containing the house number.
	 */
	private String parseHouseNr() {
		// Everything from the first ASCII digit to the end becomes the house number. For "Main St
		// 12a" that gives "12a". If there is no digit, the result is null.
		int pos = 0;
		for (; pos < street.length(); pos++) {
			char c = street.charAt(pos);
			boolean isNumber = c >= '0' && c <= '9';
			if (isNumber) {
				break;
			}
		}

		String result = null;
		if (pos < street.length()) {
			result = street.substring(pos);
		}

		return result;
	}

	/**
	 * @return the string containing the street.
	 */
	private String parseStreet() {
		// Removes every number anywhere in the text, together with a single letter suffix, and
		// then trims. "Main St 12a" becomes "Main St".
		String result = street.replaceAll("[0-9]+[A-Za-z]?\\b", "").trim();

		return result;
	}

	/**
	 * Generates a station which represents the selected destination.
	 * 
	 * @return The station.
	 */
	private Station generateStationOfActualSelection() {
		StringBuilder stationName = new StringBuilder("address:"); 
		SearchResultHistory history = addressModelFactory.getSearchHistory();
		// Index 0 is the country seed and is skipped. Later names are joined with '#', for example
		// "address:Town#Street#12".
		if (history.size() >= 2) {
			stationName.append(history.at(1).getName());
			for (int pos = 2; pos < history.size(); pos++) {
				stationName.append("#").append(history.at(pos).getName());
			}
		}
		// Position is taken from the last history entry: the house number, or the street when the
		// contact has none.
		SearchResult res = history.at(history.size() - 1);

		return new Station(stationName.toString(), res.getPosition());
	}

	/**
	 * Shows the destination on map by calling the map view.
	 */
	private void showPositionOnMapView() {
		// call tab_map activity using special mode
		Station positionToShow = generateStationOfActualSelection();
		Bundle consumption = new Bundle();
		consumption.putParcelable("ADDRESS_SEARCH_MODE", mode);
		consumption.putParcelable(STATION_BUNDLE, positionToShow);
		// enable the option to deactivate the view with an tab button click
		consumption.putBoolean("EnableTabListener", true);
		// set true to tell the map widget to mark the station in the map
		consumption.putBoolean("ShowStationInfo", true);

		Kernel.getInstance().RequestActionForResult(StateID.StateLocationOnMap, REQUEST_LOCATION_ON_MAP, this, consumption);
	}

	/**
	 * Starts the navigation.
	 */
	protected void startNavigation() {
		StartNavigationHelper.startNavigation(generateStationOfActualSelection(), this, 345214323);
	}

	// =============================================================================
	// Button Clicklistener

	/**
	 * Is called if a click event on the add to favorites button occurred.
	 * 
	 * @param view
	 *            The view which called the method.
	 */
	public void onButtonBar_favoriteClick(View view) {
		NewFavoriteDialog favoriteDialog = new NewFavoriteDialog(this, mode, generateStationOfActualSelection());
		favoriteDialog.show();
	}

	/**
	 * Is called if a click event on the map button occurred.
	 * 
	 * @param view
	 *            The view which called the method.
	 */
	public void onButtonBar_mapClick(View view) {
		showPositionOnMapView();
	}

	/**
	 * Is called if a click event on the start navigation button occurred.
	 * 
	 * @param view
	 *            The view which called the method.
	 */
	public void onButtonBar_readyClick(View view) {
		startNavigation();
	}

	// =============================================================================
	// Callbacks

	/**
	 * Is called if the town search triggered by this activity is finished.
	 */
	protected ProcessObserver townSearchObserver = new ProcessObserver() {

		@Override
		public void onFinished(ErrorCode result, int requestId) {
			// Process result here

			// update current search model after the search was started in post
			model = addressModelFactory.getCurrentSearchModel();
			// process/show results
			if (model.count() > 0) { 
				// The first town hit is always taken without asking the user.
				model.setSelectedIndex(0);

				SearchResult selectedEntry = model.getResult(0);
				addressModelFactory.getSearchHistory().add(selectedEntry);
				addressModelFactory.setCurrentSearch(addressModelFactory.getSearchModelOfType(SearchModelType.STREET)); 

				model = addressModelFactory.getCurrentSearchModel();

				// Results found, so program flow goes on with setting the
				// street
				String searchText = streetTextView.getText().toString();
				// The street is searched with the text shown in the view, which already has the
				// digits stripped out.
				model.search(searchText, addressModelFactory.getSearchHistory(),
						streetSearchObserver);
			} else {
				informUserNoPositionFound();
			}
		}

	};

	/**
	 * Is called if the street search triggered by this activity is finished.
	 */
	protected ProcessObserver streetSearchObserver = new ProcessObserver() {

		@Override
		public void onFinished(ErrorCode result, int requestId) {
			// Process result here

			// update current search model after the search was started in post
			model = addressModelFactory.getCurrentSearchModel();
			// process/show results
			if (model.count() > 0) {			
				model.setSelectedIndex(0);

				SearchResult selectedEntry = model.getResult(0);
				addressModelFactory.getSearchHistory().add(selectedEntry);

				// check if a housenumber is defined in dialog
				if (houseNrTextView.getText().length() > 0) {
					// as current search, set housenumber search and use search
					// defined in code
					addressModelFactory.setCurrentSearch(addressModelFactory
							.getSearchModelOfType(SearchModelType.HNR));

					model = addressModelFactory.getCurrentSearchModel();

					// Results found, so program flow goes on with setting the
					// housenumber
					String searchText = houseNrTextView.getText().toString();
					model.search(searchText, addressModelFactory.getSearchHistory(),
							houseNrObserver);
				} else {
					// No housenumber specified in dialog, so process finished
					positionFound();
				}
			} else {
				informUserNoPositionFound();
			}

		}

	};

	/**
	 * Is called if the housenumber search triggered by this activity is
	 * finished.
	 */
	protected ProcessObserver houseNrObserver = new ProcessObserver() {

		@Override
		public void onFinished(ErrorCode result, int requestId) {
			// Process result here

			// update current search model after the search was started in post
			model = addressModelFactory.getCurrentSearchModel();
			// process/show results
			if (model.count() > 0) {
				// The first house number hit is taken, as the town and the street are, and added to
				// the history: the station is at the house number.
				model.setSelectedIndex(0);
				addressModelFactory.getSearchHistory().add(model.getResult(0));
				positionFound();
			} else {
				informUserNoPositionFound();
			}
		}

	};
}

/*
 * Shows a menu of destination sources and sends each row's tap either to another Kernel state or
 * back to the caller as a Station result. The search mode read from the launching intent decides
 * which rows are shown. It also decides whether a tap starts navigation or returns a Station. In
 * route-add mode, sub-screens are opened for result with request code 142, and onActivityResult
 * forwards their Station to this screen's caller. The map is saved under SAVE_MAP_ID when the
 * screen is built and restored on back or when the menu closes.
 */
package com.garteren.navigation.app.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.R;
import com.garteren.navigation.sdk.Address;
import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.StartNavigationHelper;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigation.segin.Station;
import com.garteren.navigation.segin.UserDataAccess;

public class AddressManagementActivity extends BaseActivity {
	private ActionBar actionBar;

	private Resources resources;

	/**
	 * Defaults to normal destination search and is replaced in resolveAddressSearchMode before any
	 * row is styled or clicked; it is not changed after that.
	 */
	private AddressSearchMode mode = AddressSearchMode.normalDestinationMode;

	private LinearLayout linearLayoutFavorites;
	private LinearLayout linearLayoutHome;
	private LinearLayout linearLayoutOffice;

	private LinearLayout linearLayoutTargetInput;
	private LinearLayout linearLayoutLastDestinations;
	private LinearLayout linearLayoutTour;

	private LinearLayout linearLayoutCurrentPosition;

	private LinearLayout linearLayoutCoordInput;

	private UserDataAccess userDataAccess;

	private View homeSeparator;
	private View favoritesSeparator;
	private View officeSeparator;
	private View tourSeparator;
	private View currentPositionSeparator;

	private TextView textViewOffice;
	private TextView textViewHome;
	private TextView textViewFavorites;

	/**
	 * Id passed to the map service's saveMap and restoreMap and to StartNavigationHelper, so the
	 * state saved on entry is restored under the same id.
	 */
	public static final int SAVE_MAP_ID = 345214323;

	public AddressManagementActivity() {
		super(true);
	}

	/**
	 * Order matters here: the mode must be resolved and initActionBar run before
	 * intializeControls, because the styling step hides rows by mode and sets the action bar title
	 * through the actionBar field.
	 */
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		setContentView(R.layout.address_management);

		resources = getResources();
		userDataAccess = Kernel.getInstance().getUserDataAccess();

		resolveAddressSearchMode();

		initActionBar();

		intializeControls();

		setOnClickListeners();

		// save map id
		Kernel.getInstance().getMapService().saveMap(SAVE_MAP_ID);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	private void resolveAddressSearchMode() {
		if (getIntent().hasExtra("ADDRESS_SEARCH_MODE")) {
			this.mode = getIntent().getParcelableExtra("ADDRESS_SEARCH_MODE");
		} else {
			this.mode = AddressSearchMode.normalDestinationMode;
		}
	}

	/**
	 * Only request code 142 with RESULT_OK and a Station extra is handled. The Station picked in a
	 * sub-screen is passed straight back to this activity's caller and this screen closes, so one
	 * pick passes through two screens. Cancelled results, other codes or a missing Station leave
	 * the menu open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 142) {
				if (data.hasExtra("Station")) {
					Station resultData = data.getParcelableExtra("Station");

					Bundle extras = new Bundle();
					extras.putParcelable("Station", resultData);

					Intent intent = new Intent();
					intent.putExtras(extras);

					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// Restyling on each resume picks up a home, office or favourite destination defined in a
		// screen opened from here. The row caption then switches from its define text to its
		// normal text. It uses userDataAccess and actionBar, which are set in onAfterKernelCheck.
		restyleActivity();
		super.onResume();
	}

	private void intializeControls() {
		declareFields();
		restyleActivity();
	}

	private void declareFields() {
		// layouts
		linearLayoutFavorites = findViewById(R.id.addressManagementFavorites);
		linearLayoutHome = findViewById(R.id.addressManagementHome);
		linearLayoutOffice = findViewById(R.id.addressManagementOffice);
		linearLayoutTargetInput = findViewById(R.id.addressManagementTargetInput);
		linearLayoutLastDestinations = findViewById(R.id.addressManagementLastDestinations);
		linearLayoutTour = findViewById(R.id.addressManagementTour);
		linearLayoutCurrentPosition = findViewById(R.id.addressManagementCurrentPosition);
		linearLayoutCoordInput = findViewById(R.id.addressManagementCoordInput);

		// separators
		homeSeparator = findViewById(R.id.addressManagementHomeSeparator);
		favoritesSeparator = findViewById(R.id.addressManagementFavoritesSeparator);
		officeSeparator = findViewById(R.id.addressManagementOfficeSeparator);
		tourSeparator = findViewById(R.id.addressManagementTourSeparator);
		currentPositionSeparator = findViewById(R.id.addressManagementCurrentPositionSeparator);

		// Caption views are looked up inside their row layouts, so the row fields above must be
		// resolved first.
		textViewOffice = linearLayoutOffice.findViewById(R.id.addressManagementOffice1);
		textViewHome = linearLayoutHome.findViewById(R.id.addressManagementHome1);
		textViewFavorites = linearLayoutFavorites.findViewById(R.id.addressManagementFavorite1);
	}

	/**
	 * Rows are only ever set to GONE, never back to visible; this holds because the mode stays
	 * fixed for the activity's lifetime.
	 */
	private void restyleActivity() {
		setStateOfOfficeLayout();
		setStateOfHomeLayout();
		setStateOfFavoritesLayout();
		setStateOfTourLayout();
		setStateOfCurrentPositionLayout();
		// This title replaces the one set in initActionBar, since intializeControls runs
		// afterwards.
		switch (mode) {
		case routeAddDestination:
			actionBar.setTitle(R.string.dlg_address_summary_title_route_add_station);
			break;
		default:
			actionBar.setTitle(R.string.dlg_settings_navigation);
			break;
		}
	}

	/**
	 * Favourites count as defined when at least one entry is stored. Undefined favourites are
	 * hidden in route-add mode; in other modes the row stays and its caption invites the user to
	 * define them.
	 */
	private void setStateOfFavoritesLayout() {
		Boolean isFavoriteDestinationDefined = userDataAccess.getFavoriteDestinationCount() > 0;
		if (isFavoriteDestinationDefined) {
			textViewFavorites.setText(R.string.dlg_destinationPresearchFavorites);
		} else {
			if (mode == AddressSearchMode.routeAddDestination) {
				linearLayoutFavorites.setVisibility(View.GONE);
				favoritesSeparator.setVisibility(View.GONE);
			} else {
				String caption = resources.getString(R.string.dlg_destinationPresearchFavoritesDefine);
				textViewFavorites.setText(caption);
			}
		}
	}

	private void setStateOfTourLayout() {
		// Hidden when the application disables the tour screen, or when adding a route
		// destination, because tourButtonSelected opens the tour state without asking for a
		// result.
		if (!Application.isTourActivityEnabled() || mode == AddressSearchMode.routeAddDestination) {
			linearLayoutTour.setVisibility(View.GONE);
			tourSeparator.setVisibility(View.GONE);
		}
	}

	private void setStateOfCurrentPositionLayout() {
		// This row works the other way round from the rest: it appears only in route-add mode,
		// where a tap returns a Station built from the last GPS fix.
		if (mode != AddressSearchMode.routeAddDestination) {
			linearLayoutCurrentPosition.setVisibility(View.GONE);
			currentPositionSeparator.setVisibility(View.GONE);
		}
	}

	private void setStateOfHomeLayout() {
		// A home Station with an empty name is treated as not set; the office row below uses the
		// same test.
		Boolean isHomeStationDefined = userDataAccess.getHomeDestination().getName().length() != 0;
		if (isHomeStationDefined) {
			textViewHome.setText(R.string.dlg_destinationPresearchHome);
		} else {
			if (mode == AddressSearchMode.routeAddDestination) {
				linearLayoutHome.setVisibility(View.GONE);
				homeSeparator.setVisibility(View.GONE);
			} else {
				String caption = resources.getString(R.string.dlg_destinationPresearchHomeDefine);
				textViewHome.setText(caption);
			}
		}
	}

	private void setStateOfOfficeLayout() {
		Boolean isOfficeStationDefined = userDataAccess.getOfficeDestination().getName().length() != 0;
		if (isOfficeStationDefined) {
			textViewOffice.setText(R.string.dlg_destinationPresearchOffice);
		} else {
			if (mode == AddressSearchMode.routeAddDestination) {
				linearLayoutOffice.setVisibility(View.GONE);
				officeSeparator.setVisibility(View.GONE);
			} else {
				String caption = resources.getString(R.string.dlg_destinationPresearchOfficeDefine);
				textViewOffice.setText(caption);
			}
		}
	}

	/**
	 * Returns the Station under the key "Station", the same key onActivityResult reads, then
	 * closes this screen.
	 */
	private void setStationResultAndFinish(Station station) {
		Bundle extras = new Bundle();
		extras.putParcelable("Station", station);

		Intent intent = new Intent();
		intent.putExtras(extras);

		setResult(RESULT_OK, intent);
		finish();
	}

	private void setOnClickListeners() {
		linearLayoutFavorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each row's tap first checks isActivityEnabled; when it returns false, the tap is
				// ignored.
				if (isActivityEnabled(AddressManagementActivity.this)) {
					favoritesButtonSelected();
				}
			}
		});

		linearLayoutHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isActivityEnabled(AddressManagementActivity.this)) {
					homeButtonSelected();
				}
			}
		});

		linearLayoutOffice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isActivityEnabled(AddressManagementActivity.this)) {
					officeButtonSelected();
				}
			}
		});

		linearLayoutCoordInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isActivityEnabled(AddressManagementActivity.this)) {
					// Any mode other than normal, including the define modes, opens coordinate
					// input for result and always passes routeAddDestination. The chosen Station
					// then comes back through onActivityResult.
					if (mode == AddressSearchMode.normalDestinationMode) {
						Kernel.getInstance().RequestAction(StateID.StateCoordInput, AddressManagementActivity.this);
					} else {
						Bundle parameters = new Bundle();
						parameters.putParcelable("ADDRESS_SEARCH_MODE",
								AddressSearchMode.routeAddDestination);
						Kernel.getInstance().RequestActionForResult(StateID.StateCoordInput,
								142, AddressManagementActivity.this, parameters);
					}
				}
			}
		});

		// A contact's postal address is one more destination input; TargetOfContactsActivity
		// navigates to it, so the row serves normal destination search only.
		findViewById(R.id.addressManagementContacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// In any other mode the tap does nothing, although the row itself stays visible.
				if (isActivityEnabled(AddressManagementActivity.this) && mode == AddressSearchMode.normalDestinationMode) {
					Kernel.getInstance().RequestAction(StateID.StateTargetOfContactsSearch, AddressManagementActivity.this);
				}
			}
		});

		linearLayoutTargetInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isActivityEnabled(AddressManagementActivity.this)) {
					// Unlike the coordinate row, the define modes match neither branch here, so
					// the tap does nothing.
					if (mode == AddressSearchMode.normalDestinationMode) {
						Kernel.getInstance().RequestAction(StateID.StateAddressSummary, AddressManagementActivity.this);
					} else if (mode == AddressSearchMode.routeAddDestination) {

						Bundle parameters = new Bundle();
						parameters.putParcelable("ADDRESS_SEARCH_MODE",
								AddressSearchMode.routeAddDestination);
						Kernel.getInstance().RequestActionForResult(StateID.StateAddressSummary,
								142, AddressManagementActivity.this, parameters);
					}
				}
			}
		});

		linearLayoutLastDestinations.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isActivityEnabled(AddressManagementActivity.this)) {
					latestDestinationsButtonSelected();
				}
			}
		});

		linearLayoutTour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isActivityEnabled(AddressManagementActivity.this)) {
					tourButtonSelected();
				}
			}
		});

		linearLayoutCurrentPosition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isActivityEnabled(AddressManagementActivity.this)) {
					if (mode == AddressSearchMode.routeAddDestination) {
						// Only route-add mode reacts, which matches
						// setStateOfCurrentPositionLayout hiding the row in every other mode.
						GPSData lastKnownPos = Kernel.getInstance().getGPSService().getLastValidGPSPos();

						Station currentPositionStation = new Station();
						Position currentPosition = lastKnownPos.getGPSPositionMerc();
						currentPositionStation.setPosition(currentPosition);

						// The name starts with "address:" and the localized current-position
						// label. If a town is found, "#" follows, then the postcode and town.
						// Postcode 12345 with town Springfield gives "address:<label>#12345
						// Springfield". A town with an empty postcode gives
						// "address:<label>#Springfield". An empty town adds nothing, even when a
						// postcode is present.
						StringBuilder sb = new StringBuilder("address:");
						sb.append(AddressManagementActivity.this.getString(R.string.dlg_startNavigation_current_position));

						// Any exception from reverse geocoding or from reading a null town or
						// postcode is swallowed, so the Station is still returned with the bare
						// label.
						try {
							Address address = NavigationSDK.inverseGeoCode(currentPosition).getAddress();
							String citityValue = address.getTown();
							String zipcodeValue = address.getPostcode();

							if (citityValue.length() > 0 && zipcodeValue.length() > 0) {
								sb.append("#");
								sb.append(zipcodeValue);
								sb.append(" ");
								sb.append(citityValue);
							} else if (citityValue.length() > 0) {
								sb.append("#");
								sb.append(citityValue);
							}
						} catch (Exception e) {
							// geocoding failed: keep the plain current position label
						}

						currentPositionStation.setName(sb.toString());
						setStationResultAndFinish(currentPositionStation);
					}
				}
			}
		});
	}

	/**
	 * Opens the favourites state listing previous destinations. In route-add mode it is opened for
	 * result, so the chosen Station returns through onActivityResult. The define modes do nothing
	 * here.
	 */
	private void latestDestinationsButtonSelected() {
		if (mode == AddressSearchMode.normalDestinationMode) {
			Bundle parameters = new Bundle();
			parameters.putParcelable("FAVORITES_MODE", FavoritesMode.previousDestinations);
			Kernel.getInstance().RequestAction(StateID.StateFavorites, this, parameters);
		} else if (mode == AddressSearchMode.routeAddDestination) {
			Bundle parameters = new Bundle();
			parameters.putParcelable("ADDRESS_SEARCH_MODE", AddressSearchMode.routeAddDestination);
			parameters.putParcelable("FAVORITES_MODE", FavoritesMode.previousDestinations);
			Kernel.getInstance().RequestActionForResult(StateID.StateFavorites,
					142, this, parameters);
		}
	}

	protected void favoritesButtonSelected() {
		// With no favourites stored, the tap opens the address summary in define-favourite mode
		// without waiting for a result, whatever the mode. Route-add mode does not reach that
		// branch, because the row is hidden then.
		Boolean isFavoriteDestinationDefined = userDataAccess.getFavoriteDestinationCount() > 0;
		if (isFavoriteDestinationDefined) {
			if (mode == AddressSearchMode.normalDestinationMode) {
				Bundle parameters = new Bundle();
				parameters.putParcelable("FAVORITES_MODE", FavoritesMode.favoriteDestinations);
				Kernel.getInstance().RequestAction(StateID.StateFavorites, this, parameters);
			} else if (mode == AddressSearchMode.routeAddDestination) {
				Bundle parameters = new Bundle();
				parameters.putParcelable("ADDRESS_SEARCH_MODE", AddressSearchMode.routeAddDestination);
				parameters.putParcelable("FAVORITES_MODE", FavoritesMode.favoriteDestinations);
				Kernel.getInstance().RequestActionForResult(StateID.StateFavorites,
						142, this, parameters);
			}
		} else {
			Bundle parameters = new Bundle();
			parameters.putParcelable("ADDRESS_SEARCH_MODE", AddressSearchMode.defineFavoriteDestination);
			Kernel.getInstance().RequestAction(StateID.StateAddressSummary, this, parameters);
		}
	}

	/**
	 * A defined home starts navigation in normal mode or is returned to the caller in route-add
	 * mode; in the define modes it does nothing. An undefined home opens the address summary so
	 * the user can define it.
	 */
	private void homeButtonSelected() {
		Station homeStation = userDataAccess.getHomeDestination();
		Boolean isHomeStationDefined = homeStation.getName().length() != 0;
		if (isHomeStationDefined) {
			if (mode == AddressSearchMode.normalDestinationMode) {
				startNavigationToDestination(homeStation);
			} else if (mode == AddressSearchMode.routeAddDestination) {
				setStationResultAndFinish(homeStation);
			}
		} else {
			Bundle parameters = new Bundle();
			parameters.putParcelable("ADDRESS_SEARCH_MODE", AddressSearchMode.defineHomeDestination);
			Kernel.getInstance().RequestAction(StateID.StateAddressSummary, this, parameters);
		}
	}

	/**
	 * Follows the same branches as homeButtonSelected, applied to the office destination.
	 */
	private void officeButtonSelected() {
		Station officeStation = userDataAccess.getOfficeDestination();
		Boolean isOfficeStationDefined = officeStation.getName().length() != 0;
		if (isOfficeStationDefined) {
			if (mode == AddressSearchMode.normalDestinationMode) {
				startNavigationToDestination(officeStation);
			} else if (mode == AddressSearchMode.routeAddDestination) {
				setStationResultAndFinish(officeStation);
			}
		} else {
			Bundle parameters = new Bundle();
			parameters.putParcelable("ADDRESS_SEARCH_MODE", AddressSearchMode.defineOfficeDestination);
			Kernel.getInstance().RequestAction(StateID.StateAddressSummary, this, parameters);
		}
	}

	protected void settingsButtonSelected() {
		Kernel.getInstance().RequestAction(StateID.StatePreferences, this);
	}

	protected void tourButtonSelected() {
		Kernel.getInstance().RequestAction(StateID.StateTour, this);
	}

	/**
	 * Destinations other than home start navigation through the arrival-board search variant,
	 * while home navigates directly. Both receive SAVE_MAP_ID, the id the map was saved under in
	 * onAfterKernelCheck.
	 */
	protected void startNavigationToDestination(Station destination) {
		if (!destination.isHome()) {
			StartNavigationHelper.startNavigationWithArrivalBoardSearch(destination, this, SAVE_MAP_ID);
		} else {
			StartNavigationHelper.startNavigation(destination, this, SAVE_MAP_ID);
		}
	}

	/**
	 * Closing the menu and pressing back both restore the map saved on entry. Here the restore
	 * runs before the base handling; in onBackPressed it runs after.
	 */
	@Override
	public void onMenuCloseButtonClicked() {
		// restore map id
		Kernel.getInstance().getMapService().restoreMap(SAVE_MAP_ID);
		super.onMenuCloseButtonClicked();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// restore map id
		Kernel.getInstance().getMapService().restoreMap(SAVE_MAP_ID);
	}

	/**
	 * The title set here is replaced by restyleActivity right afterwards. The actionBar reference
	 * is kept so that restyling can set the mode-specific title.
	 */
	protected void initActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarDefaultApplicationIcon();
		actionBar.setTitle(R.string.dlg_address_management_title);
	}
}

/*
 * Builds a destination from a country, town, street and house number, or from a picked POI, and
 * turns it into a Station. That Station is used to start navigation, save a favorite, set home or
 * office, add a route stop or preview the place on the map. State lives in shared kernel models.
 * The address model factory's search history holds one entry per picked level, and the code treats
 * index 0 as the country entry it adds after each reset. The POI search model holds the POI picks,
 * and only the last one is read. Tapping a field sets the current search model and opens a search
 * screen for a result; after it returns, onResume calls refillTextViews, which rebuilds every
 * field from those models. The launch mode picks which button bar is shown and what happens when
 * the map screen returns.
 */
package com.garteren.navigation.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.CountryAdapter;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.dialog.NewFavoriteDialog;
import com.garteren.navigation.app.util.AlertDialogFactory;
import com.garteren.navigation.app.util.DestinationHandler;
import com.garteren.navigation.app.util.StringUtils;
import com.garteren.navigation.app.view.MeasurerRelativeLayout;
import com.garteren.navigation.app.view.OnKeyboardListener;
import com.garteren.navigation.app.view.SearchSummaryTextView;
import com.garteren.navigation.sdk.Address;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.sdk.POISearchResult;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.sdk.SearchKind;
import com.garteren.navigation.sdk.SearchResult;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.StartNavigationHelper;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigation.segin.Station;
import com.garteren.navigation.segin.UserDataAccess;
import com.garteren.navigation.segin.exception.DiskFullException;
import com.garteren.navigation.segin.exception.NoMapException;
import com.garteren.navigation.segin.models.AddressModelFactory;
import com.garteren.navigation.segin.models.CountryModel;
import com.garteren.navigation.segin.models.POILayerModel;
import com.garteren.navigation.segin.models.POISearchModel;
import com.garteren.navigation.segin.models.SearchModel;
import com.garteren.navigation.segin.models.SearchModelType;
import com.garteren.navigation.segin.models.SearchResultHistory;

//--------------------------------------------------------------------------------------------------
public class AddressSummaryActivity extends BaseActivity
{
    /**
     * Extra key under which onPOISearchClick hands the search origin to the POI category screen.
     */
    private static final String POSITION_BUNDLE = "Position";

    /**
     * Key passed to both saveMap and restoreMap around the reverse-geocoding step in
     * generateStationOfPOIInformation.
     */
    private static final int SAVE_MAP_ID = 158545;
    /**
     * Request codes that onActivityResult uses to tell apart the screens started from here.
     */
    private static final int REQUEST_LOCATION_ON_MAP = 42;
    private static final int REQUEST_POI_CATEGORY = 43;
    private static final int REQUEST_SEARCH = 44;

    /**
     * Extra key for the Station exchanged with the map screen and handed back to the caller in
     * route mode.
     */
    private static final String STATION_BUNDLE = "Station";
    
    private ActionBar actionBar;

    /**
     * Read once from the launching intent; it decides the visible button bar, the title and the
     * branch taken after the map screen returns.
     */
    private AddressSearchMode mode;
    private Spinner countrySpinner; 
    private CountryModel countryModel;
    private CountryAdapter countryAdapter;
    private AddressModelFactory addressModelFactory;
    private UserDataAccess userDataAccess;
    private DestinationHandler destinationHandler;

    //----------------------------------------------------------------------------------------------
    public AddressSummaryActivity()
    {
        super(true);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onAfterKernelCheck(Bundle savedInstanceState)
    {
        super.onAfterKernelCheck(savedInstanceState);

        // False marks a first start, so the address history is reset and seeded with the country
        // entry.
        initializeGUI(false);
        
        // Clears any POI left in the shared POI model by an earlier visit, so the form starts in
        // address mode.
        resetPOIInformation();

        makeButtonBarReactableOnKeyboard();
    }

    /**
     * With restartInitialization true, as on a configuration change, only the views are rebuilt
     * and the address history is kept, so fields already picked survive.
     */
    private void initializeGUI(boolean restartInitialization)
    {
        countryModel = Kernel.getInstance().getCountryModel();

        setContentView(R.layout.address_summary);        
        countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
        
        // Order matters: initActionBar must set actionBar before reStyleActivity sets the title on
        // it, and resolveAddressSearchMode must set mode before the switch in reStyleActivity
        // reads it.
        initActionBar();
        resolveAddressSearchMode();
        reStyleActivity();
        
        userDataAccess = Kernel.getInstance().getUserDataAccess();
        destinationHandler = new DestinationHandler(this, userDataAccess);

        setListeners();

        // initialize Country dropdownlist
        countryModel.updateCountries();
        // The adapter listens to country list changes; onPause removes that registration.
        countryAdapter = new CountryAdapter(this, R.layout.search_country, countryModel);
        countryModel.addCountriesChangedListener(countryAdapter);
        countrySpinner.setAdapter(countryAdapter);
        // The spinner shows the model's current country, and select re-applies it. The spinner
        // listener ignores this because the positions then match.
        countrySpinner.setSelection(countryModel.getSelected());
        countryModel.select(countryModel.getSelected());
        
        addressModelFactory = Kernel.getInstance().getAddressModelFactory();

        // check if any POI layers are existing (a lone safety layer does not count)
        POILayerModel localLayerModel = new POILayerModel(Application.getLocaleIsoCode());
        int layerCount = localLayerModel.count();

        if (layerCount == 1 && localLayerModel.getPoiLayer(0).equals("SafetyLayer"))
        {
            layerCount = 0;
        }

        // Hides the POI section when no usable layer exists, so a POI search cannot be started.
        if (layerCount <= 0)
        {
            findViewById(R.id.poiSection).setVisibility(View.GONE);
        }
        if (!restartInitialization)
        {
            // Seeds history index 0 with an entry that carries only the country code, under kind
            // ERROR. Every reader of the history starts at index 1 to skip it. Making the town
            // search current means the town is the first level to pick.
            SearchResult newCountryResult = new SearchResult();
            newCountryResult.setCC(countryModel.getCountry(countryModel.getSelected()).getPtvCode());
            newCountryResult.setKind(SearchKind.ERROR);

            addressModelFactory.reset();
            addressModelFactory.setCurrentSearch(addressModelFactory.getSearchModelOfType(SearchModelType.TOWN));
            addressModelFactory.getSearchHistory().add(newCountryResult);
        }
    }
    
    private void makeButtonBarReactableOnKeyboard()
    {
        // The layout reports when the soft keyboard opens or closes. The button bar is hidden
        // while it is open and shown again when it closes.
        MeasurerRelativeLayout layout = (MeasurerRelativeLayout) findViewById(R.id.mainLayout);
        layout.setOnKeyboardListener(new OnKeyboardListener()
        {
            @Override
            public void keyboardOpened(boolean opened)
            {
                LinearLayout buttonBar = (LinearLayout) findViewById(R.id.main_button_bar);
                if (opened)
                {
                    buttonBar.setVisibility(View.GONE);
                }
                else
                {
                    buttonBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void resolveAddressSearchMode()
    {
        // Falls back to normal destination mode when the launching intent has no mode extra.
        if (getIntent().hasExtra("ADDRESS_SEARCH_MODE"))
        {
            mode = getIntent().getParcelableExtra("ADDRESS_SEARCH_MODE");
        }
        else
        {
            mode = AddressSearchMode.normalDestinationMode;
        }
    }
    
    private void reStyleActivity()
    {
        LinearLayout buttonBarNavigation = (LinearLayout) findViewById(R.id.ButtonBarNavigation);
        LinearLayout buttonBarFavorite = (LinearLayout) findViewById(R.id.ButtonBarFavorite);
        LinearLayout buttonBarOffice = (LinearLayout) findViewById(R.id.ButtonBarOffice);
        LinearLayout buttonBarHome = (LinearLayout) findViewById(R.id.ButtonBarHome);
        LinearLayout buttonBarRoute = (LinearLayout) findViewById(R.id.ButtonBarRoute);
        
        // All five bars are hidden first, then exactly one is shown. The default branch covers
        // normalDestinationMode and any other value.
        buttonBarNavigation.setVisibility(View.GONE);
        buttonBarFavorite.setVisibility(View.GONE);
        buttonBarOffice.setVisibility(View.GONE);
        buttonBarHome.setVisibility(View.GONE);
        buttonBarRoute.setVisibility(View.GONE);
        
        switch (mode)
        {
            case defineFavoriteDestination:
                buttonBarFavorite.setVisibility(View.VISIBLE);
                actionBar.setTitle(R.string.dlg_address_summary_title_favorite);
                break;
            case defineHomeDestination:
                buttonBarHome.setVisibility(View.VISIBLE);
                actionBar.setTitle(R.string.dlg_address_summary_title_home);
                break;
            case defineOfficeDestination:
                buttonBarOffice.setVisibility(View.VISIBLE);
                actionBar.setTitle(R.string.dlg_address_summary_title_office);
                break;
            case routeAddDestination:
                buttonBarRoute.setVisibility(View.VISIBLE);
                actionBar.setTitle(R.string.dlg_address_summary_title_route_add_station);
                break;
            default:                
                buttonBarNavigation.setVisibility(View.VISIBLE);
                actionBar.setTitle(R.string.dlg_address_summary_title_navigation);
                break;
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the layout for the new configuration, keeps the history (true), then refills
        // the fields from the kernel models.
        initializeGUI(true);
        refillTextViews();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();

        // Skips refilling when finish() was already called, for example by a result handler just
        // before resuming.
        if (isFinishing())
        {
            return;
        }
        
        refillTextViews();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        super.onPause();

        // Detaches the adapter from the shared country model. initializeGUI attaches it again.
        countryModel.removeCountriesChangedListener(countryAdapter);
    }

    //----------------------------------------------------------------------------------------------
    public void refillTextViews()
    {
        View parent = findViewById(R.id.sectionGroup);

        setViewEnabled(parent, false);
        cleanAllTextViews(parent);

        // Set all saved data!
        enableDialogElementsFromResult();

        // Each model from getNextModel gets its section enabled, so its still-empty field can be
        // tapped to continue the address.
        for (SearchModel searchModel : addressModelFactory.getNextModel())
        {
            setViewEnabled(findViewById(AddressActivityConfigurator.getModelConfig(searchModel.getType())
                    .getSummarySectionId()), true);
        }
        
        POISearchModel poiModel = Kernel.getInstance().getPOISearchModel();
        int poiCount = poiModel.count();
        if (poiCount > 0)
        {
            // Only the last POI result is shown, as the current pick.
            POISearchResult poiResult = poiModel.getResult(poiCount - 1);
            SearchSummaryTextView poiInput = (SearchSummaryTextView) findViewById(R.id.poiInputTextView);
            poiInput.setText(poiResult.getName());
        }

        disableButtonBarFromResult();
    }

    /**
     * Walks the view tree recursively and clears only SearchSummaryTextView instances, so section
     * titles and other TextViews keep their text.
     */
    private void cleanAllTextViews(View v)
    {
        if (v instanceof SearchSummaryTextView)
        {
            ((SearchSummaryTextView) v).setText("");
        }
        else
        {
            if (v instanceof ViewGroup)
            {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++)
                {
                    cleanAllTextViews(vg.getChildAt(i));
                }
            }
        }

    }

    private void disableButtonBarFromResult()
    {
        // The bars are active when the history holds more than the country entry or a POI is
        // shown. For example, a history of size 1 with an empty POI field disables all five bars.
        boolean active = (addressModelFactory.getSearchHistory().size() > 1) | isPOIInfosSet();

        setViewEnabled(findViewById(R.id.ButtonBarNavigation), active);
        setViewEnabled(findViewById(R.id.ButtonBarFavorite), active);
        setViewEnabled(findViewById(R.id.ButtonBarOffice), active);
        setViewEnabled(findViewById(R.id.ButtonBarHome), active);
        setViewEnabled(findViewById(R.id.ButtonBarRoute), active);
    }

    /**
     * The POI field's text is the only flag for a POI selection; resetPOIInformation clears it
     * together with the model.
     */
    private boolean isPOIInfosSet()
    {
        SearchSummaryTextView poiInput = (SearchSummaryTextView) findViewById(R.id.poiInputTextView);
        return poiInput.getText().toString().length() > 0;
    }

    private void enableDialogElementsFromResult()
    {
        SearchResultHistory searchResultHistory = addressModelFactory.getSearchHistory();

        // Starts at 1 to skip the country entry. Each result's kind picks, via the configurator,
        // the input field, title view, title text and section to fill and enable. Street-by-name
        // results are compacted before display.
        for (long i = 1; i < searchResultHistory.size(); i++)
        {
            SearchResult result = searchResultHistory.at(i);
            AddressActivityConfigurator.AddressSearchResultConfig resultConfig = AddressActivityConfigurator
                    .getResultConfig(result.getKind());
            TextView textInputView = (TextView) findViewById(resultConfig.getSummaryTextInputId());
            String name = result.getName();
            if (result.getKind() == SearchKind.SDK_SK_STREETBYNAME ||
                result.getKind() == SearchKind.SDK_SK_STREETBYNAME_SORTED)
            {
                name = StringUtils.compactifyAndNormalizeStreetName(name, true, false);
            }
            textInputView.setText(name);

            TextView textTitleView = (TextView) findViewById(resultConfig.getSummaryTextInputTitleId());
            textTitleView.setText(resultConfig.getSummaryTextInputTitleTextId());

            setViewEnabled(findViewById(resultConfig.getSummarySectionId()), true);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void setListeners()
    {
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View v, int position, long id)
            {
                // Fires also for the initial setSelection, but the comparison with the model's
                // selection drops that and any reselection. Only a real change resets the history,
                // discarding town, street and house number picked for the old country.
                if (countrySpinner.getSelectedItem() != null
                        && countryModel.getSelected() != countrySpinner.getSelectedItemPosition())
                {
                    countryModel.select(countrySpinner.getSelectedItemPosition());

                    SearchResult newCountryResult = new SearchResult();
                    newCountryResult.setCC(countryModel.getCountry(countryModel.getSelected()).getPtvCode());
                    newCountryResult.setKind(SearchKind.ERROR);

                    addressModelFactory.reset();
                    addressModelFactory.setCurrentSearch(addressModelFactory.getSearchModelOfType(SearchModelType.TOWN));
                    addressModelFactory.getSearchHistory().add(newCountryResult);

                    refillTextViews();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
                return;
            }
        });
    }

    @Override
    protected void initActionBar()
    {
        // getSupportActionBar is used without a null check, so the activity needs a support action
        // bar.
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setActionBarDefaultApplicationIcon();
        setActionBarDefaultApplicationTitle();
    }

    @Override
    public void onMenuCloseButtonClicked()
    {
        // Clears the shared address search state so the next visit does not inherit this one's
        // picks.
        Kernel.getInstance().getAddressModelFactory().reset();

        super.onMenuCloseButtonClicked();
    }
    //----------------------------------------------------------------------------------------------
    protected void startNavigation()
    {
        // A POI Station goes to plain startNavigation, while an address Station uses the
        // arrival-board-search variant.
        Station station = generateStationOfActualSelection();
        
        if (isPOISelection())
        {
            StartNavigationHelper.startNavigation(station, this, 345214323);
        }
        else
        {
            StartNavigationHelper.startNavigationWithArrivalBoardSearch(station, this, 345214323);
        }
    }

    private Station generateStationOfActualSelection()
    {
        // A POI selection wins over the address fields whenever the POI field is non-empty.
        if (isPOISelection())
        {
            return generateStationOfPOIInformation();
        }
        else
        {
            return generateStationOfNormalAddressFields();
        }
    }

    private boolean isPOISelection()
    {
        return isPOIInfosSet();
    }

    //=== Generate Station ===================================================
    private Station generateStationOfPOIInformation()
    {
        // The name has the form "address:" plus the POI name with spaces replaced by '|', then
        // optionally "#postcode town" or "#town". For example, POI "City Hall" in 12345
        // Springfield gives "address:City|Hall#12345 Springfield".
        StringBuilder stationString = new StringBuilder("address:");
        POISearchModel poiModel = Kernel.getInstance().getPOISearchModel();
        POISearchResult poiResult = poiModel.getResult(poiModel.count() - 1);
        stationString.append(poiResult.getName().replace(' ', '|'));

        // Loads the map covering the POI position so inverseGeoCode can resolve it. The saved map
        // is restored after both try blocks, on success or failure. A NoMapException is only
        // printed, and geocoding is still tried.
        Kernel.getInstance().getMapService().saveMap(SAVE_MAP_ID);
        try
        {
            Kernel.getInstance().getMapService().changeMapByPosition(poiResult.getPos());
        }
        catch (NoMapException e)
        {
            e.printStackTrace();
        }
        try
        {
            Address address = NavigationSDK.inverseGeoCode(poiResult.getPos()).getAddress();

            String town = address.getTown();
            String postcode = address.getPostcode();

            // A postcode is only added together with a town; a postcode without a town adds
            // nothing.
            if (town.length() > 0 && postcode.length() > 0)
            {
                stationString.append("#");
                stationString.append(postcode);
                stationString.append(" ");
                stationString.append(town);
            }
            else if (town.length() > 0)
            {
                stationString.append("#");
                stationString.append(town);
            }
        }
        catch (Exception e)
        {
            // On any geocoding failure, the text in the town field is used as the town, if it has
            // any.
            TextView townInput = (TextView) findViewById(R.id.townInputTextView);
            String townName = townInput.getText().toString();
            if (townName.length() > 0)
            {
                stationString.append("#");
                stationString.append(townName);
            }
        }
        Kernel.getInstance().getMapService().restoreMap(SAVE_MAP_ID);

        return new Station(stationString.toString(), poiResult.getPos());
    }

    private Station generateStationOfNormalAddressFields()
    {
        // Builds "address:" plus the name of history entry 1, then "#" plus each later entry's
        // name. For example, country, Springfield, a street and house number 5 give
        // "address:Springfield#<street>#5". Only kind SDK_SK_STREETBYNAME is compacted here.
        StringBuilder stationString = new StringBuilder("address:");
        SearchResultHistory history = addressModelFactory.getSearchHistory();
        if (history.size() >= 2)
        {
            stationString.append(history.at(1).getName());
        }
        for (long i = 2; i < history.size(); i++)
        {
            stationString.append("#");
            String name = history.at(i).getName();
            if (history.at(i).getKind() == SearchKind.SDK_SK_STREETBYNAME)
            {
                name = StringUtils.compactifyAndNormalizeStreetName(name, true, false);
            }
            stationString.append(name);
        }
        // The position comes from the last history entry. With only the country entry, the name
        // stays "address:" and that entry's position is used.
        SearchResult result = history.at(history.size() - 1);
        return new Station(stationString.toString(), result.getPosition());
    }
    
    //=== Handle ActivityResults =============================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Location-on-map is handled only for RESULT_OK, POI category for any result code, and the
        // disk-full search code in a separate check. The superclass is always called.
        if (requestCode == REQUEST_LOCATION_ON_MAP && resultCode == RESULT_OK)
        {
            handleActivityResultLocationOnMap(data);
        }
        else if (requestCode == REQUEST_POI_CATEGORY)
        {
            handleActivityResultPOISelection(resultCode);
        }

        // 78242489: result code of the search for a full disk
        if (requestCode == REQUEST_SEARCH && resultCode == 78242489)
        {
            handleDiskFullError(R.string.popup_app_diskFull_title, false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void handleActivityResultPOISelection(int resultCode)
    {
        // On OK the latest POI is shown. Any other result clears the POI model and field, so a
        // cancelled pick leaves no stale POI selection.
        if (resultCode == RESULT_OK)
        {
            POISearchModel poiModel = Kernel.getInstance().getPOISearchModel();
            int count = poiModel.count();
            if (count >= 1)
            {
                POISearchResult result = poiModel.getResult(count - 1);
                SearchSummaryTextView input = (SearchSummaryTextView) findViewById(R.id.poiInputTextView);
                input.setText(result.getName());
            }
        }
        else
        {
            resetPOIInformation();
        }
    }
    
    private void handleActivityResultLocationOnMap(Intent data)
    {
        Intent intent;
        // Favorite mode finishes without reading data. Home and office are defined directly,
        // without the replace prompt the button bar uses. Route mode forwards every extra to the
        // caller. Normal mode finishes, then starts navigation with the returned Station.
        switch (mode)
        {
            case defineFavoriteDestination:
                finish();
                break;
            case defineHomeDestination:
                if (data.hasExtra(STATION_BUNDLE))
                {
                    Station newHome = data.getParcelableExtra(STATION_BUNDLE);
                    defineNewHomeDestination(newHome);
                }
                break;
            case defineOfficeDestination:
                if (data.hasExtra(STATION_BUNDLE))
                {
                    Station newOffice = data.getParcelableExtra(STATION_BUNDLE);
                    defineNewOfficeDestination(newOffice);
                }
                break;
            case routeAddDestination:
                if (data.hasExtra(STATION_BUNDLE))
                {
                    intent = new Intent();
                    intent.putExtras(data.getExtras());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case normalDestinationMode:
                if (data.hasExtra(STATION_BUNDLE))
                {
                    finish();
                    Station station = data.getParcelableExtra(STATION_BUNDLE);
                    StartNavigationHelper.startNavigationWithArrivalBoardSearch(station, this, 345214323);
                }
                break;
        }
    }
    
    private void showPositionOnMapView()
    {
        Station station = generateStationOfActualSelection();

        Bundle bundle = new Bundle();
        bundle.putParcelable("ADDRESS_SEARCH_MODE", mode);
        bundle.putParcelable(STATION_BUNDLE, station);
        bundle.putBoolean("EnableTabListener", true);
        bundle.putBoolean("ShowStationInfo", true);

        // In normal mode the map screen is started without a result. Other modes expect one, so
        // handleActivityResultLocationOnMap can complete the mode's action.
        if (mode == AddressSearchMode.normalDestinationMode)
        {
            Kernel.getInstance().RequestAction(StateID.StateLocationOnMap, this, bundle);
        }
        else
        {
            Kernel.getInstance().RequestActionForResult(StateID.StateLocationOnMap, REQUEST_LOCATION_ON_MAP, this, bundle);
        }
    }
    
    //=== special Alert Dialogs ==============================================
    public void showInsertNewFavoriteNameDialog()
    {
        // Asks for a favorite name limited to 50 characters. OK saves the current selection as a
        // favorite and finishes only in favorite mode. A full disk shows an error instead, and
        // cancel does nothing.
        AlertDialog.Builder alert = AlertDialogFactory.createAlertDialogBuilder(this,
                R.string.contextmenu_search_newFavoriteNameHeader, R.string.contextmenu_search_newFavoriteName);

        final EditText text = new EditText(this);
        text.setSelected(true);

        text.setId(R.string.dlg_address_add_favorite);
        text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
        alert.setView(text);

        alert.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String value = text.getText().toString();
                Station station = generateStationOfActualSelection();
                station.setIsFavorite(true);
                station.setFavoriteName(value);

                try
                {
                    Kernel.getInstance().getUserDataAccess().addDestination(station);
                    Kernel.getInstance().getUserDataAccess().modifyDestinationState(station);

                    if (mode == AddressSearchMode.defineFavoriteDestination)
                    {
                        finish();
                    }
                }
                catch (DiskFullException e)
                {
                    handleDiskFullError(R.string.popup_app_newFavouriteFailed_title,
                            mode == AddressSearchMode.defineFavoriteDestination);
                }
            }
        });

        alert.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        final AlertDialog alertDialog = alert.create();

        // Forces the soft keyboard visible once the name field gains focus, so the dialog opens
        // ready for typing.
        text.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                }
            }
        });
        alertDialog.show();
    }

    private void setNewOfficeDestination(final Station office)
    {
        // A non-empty stored office name means one exists, so the user is asked before it is
        // replaced. The callback defines it only on confirmation.
        if (userDataAccess.getOfficeDestination().getName().length() > 0)
        {
            DialogInterface.OnClickListener positiveButtonCallback = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    defineNewOfficeDestination(office);
                }
            };

            destinationHandler.askForReplaceOfficeDestination(positiveButtonCallback);
        }
        else
        {
            defineNewOfficeDestination(office);
        }
    }

    private void setNewHomeDestination(final Station home)
    {
        // Same flow as for the office: an existing home is replaced only after the user confirms.
        if (userDataAccess.getHomeDestination().getName().length() > 0)
        {
            DialogInterface.OnClickListener positiveButtonCallback = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    defineNewHomeDestination(home);
                }
            };

            destinationHandler.askForReplaceHomeDestination(positiveButtonCallback);
        }
        else
        {
            defineNewHomeDestination(home);
        }
    }

    private void defineNewOfficeDestination(Station office)
    {
        try
        {
            // finish() runs only when saving succeeds; on a full disk the activity stays open and
            // shows the error.
            destinationHandler.defineNewOfficeDestination(office);
            finish();
        }
        catch (DiskFullException e)
        {
            handleDiskFullError(R.string.popup_app_newOfficeFailed_title, true);
        }
    }

    private void defineNewHomeDestination(Station home)
    {
        try
        {
            destinationHandler.defineNewHomeDestination(home);
            finish();
        }
        catch (DiskFullException e)
        {
            handleDiskFullError(R.string.popup_app_newHomeFailed_title, true);
        }
    }
    
    //=== Content OnClick Methods ============================================
    public void onButtonBar_favoriteClick(View v)
    {
        // Every button bar and input handler is guarded by isActivityEnabled and does nothing when
        // it returns false.
        if (isActivityEnabled(this))
        {
            NewFavoriteDialog dialog = new NewFavoriteDialog(this, mode, generateStationOfActualSelection());
            dialog.show();
        }
    }

    public void onButtonBar_homeClick(View v)
    {
        if (isActivityEnabled(this))
        {
            setNewHomeDestination(generateStationOfActualSelection());
        }
    }

    public void onButtonBar_officeClick(View v)
    {
        if (isActivityEnabled(this))
        {
            setNewOfficeDestination(generateStationOfActualSelection());
        }
    }

    public void onButtonBar_routeClick(View v)
    {
        if (isActivityEnabled(this))
        {
            // Route mode hands the Station back to the caller as the result and closes this
            // screen.
            Station station = generateStationOfActualSelection();
            
            Bundle bundle = new Bundle();
            bundle.putParcelable(STATION_BUNDLE, station);

            Intent dialogIntent = new Intent();
            dialogIntent.putExtras(bundle);
            setResult(RESULT_OK, dialogIntent);
            finish();
        }
    }

    public void onButtonBar_mapClick(View v)
    {
        if (isActivityEnabled(this))
        {
            showPositionOnMapView();
        }
    }

    public void onButtonBar_readyClick(View v)
    {
        if (isActivityEnabled(this))
        {
            startNavigation();
        }
    }
    
    public void onTownInputClick(View v)
    {
        if (isActivityEnabled(this))
        {
            // Each field click clears the POI so the address fields take over again. It then makes
            // the matching search model current and opens the address search. The result returns
            // under REQUEST_SEARCH, and onResume refreshes the fields.
            resetPOIInformation();

            addressModelFactory.setCurrentSearch(addressModelFactory.getSearchModelOfType(SearchModelType.TOWN));
            Kernel.getInstance().RequestActionForResult(StateID.StateSearchAddress, REQUEST_SEARCH, this);
        }
    }
    
    public void onStreetInputClick(View v)
    {
        if (isActivityEnabled(this))
        {
            resetPOIInformation();

            addressModelFactory.setCurrentSearch(addressModelFactory.getSearchModelOfType(SearchModelType.STREET));
            Kernel.getInstance().RequestActionForResult(StateID.StateSearchAddress, REQUEST_SEARCH, this);
        }
    }
    
    public void onHnrInputClick(View v)
    {
        if (isActivityEnabled(this))
        {
            resetPOIInformation();

            addressModelFactory.setCurrentSearch(addressModelFactory.getSearchModelOfType(SearchModelType.HNR));
            Kernel.getInstance().RequestActionForResult(StateID.StateSearchAddress, REQUEST_SEARCH, this);
        }
    }

    public void onPOISearchClick(View v)
    {
        if (isActivityEnabled(this))
        {
            resetPOIInformation();

            // The search origin is the position of the last picked address entry. A position of
            // 0/0 is replaced by the last valid GPS position.
            Position position = generateStationOfNormalAddressFields().getPosition();

            // Position 0/0: Use GPS Position
            if (position.getX() == 0 && position.getY() == 0)
            {
                position = Kernel.getInstance().getGPSService().getLastValidGPSPos().getGPSPositionMerc();
            }

            Bundle bundle = new Bundle();
            bundle.putParcelable(POSITION_BUNDLE, position);

            Kernel.getInstance().RequestActionForResult(StateID.StatePOICategorySearch, REQUEST_POI_CATEGORY, this, bundle);
        }
    }

    private void resetPOIInformation()
    {
        // The model and the field are cleared together, keeping isPOIInfosSet in step with the POI
        // model.
        Kernel.getInstance().getPOISearchModel().deleteSearchResult();
        SearchSummaryTextView input = (SearchSummaryTextView) findViewById(R.id.poiInputTextView);
        input.setText("");
    }
}

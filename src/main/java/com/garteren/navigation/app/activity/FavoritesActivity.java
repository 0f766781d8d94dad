/*
 * Shows the user's stored destinations on one screen with two action bar tabs: previous
 * destinations and favorites. Both tabs share one ListView, and its adapter is replaced whenever
 * the tab changes. Tapping a row either starts navigation or, when the caller asked for a route
 * stop, returns that Station as the activity result. A long press records the row position so that
 * the context menu can act on that station; the menu can mark or unmark home, office and favorite,
 * or delete entries, and each action goes through UserDataAccess and then refreshes the adapter.
 * The modes from the intent are read before the layout, adapter and tabs are built, because all of
 * these depend on them.
 */
package com.garteren.navigation.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.navigation.app.LatestDestinationsAdapter;
import com.garteren.navigation.app.LatestFavoritesDestinationsAdapter;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.AlertDialogFactory;
import com.garteren.navigation.app.util.DestinationHandler;
import com.garteren.navigation.domain.AddressItem;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.StartNavigationHelper;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigation.segin.Station;
import com.garteren.navigation.segin.UserDataAccess;

public class FavoritesActivity extends BaseActivity implements ActionBar.TabListener {
	/**
	 * Request code for the map screen, used only in route-add mode, so that onActivityResult can
	 * recognise the map's reply.
	 */
	private static final int REQUEST_LOCATION_ON_MAP = 42;
	/**
	 * Key under which a Station travels in the map request bundle and in the result intents sent
	 * back to the caller.
	 */
	private static final String STATION_BUNDLE = "Station";

	protected static final int NEW_FAVORITE_NAME_EDIT_TEXT_ID = 1291929;
	
	private DestinationHandler destinationHandler;
	private UserDataAccess userDataAccess;

	private View addButton;
	private Resources resources;
	private ListView listViewLatestDestinations;
	private TextView textViewLatestDestinationSeparator;
	
	/**
	 * Position of the last long-pressed row; while it is still -1, onCreateContextMenu builds no
	 * menu.
	 */
	private int selectedAddressPosition = -1;
	private ArrayAdapter<Station> latestDestinationsAdapter;
	/**
	 * Target of the context menu actions, set when the menu is built or a row is tapped; dialog
	 * listeners read currentStation when their button is pressed, not when the dialog is created.
	 */
	private AddressItem currentAddressItem = null;
	private Station currentStation = null;
	private ActionBar actionBar;
	private ActionBar.Tab tabLatestDestinations;
	private ActionBar.Tab tabFavorites;
	/**
	 * Selects which tab's content is shown; it also decides the adapter class, empty-list text,
	 * title and context menu variant.
	 */
	private FavoritesMode favoritesMode = FavoritesMode.previousDestinations;
	/**
	 * Caller's purpose: normal navigation, or picking a stop for a route, in which case a tap
	 * returns the station instead of navigating.
	 */
	private AddressSearchMode mode = AddressSearchMode.normalDestinationMode;
	
	public FavoritesActivity() {
		super(true);
	}
	
	private void resolveAddressSearchMode() {
		// Without the extra, the screen falls back to normal navigation behaviour.
		if(getIntent().hasExtra("ADDRESS_SEARCH_MODE"))
		{
			mode = (AddressSearchMode) getIntent().getParcelableExtra("ADDRESS_SEARCH_MODE");
		}
		else
		{
			mode = AddressSearchMode.normalDestinationMode;
		}
		
	}
	
	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		
		resources = getResources();
		
		// Both modes must be known before the title, adapter, empty text and add button are set up
		// below.
		resolveFavoritesMode();
		resolveAddressSearchMode();
		
		setContentView(R.layout.favorites);
		initActionBar();
		
		addButton = findViewById(R.id.buttonAddFavorite);
		
		// userDataAccess must be assigned before prepareLastDestinationListView, which passes it
		// to the adapter.
		userDataAccess = Kernel.getInstance().getUserDataAccess();
		destinationHandler = new DestinationHandler(this, userDataAccess);
				
        // This finds the ListView, so it has to run before prepareLastDestinationListView, which
        // sets the adapter on that view.
        initializeDialog();
        prepareLastDestinationListView();
		
        addTabulators();
        
		// The add button's visibility is set here as well as in onTabSelected, so it is correct
		// even if selecting the tab does not trigger that callback.
		if(favoritesMode == FavoritesMode.favoriteDestinations) {
			actionBar.selectTab(tabFavorites);
			// In route-add mode the screen only picks an existing destination, so adding a
			// favorite is not offered.
			if(mode == AddressSearchMode.routeAddDestination)
			{
				addButton.setVisibility(View.GONE);
				
			}
			else
			{
				addButton.setVisibility(View.VISIBLE);
			}
			
		}
		else {
			actionBar.selectTab(tabLatestDestinations);
			addButton.setVisibility(View.GONE);
		}
	}
	
    @Override
    protected void initActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Tab navigation mode is required for the tabs that addTabulators adds.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		setActionBarDefaultApplicationIcon();
		setActionBarDefaultApplicationTitle();
	
		setActionBarTitle();
    }

	private void setActionBarTitle() {
		// In route-add mode the route title is shown whatever tab is active; otherwise the title
		// follows the tab.
		switch (mode) {
		case routeAddDestination:
			actionBar.setTitle(R.string.dlg_address_summary_title_route_add_station);
			break;
		default:
			if(favoritesMode == FavoritesMode.favoriteDestinations){
				actionBar.setTitle(R.string.menu_start_quicktarget_favorites_description);
			}
			else
			{
				actionBar.setTitle(R.string.dlg_startNavigation_latest_destinations);
			}
			break;
		}
	}

	@Override
	protected void onResume() {
        // The empty view and the adapter are refreshed every time the activity comes back to the
        // foreground, for example after the add-favorite screen closes.
        setEmptyListView();
		latestDestinationsAdapter.notifyDataSetChanged();
		super.onResume();
	}
	
	/**
	 * Packs the station under STATION_BUNDLE, sets it as the RESULT_OK result and closes the
	 * screen.
	 */
	private void setStationResultAndFinish(Station station)
	{
		Bundle bundle = new Bundle();
		bundle.putParcelable(STATION_BUNDLE,station);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Uses the layout's android.R.id.empty view, with text that depends on the current tab.
	 */
	private void setEmptyListView() {
		LinearLayout emptyView = (LinearLayout)findViewById(android.R.id.empty);
        TextView textViewEmptyMessage = (TextView)emptyView.findViewById(R.id.emptyMessage);
        if(favoritesMode == FavoritesMode.favoriteDestinations) {
            textViewEmptyMessage.setText(R.string.dlg_favourites_noFavorites);
        }
        else {
            textViewEmptyMessage.setText(R.string.dlg_favourites_noPreviousDestinations);
        }
        listViewLatestDestinations.setEmptyView(emptyView);
	}
	
	private void addTabulators() {
		// keep mode because variable would be overwritten while setting the title of the tab
		FavoritesMode mode = favoritesMode;
		
		// The latest-destinations tab is added first and the favorites tab second.
		tabLatestDestinations = actionBar.newTab();
		String labelLastDestinations = getResources().getString(R.string.dlg_startNavigation_latest_destinations);
		tabLatestDestinations.setText(labelLastDestinations);
		tabLatestDestinations.setTabListener(this);
		actionBar.addTab(tabLatestDestinations);
		
		tabFavorites = actionBar.newTab();
		String labelFavorites = getResources().getString(R.string.menu_start_quicktarget_favorites_description);
		tabFavorites.setText(labelFavorites);
		tabFavorites.setTabListener(this);
		actionBar.addTab(tabFavorites);
		
		// apply mode after setting the title of the tabs
		favoritesMode = mode;
	}

	private void resolveFavoritesMode() {
		// Without the extra, the screen opens on the previous-destinations tab.
		if(getIntent().hasExtra(FavoritesMode.BUNDLE_KEY)) {
			favoritesMode = getIntent().getParcelableExtra(FavoritesMode.BUNDLE_KEY);
		}
		else {
			favoritesMode = FavoritesMode.previousDestinations;
		}
	}
	  
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	if(view == listViewLatestDestinations)
    	{
    		// The position comes from the long-click listener, which runs before the menu is
    		// built.
    		if(selectedAddressPosition != -1)
    		{
    			MenuInflater inflater = getMenuInflater();
    			inflater.inflate(R.menu.start_navigation_context_menu, menu);
    			
    			// Station and AddressItem are cached here so that every menu action and dialog
    			// works on the row that was long-pressed.
    			currentStation = latestDestinationsAdapter.getItem(selectedAddressPosition);
    			currentAddressItem = new AddressItem(currentStation);
    			
    			// A route stop is being picked, so direct navigation is removed from the menu.
    			if(mode == AddressSearchMode.routeAddDestination){
    				menu.removeItem(R.id.contextmenu_search_navigate);
    			}
    			
    			if(favoritesMode == FavoritesMode.previousDestinations){
    				generateContextMenuForNormalMode(menu);
    			}
    			else if(favoritesMode == FavoritesMode.favoriteDestinations) {
    				generateContextMenuForShowFavorites(menu);
    			}
    			
    			menu.setHeaderTitle(currentAddressItem.getTitleString());
    		}
    	}
    }

	private void generateContextMenuForNormalMode(ContextMenu menu) {
		// Home or office stations cannot also be favorites, so the favorite item is hidden for
		// them; for an existing favorite the same item is relabelled to delete it.
		if(currentStation.isHome() || currentStation.isOffice())
		{
			menu.findItem(R.id.contextmenu_search_addFavorites).setVisible(false);
		}
		else if(currentStation.isFavorite())
		{
			menu.findItem(R.id.contextmenu_search_addFavorites).setTitle(R.string.contextmenu_search_deleteFavorite);;
		}
		
		// Home and office items become toggles: they are relabelled to delete when the station
		// already holds that role.
		if(currentStation.isHome())
		{
			menu.findItem(R.id.contextmenu_search_setHome).setTitle(R.string.contextmenu_search_deleteHome);
		}
		
		if(currentStation.isOffice())
		{
			menu.findItem(R.id.contextmenu_search_setOffice).setTitle(R.string.contextmenu_search_deleteOffice);;
		}
	}

	private void generateContextMenuForShowFavorites(ContextMenu menu) {
		if(currentStation.isHome() || currentStation.isOffice())
		{
			menu.findItem(R.id.contextmenu_search_addFavorites).setVisible(false);
		}
		else if(currentStation.isFavorite())
		{
			menu.findItem(R.id.contextmenu_search_addFavorites).setTitle(R.string.contextmenu_search_deleteFavorite);;
		}
		
		// The favorites tab offers no home, office or delete actions; only the favorite toggle and
		// the other items not hidden here remain.
		menu.findItem(R.id.contextmenu_search_setHome).setVisible(false);
		menu.findItem(R.id.contextmenu_search_setOffice).setVisible(false);
		menu.findItem(R.id.contextmenu_search_delete).setVisible(false);
		menu.findItem(R.id.contextmenu_search_deleteAll).setVisible(false);
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.contextmenu_search_navigate:
			startNavigation();
			break;
		case R.id.contextmenu_search_showInMap:
			showInMap();
			break;
		case R.id.contextmenu_search_setHome:
			handleHomeContextMenu();
			break;
		case R.id.contextmenu_search_setOffice:
			handleOfficeContextMenu();
			break;
		case R.id.contextmenu_search_addFavorites:
			handleFavoritesContextMenu();
			break;
		case R.id.contextmenu_search_delete:
			handleDeleteLastDestinationContextMenu();
			break;
		case R.id.contextmenu_search_deleteAll:
			handleDeleteAllLastDestinationsContextMenu();
			break;
		}
    	
    	// Returns the superclass result whether or not one of the cases above handled the item.
    	return super.onContextItemSelected(item);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode) {
    	// Only a RESULT_OK reply from the map request is handled; any other result is ignored.
    	case REQUEST_LOCATION_ON_MAP:
    		if(resultCode == RESULT_OK) {
    			handleActivityResultLocationOnMap(data);
    		}
    		break;
    	}
    }
    
	private void handleActivityResultLocationOnMap(Intent data) {
		// Only in route-add mode is the map's reply forwarded: its extras, including the chosen
		// station, are passed back to the caller unchanged and this screen closes.
		switch(mode) {
		case routeAddDestination:
			if(data.hasExtra(STATION_BUNDLE))
			{
				Intent intent = new Intent();
				intent.putExtras(data.getExtras());
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
	}

	private void showInMap() {
        Station station = currentAddressItem.getStation();
        
        Bundle data = new Bundle();
        data.putParcelable(STATION_BUNDLE, station);
        data.putBoolean("ShowStationInfo", true);
        // In route-add mode the map is opened for a result so that a station picked there comes
        // back through onActivityResult; otherwise the map is only shown.
        if(mode == AddressSearchMode.routeAddDestination){
        	data.putParcelable("ADDRESS_SEARCH_MODE", AddressSearchMode.routeAddDestination);
			Kernel.getInstance().RequestActionForResult(StateID.StateLocationOnMap,REQUEST_LOCATION_ON_MAP, this, data);
		}
		else
		{
			Kernel.getInstance().RequestAction(StateID.StateLocationOnMap, this, data);
		}
    }

	private void handleFavoritesContextMenu() {
		// Toggle: an existing favorite asks for removal, any other station asks for a favorite
		// name.
		if (currentAddressItem.getStation().isFavorite()) {
			deleteFavoriteDestination();
		}
		else {
			showInsertNewFavoriteNameDialog();
		}
	}

	private void handleDeleteLastDestinationContextMenu() {
		// don't delete home, office, and favorites
		if(currentStation.isFavorite() || currentStation.isHome() || currentStation.isOffice()) {
			// These stations stay stored; only their navigation counter is reset.
			userDataAccess.resetNavigationCounter(currentStation);
		}
		else {
			userDataAccess.deleteDestination(currentStation);
		}
		
		actualizeDestinationList();
	}
	
	private void handleDeleteAllLastDestinationsContextMenu() {
		// Runs only after confirmation. All counters are reset first, then the non-special
		// destinations are deleted.
		DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				userDataAccess.resetNavigationCounterOfAllDestinations();
				userDataAccess.deleteAllNonSpecialDestinations();
				actualizeDestinationList();
			}
		};
		
		String dialogTitle = resources.getString(R.string.menu_main_actionbar_quick_target_delete_all_last_destinations_title);
		String dialogQuestion = resources.getString(R.string.menu_main_actionbar_quick_target_delete_all_last_destinations_question);
		
		destinationHandler.showYesNoDialog(deleteListener, dialogTitle, dialogQuestion);
	}
		
	/**
	 * Shows a name dialog. OK marks currentStation as a favorite under the typed name, which is at
	 * most 50 characters and may be empty, then saves it and refreshes the list.
	 */
	public void showInsertNewFavoriteNameDialog() {
		AlertDialog.Builder builder = AlertDialogFactory.createAlertDialogBuilder(
				this, 
				R.string.contextmenu_search_newFavoriteNameHeader,
				R.string.contextmenu_search_newFavoriteName);
		
		// Set an EditText view to get user input
		final EditText text = new EditText (this);
		text.setSelected(true);
		text.setId(NEW_FAVORITE_NAME_EDIT_TEXT_ID);
		text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
		
		builder.setView(text);
		
		builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String valueText = text.getText().toString();
				currentStation.setIsFavorite(true);
				currentStation.setFavoriteName(valueText);
				userDataAccess.modifyDestinationState(currentStation);
				actualizeDestinationList();
			}
		});
		
		builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		
		final AlertDialog alertDialog = builder.create();
		// Forces the soft keyboard open as soon as the name field gets focus.
		text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean gainedFocus) {
				if(gainedFocus) {
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		
		alertDialog.show();
	}	
	
	private void deleteFavoriteDestination() {
		// Runs only after confirmation: clears the favorite flag and name and saves the station.
		DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				currentStation.setIsFavorite(false);
				currentStation.setFavoriteName("");
				userDataAccess.modifyDestinationState(currentStation);
				actualizeDestinationList();
			}
		};
		
		String dialogTitle = resources.getString(R.string.menu_main_actionbar_quick_target_favorite_delete_title);
		String dialogQuestion = resources.getString(R.string.menu_main_actionbar_quick_target_favorite_delete_question);
		
		destinationHandler.showYesNoDialog(deleteListener, dialogTitle, dialogQuestion);
	}

	private void handleOfficeContextMenu() {
		// Toggle: an existing office asks for removal, any other station becomes the new office.
		if(currentAddressItem.getStation().isOffice()) {
			deleteOfficeDestination();
    	}
    	else {
    		setNewOfficeDestination(currentStation);
    	}
	}
	
	private void setNewOfficeDestination(final Station office) {
		// A non-empty name on the stored office destination means an office is already set, so the
		// user confirms the replacement first.
		if(userDataAccess.getOfficeDestination().getName().length() >0)
		{
			DialogInterface.OnClickListener replaceListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					defineNewOfficeDestination(office);
				}
			};
		
			destinationHandler.askForReplaceOfficeDestination(replaceListener);
		}
		else
		{
			defineNewOfficeDestination(office);
		}
	}

	private void defineNewOfficeDestination(Station station) {
		// The previous office is unflagged and saved before the new one is flagged; the new
		// station also loses its home flag, so it never holds both roles.
		Station office = userDataAccess.getOfficeDestination();
		if(office.getName().length() > 0)
		{
			office.setIsOffice(false);
			userDataAccess.modifyDestinationState(office);
		}
		
		station.setIsOffice(true);
		station.setIsHome(false);
        userDataAccess.modifyDestinationState(station);
        
        actualizeDestinationList();
	}

	private void defineNewHomeDestination(Station station) {
		// Same steps as defineNewOfficeDestination: the old home is unflagged, and the new home
		// loses any office flag.
		Station home = userDataAccess.getHomeDestination();
		if(home.getName().length() > 0)
		{
			home.setIsHome(false);
			userDataAccess.modifyDestinationState(home);
		}
		
		station.setIsHome(true);
		station.setIsOffice(false);
        userDataAccess.modifyDestinationState(station);
        
        actualizeDestinationList();
	}

	/**
	 * Only notifies the adapter; no data is queried here.
	 */
	private void actualizeDestinationList() {
		latestDestinationsAdapter.notifyDataSetChanged();
	}

	private void handleHomeContextMenu() {
		// Toggle: an existing home asks to be cleared after confirmation, any other station
		// becomes home, with a replace prompt if a home is already set.
		if(currentAddressItem.getStation().isHome()) {
			DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					currentStation.setIsHome(false);
					userDataAccess.modifyDestinationState(currentStation);
					actualizeDestinationList();
				}
			};
			
			String dialogTitle = resources.getString(R.string.menu_main_actionbar_quick_target_home_delete_title);
			String dialogQuestion = resources.getString(R.string.menu_main_actionbar_quick_target_home_delete_question);
			
			destinationHandler.showYesNoDialog(deleteListener, dialogTitle, dialogQuestion);
		}
		else {
			setNewHomeDestination(currentStation);
		}
	}
	
	private void setNewHomeDestination(final Station home)
	{
		if(userDataAccess.getHomeDestination().getName().length() > 0)
		{
			DialogInterface.OnClickListener replaceListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					defineNewHomeDestination(home);
				}
			};
		
			destinationHandler.askForReplaceHomeDestination(replaceListener);
		}
		else
		{
			defineNewHomeDestination(home);
		}
	}

	private void deleteOfficeDestination() {
		DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				currentStation.setIsOffice(false);
				userDataAccess.modifyDestinationState(currentStation);
				actualizeDestinationList();
			}
		};
		
		String dialogTitle = resources.getString(R.string.menu_main_actionbar_quick_target_office_delete_title);
		String dialogQuestion = resources.getString(R.string.menu_main_actionbar_quick_target_office_delete_question);
		
		destinationHandler.showYesNoDialog(deleteListener, dialogTitle, dialogQuestion);
	}
	
	private void prepareLastDestinationListView() {
		// Called again on every tab switch, so the ListView always gets a fresh adapter matching
		// favoritesMode.
		if(favoritesMode != FavoritesMode.favoriteDestinations) {
			latestDestinationsAdapter = new LatestDestinationsAdapter(
					this,
					userDataAccess);
		}
		else {
			latestDestinationsAdapter = new LatestFavoritesDestinationsAdapter(
					this,
					userDataAccess);
		}
		
		listViewLatestDestinations.setClickable(true);
		listViewLatestDestinations.setAdapter(latestDestinationsAdapter);
	}
	
	private void initializeDialog() {
		listViewLatestDestinations = (ListView)findViewById(R.id.listViewLatestDestinations);
		textViewLatestDestinationSeparator = (TextView)findViewById(R.id.textViewLatestDestinationSeparator);
		
		setListenersToListView();
		// Registering the list makes a long press open the context menu built in
		// onCreateContextMenu.
		registerForContextMenu(listViewLatestDestinations);
		
		initializeDialogelementsToAddressSearchMode();
	}

	private void initializeDialogelementsToAddressSearchMode() {
		// The separator is hidden here only, at start-up; tab switches do not change it.
		if(favoritesMode != FavoritesMode.favoriteDestinations) {
			textViewLatestDestinationSeparator.setVisibility(View.GONE);
		}
	}

	private void setListenersToListView() {
		AdapterView.OnItemClickListener listenerLatestDestinations = generateLatestDestinationsOnItemClickListener();
    	listViewLatestDestinations.setOnItemClickListener(listenerLatestDestinations);
    	
    	AdapterView.OnItemLongClickListener listenerLatestDestinationsLongClick = generateLatestDestinationsOnItemLongClickListener();
    	listViewLatestDestinations.setOnItemLongClickListener(listenerLatestDestinationsLongClick);
	}

	private AdapterView.OnItemLongClickListener generateLatestDestinationsOnItemLongClickListener() {
		return new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(
					AdapterView<?> parent, 
					View view,
					int position, 
					long id) {
				// Returning false leaves the long press unconsumed, so the list still opens its
				// context menu.
				selectedAddressPosition = position;
				
				return false;
			}
		};
	}
	
    private AdapterView.OnItemClickListener generateLatestDestinationsOnItemClickListener() {
    	return new AdapterView.OnItemClickListener() {
    		public void onItemClick(
    				AdapterView<?> parent, 
    				View view,
    				int position, 
    				long id) {
			// Normal mode navigates to the tapped station; route-add mode returns it to the
			// caller. Any other mode does nothing on a tap.
			if(mode == AddressSearchMode.normalDestinationMode) { 
				currentStation = latestDestinationsAdapter.getItem(position);
				currentAddressItem = new AddressItem(currentStation);
			
				startNavigation();
			}
			else if(mode == AddressSearchMode.routeAddDestination) { 
				setStationResultAndFinish(latestDestinationsAdapter.getItem(position));
			}
    		}
    	};
    }
	
    protected void startNavigation() {
    	Station station = currentAddressItem.getStation();
    	
    	// Home stations start navigation directly; every other station goes through the arrival
    	// board search first.
    	if(!station.isHome()) {
    		StartNavigationHelper.startNavigationWithArrivalBoardSearch(
    				station, 
    				this, 
    				345214323);
    	}
    	else {    		
    		StartNavigationHelper.startNavigation(
    				station, 
    				this, 
    				345214323);
    	}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The favorites tab shows the add button unless a route stop is being picked; the
		// previous-destinations tab always hides it.
		if(tab == tabFavorites) {
			favoritesMode = FavoritesMode.favoriteDestinations;
			if(mode == AddressSearchMode.routeAddDestination){
				addButton.setVisibility(View.GONE);
			}
			else
			{
				addButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			favoritesMode = FavoritesMode.previousDestinations;
			addButton.setVisibility(View.GONE);
		}
		// After favoritesMode changes, the adapter, empty text and title are rebuilt in turn so
		// they match the new tab.
		prepareLastDestinationListView();
		actualizeDestinationList();
        setEmptyListView();
        setActionBarTitle();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}


	/**
	 * Opens the address summary screen in define-favorite mode, where a new favorite is created.
	 */
	public void onButtonBar_addFavoriteClick(View view) {
		Bundle data = new Bundle();
		data.putParcelable("ADDRESS_SEARCH_MODE", AddressSearchMode.defineFavoriteDestination);
		Kernel.getInstance().RequestAction(StateID.StateAddressSummary, FavoritesActivity.this, data);
	}
}

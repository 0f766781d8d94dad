/*
 * Hosts the navigation map screen and ties the map view, the kernel's navigation, guidance and GPS
 * services, and the dialogs that follow route calculation together. onAfterKernelCheck does the
 * one-time setup: the map view, the preference listener, the control manager, the split-screen
 * assistant drawer, and the two process observers that receive route calculation and rerouting
 * progress. The single progressDialog field is shared by startNavigation, resumeNavigation and
 * both observers, and progressDialogForReRouting records which of them opened it. Incoming intents
 * are acted on only once two flags are both set, mapInitializedAndDrawn by onFirstTimeDrawn and
 * resumed by onResume or onPostResume, so whichever of these events comes last triggers the
 * handling. onPause clears both flags, dismisses the tracked dialogs and stops map rendering.
 */
package com.garteren.navigation.app.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.AssistantsAdapter;
import com.garteren.navigation.app.Conditional;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.RegistrationHelper;
import com.garteren.navigation.app.controls.NavigationControlManager;
import com.garteren.navigation.app.dialog.LicenseExpiredWarningDialog;
import com.garteren.navigation.app.dialog.LicenseExpiringWarningDialog;
import com.garteren.navigation.app.dialog.MapSettingsDialog;
import com.garteren.navigation.app.dialog.VolumeDialog;
import com.garteren.navigation.app.intents.BCRIntentParser;
import com.garteren.navigation.app.intents.GeoIntentParser;
import com.garteren.navigation.app.util.AlertDialogFactory;
import com.garteren.navigation.app.view.ZoomButtons;
import com.garteren.navigation.debug.GPSDebugView;
import com.garteren.navigation.download.FeatureExpirationChecker;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.sdk.GeoPosition;
import com.garteren.navigation.sdk.MapView;
import com.garteren.navigation.sdk.NavigationException;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.sdk.OnInitializeListener;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.Assistant;
import com.garteren.navigation.segin.EVRangeListener;
import com.garteren.navigation.segin.ErrorCode;
import com.garteren.navigation.segin.ExternalAppIntent;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.MapViewNavigation;
import com.garteren.navigation.segin.NavigationService;
import com.garteren.navigation.segin.ProcessObserver;
import com.garteren.navigation.segin.SpeakerEngineManager;
import com.garteren.navigation.segin.StartNavigationHelper;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigation.segin.Station;
import com.garteren.navigation.segin.exception.LicenseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * The main activity that is the base activity for the navigation.
 */
public class MainActivity extends LifecycleNotifierActivity implements TextToSpeech.OnInitListener, 
											SharedPreferences.OnSharedPreferenceChangeListener, OnInitializeListener {
	// assistant labels
	public static final String ASSISTANT_NONE = "None"; 
	/**
	 * Each label is matched against the entries of the splitScreenAssistantValues resource array
	 * and is the value stored in the active_splitscreen_assistant preference; getAssistants has
	 * one show check per label.
	 */
	public static final String ASSISTANT_PTA = "PTA"; 
	public static final String ASSISTANT_PETROL = "Petrol"; 
	public static final String ASSISTANT_PETROL_FILTERED = "PetrolFiltered"; 
	public static final String ASSISTANT_TRAFFIC = "Traffic"; 
	public static final String ASSISTANT_EV_INFO = "EVInfo";
	public static final String ASSISTANT_TRUCK_PARKING = "TruckParking"; 
	public static final String ASSISTANT_CHARGING_POINTS = "ChargingPoints"; 
	/**
	 * Used to display dialogs for calculating routes and reRouting
	 */
	private ProgressDialog progressDialog;
	/**
	 * The view that is used to show the map
	 */
	private MapViewNavigation mapView;
	/**
	 * A progress dialog is used either to calculate route or to reRouting
	 */
	private Boolean progressDialogForReRouting = false;
	/**
	 * The previous slide offset of the drawer. Rendering of the map is
	 * suspended while the drawer is being opened.
	 */
	private float previousDrawerState = 0;
	
	/**
	 * These drawer views are found in initializeDrawer and stay null until it runs, which is why
	 * updatePoiAssistantStuff returns early when drawerLayout is null.
	 */
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private View drawerView;
	private View drawerOpener;
	private View drawerCloser;
	private TextView assistantsHeader;
	private DrawerLayout.DrawerListener drawerListener;
	
	/**
	 * Created in onResume only when an EV profile is available, then removed from the isochrone
	 * service and deleted in onPause, so at most one is registered at a time.
	 */
	private ProcessObserver isochroneObserver = null;
	
	/**
	 * The route calculation observer is registered with the navigation service and the guidance
	 * observer with the guidance info service; onDestroy unregisters and deletes both.
	 */
	private CalcRouteObserver calcRouteObserver;
	private ProcessObserver guidanceObserver;
	public Handler handler;
	/**
	 * Used to allow or disallow display of the route proposal dialog
	 */
	public static boolean allowRouteProposalMessage = true;
	/**
	 * Holds the volume control stream that was active before onResume switched to the music
	 * stream, so that onPause can restore it.
	 */
	private int oldStreamType;
	/**
	 * Keeps a route failure dialog from being shown again while one is pending; it is set when a
	 * failure is reported and cleared only by the buttons of the route error dialog.
	 */
	private boolean isShowingRouteNotCalculatable = false;
	/**
	 * Set once the map has been drawn for the first time; intents are
	 * only handled after that.
	 */
	private boolean mapInitializedAndDrawn = false;
	/**
	 * Set in onResume and onPostResume and cleared in onPause; together with
	 * mapInitializedAndDrawn it gates handleIntentsAfterMapAndActivityIsInitialized.
	 */
	private boolean resumed = false;
	
	/**
	 * Keys of the intent extras read by handleIntent; the geo action writes its parsed position
	 * back under these keys before it is treated as a plain start-navigation action.
	 */
	public static final String ACTION_PARAM_LONGITUDE = "longitude";
	public static final String ACTION_PARAM_LATITUDE = "latitude";
	public static final String ACTION_PARAM_NAME = "name";
	/**
	 * executes the transferred destination as tour and starts the calculation of the route.
	 */
	public static final String ACTION_START_NAVIGATION = "startNavigation";
	/**
	 * executes the transferred destination as tour and starts the calculation of the route without overview.
	 */
	public static final String ACTION_START_NAVIGATION_NO_OVERVIEW = "startNavigationNoOverview";
	/**
	 * executes the transferred geo destination as tour and starts the calculation of the route.
	 */
	public static final String ACTION_START_NAVIGATION_GEO = "startNavigationGeo";
	/**
	 * executes the transferred .bcr file as tour.
	 */
	public static final String ACTION_START_NAVIGATION_BCR = "startNavigationBCR";
	
	/**
	 * allowNoGpsAvailableMessage is consumed once in
	 * handleIntentsAfterMapAndActivityIsInitialized. allowNavigationResumableMessage is cleared
	 * when the resume question is answered, when navigation resumes automatically, or when
	 * startNavigation runs.
	 */
	public static boolean allowNoGpsAvailableMessage = false;
	public static boolean allowNavigationResumableMessage = true;
	
	/**
	 * The dialog that proposes a better route.
	 */
	private AlertDialog routeProposolDialog;
	
	/**
	 * The dialog that asks whether an interrupted navigation should be resumed. Necessary to dismiss
	 * the dialog when the activity is paused.
	 */
	private AlertDialog resumeNavigationDialog;
	
	/**
	 * The dialog that is displayed when no gps position is available. Necessary to dismiss the dialog when the activity is paused.
	 */
	private AlertDialog noGpsAvailableDialog;
	
	/**
	 * Kept as fields only so onPause can dismiss them when they are still showing.
	 */
	private AlertDialog licenseExpiringWarningDialog;
	private AlertDialog licenseExpiredWarningDialog;
	
	/**
	 * Default shared preferences; they are assigned in onAfterKernelCheck and read again in
	 * onResume.
	 */
	private SharedPreferences preferences;
	
	/**
	 * Assigned in onAfterKernelCheck; showNoGpsAvailableMessage reads its message text from it.
	 */
	private Resources resources;
	
	// the list of buttons of the button bar
	protected static final int[] buttonBarButtons = {
			R.id.skipStation,
			R.id.NavigationMapButton, 
            R.id.startDestinationApp,
            R.id.mainMenuButton, 
            R.id.button_bar_stop_navigation, 
            R.id.button_bar_volume, 
            R.id.button_bar_map, 
            R.id.button_bar_menue
	};
	/**
	 * Created in onAfterKernelCheck. It is added as a lifecycle listener and set as the map's user
	 * interaction listener, and onResume asks its manageAssistants whether to force a reroute.
	 */
	private NavigationControlManager controlManager;
	
	/**
	 * Built at the end of onAfterKernelCheck and adapted to the current GPS mode there and again
	 * on every onResume.
	 */
	private GPSDebugView gpsView = null;
	
	/**
	 * With the flag false, logRendering writes nothing, so the lifecycle trace calls cost only
	 * their string building.
	 */
	private boolean logRendering = false;
	private void logRendering(String msg) {
		if (logRendering) 
			Log.d("OpalRenderer", "[" + this.getClass().getSimpleName() + "]: " + msg);
	}
	
	/**
	 * The argument is the navigation_controls_description_enabled preference. When it is false,
	 * each listed button found in the current layout gets a single space as its text, and ids
	 * missing from the layout are skipped. When it is true the labels are left as the layout sets
	 * them.
	 */
	protected void updateButtonBarButtons(boolean b) {
		// hide the button labels when descriptions are disabled
		if (!b) {
			for (int i : buttonBarButtons) {
				Button button = (Button) findViewById(i);
				if (button != null)
					button.setText(" ");
			}
		}
	}
	
	public MainActivity() {
		super(false);
	}

	/**
	 * The control manager is created and added as a lifecycle listener before
	 * super.onAfterKernelCheck is called, and the drawer is built after that call. The remaining
	 * setup registers the preference listeners and both process observers, then applies the
	 * locale, metric and button label settings.
	 */
	@Override
	public void onAfterKernelCheck(Bundle savedInstanceState) {
		setContentView(R.layout.main);
			
		mapView = (MapViewNavigation) findViewById(R.id.mapview);
        mapView.setOnInitializeListener(this);
        mapView.setShowTrafficIconsOnlyOnRoute(true);
        
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(this);

		// The control manager is built from the kernel's GPS, guidance info and TTS lifecycle
		// services, which it shares with this activity.
		controlManager = new NavigationControlManager(this, 
				Kernel.getInstance().getGPSService(),
				Kernel.getInstance().getGuidanceInfoService(), 
				Kernel.getInstance().getTTSLifecycle());
		addLifecycleListener(controlManager);
		
		super.onAfterKernelCheck(savedInstanceState);

		//
		// Customize drawer
		//
		
		initializeDrawer();
		mapView.setUserInteractionListener(controlManager);
		
		resources = getResources();

		// offline registration
    	if(Application.useOfflineRegistration()) {
    		try {
				Kernel.getInstance().getRegistration().registrate(true);
			} catch (LicenseException e) {
				RegistrationHelper.getNoLicenseDialog(this, e.getError()).show();
			}
    	}
    	
    	mapView = (MapViewNavigation) findViewById(R.id.mapview);
        mapView.setOnInitializeListener(this);
        
        // The map view listens for preference changes as well; onDestroy removes both it and this
        // activity as listeners.
        preferences.registerOnSharedPreferenceChangeListener(mapView);
    	
		calcRouteObserver = new CalcRouteObserver();
		
		// never show overview if ensure navigation is enabled
		if (Kernel.getInstance().getNavigationService().isEnsureNavigationEnabled()) {
			calcRouteObserver.setShowOverview(false);
		}
        
        guidanceObserver = createGuidanceObserver();
        Kernel.getInstance().getGuidanceInfoService().registerProcessObserver(guidanceObserver);
		
        Kernel.getInstance().getNavigationService().registerProcessObserver(calcRouteObserver);
		
		// Sets the  format for the navigation output according to the currently selected locale
		final DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
		final DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		final char distanceSeparator = dfs.getDecimalSeparator();
		Kernel.getInstance().getGuidanceInfoService().setDistanceSeparator(distanceSeparator);
		
		ZoomButtons zoomButtons = (ZoomButtons) findViewById(R.id.buttons_zoom);
		zoomButtons.setMapView(getMapView());

		// The metric is applied once here, and onSharedPreferenceChanged applies it again whenever
		// system_metric changes.
		setMetricBySystemPreferences();
		updateButtonBarButtons(preferences.getBoolean("navigation_controls_description_enabled", true));

		gpsView = new GPSDebugView(this);
		gpsView.adaptView(Kernel.getInstance().getGPSService().getGPSMode());
	}
	
	/**
	 * Builds the assistant list once and wires the drawer's slide listener, item clicks, opener
	 * and closer. Map rendering is suspended while the drawer opens or is open and resumed when it
	 * closes. previousDrawerState is what tells an opening slide from a closing one.
	 */
	private void initializeDrawer() {
		final ArrayList<Assistant> assistants = getAssistants();
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		drawerList = (ListView) findViewById(R.id.drawerlist);
		assistantsHeader = (TextView) findViewById(R.id.assistantsHeader);
		drawerView = findViewById(R.id.drawer);
		drawerOpener = findViewById(R.id.drawerOpener);
		drawerCloser = drawerLayout.findViewById(R.id.drawerCloser);
		
		// if extappbar is running and displays on the right side, make assistants fit next to extappbar
		if (extappBarService.getIsExternalServiceRunning() && Application.getScreenOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
			Context context = Application.getContext();
			ViewGroup.LayoutParams params = drawerView.getLayoutParams();
			int assistantBarSize = PreferenceManager.getDefaultSharedPreferences(context).getInt("extappbar_width", 0);
			params.width = params.width + assistantBarSize;
			drawerView.setLayoutParams(params);
			drawerView.requestLayout();
		}
		
		drawerListener = new DrawerLayout.DrawerListener () {
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// in tracking mode the header and the list are hidden
				if (Kernel.getInstance().getNavigationService().isTrackingMode()) {
					assistantsHeader.setVisibility(View.GONE);
					drawerList.setVisibility(View.GONE);					
				} else {
					assistantsHeader.setVisibility(View.VISIBLE);
					drawerList.setVisibility(View.VISIBLE);					
				}
				
				// Only a growing offset suspends rendering: 0.3 after 0.2 suspends it, but 0.2
				// after 0.3 does not resume it. Resuming is left to onDrawerClosed, to STATE_IDLE
				// in onDrawerStateChanged, and to the item and closer clicks.
				if (slideOffset > previousDrawerState) {
					getMapView().setDoNotRender(true);
				}
				
				previousDrawerState = slideOffset;
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				getMapView().setDoNotRender(true);
				
				previousDrawerState = 1.0f;
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				getMapView().setDoNotRender(false);

				previousDrawerState = 0.0f;
			}
			
			@Override
			public void onDrawerStateChanged(int newState) {
				// Update the list of assistants, we do that here instead of onDrawerOpened and
				// onDrawerClosed because the list already has to have the intended entries when 
				// the slide animation of the drawer is played.
				if (newState == DrawerLayout.STATE_DRAGGING && !drawerLayout.isDrawerVisible(drawerView)) {
					AssistantsAdapter adapter = (AssistantsAdapter) drawerList.getAdapter();
					adapter.clear();
					for(Assistant a : getAssistants()) {
						adapter.add(a);
					}				
				}
				
				// Settling in any state other than open, for example after a drag that is released
				// before the drawer opens, turns rendering back on.
				if (newState == DrawerLayout.STATE_IDLE && !drawerLayout.isDrawerOpen(drawerView)) {
					getMapView().setDoNotRender(false);

					previousDrawerState =0.0f;

				}
			}
		};
		
		AssistantsAdapter adapter = new AssistantsAdapter(this, R.layout.drawer_list_item, assistants);
		
		drawerList.setAdapter(adapter);
	
		drawerLayout.setDrawerListener(drawerListener);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		
		// Picking an entry stores its value in the active_splitscreen_assistant preference; the
		// change listener then calls updatePoiAssistantStuff to lay out the map for that
		// assistant.
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mapView.finishMapInteractionTimer();
				
				// The adapter works on the list built at setup, so the refills by the opener and
				// the drag keep it in step with the positions.
				String assistantValue = assistants.get(position).getValue();
				
				// Choosing none also clears the POI line search filter by setting its id to -1.
				if (assistantValue.equalsIgnoreCase("none")) {
					Kernel.getInstance().getPOILineSearchService().setActiveFilterId(-1);
				}
				
				// commit writes synchronously, so the preference change callback has already run
				// when the drawer starts closing.
				preferences.edit().putString("active_splitscreen_assistant", assistantValue).commit();
				
				drawerLayout.closeDrawer(drawerView);
				
				// Marking the state as fully open means the falling offsets of the closing slide
				// never count as opening and so never suspend rendering again.
				previousDrawerState = 1.0f;

				getMapView().setDoNotRender(false);
			}
		});
		
		// The list is refilled before opening so entries reflect the current POI layers and
		// profile, and the state is reset to 0 so the opening offsets count as increasing.
		drawerOpener.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				AssistantsAdapter adapter = (AssistantsAdapter) drawerList.getAdapter();
				adapter.clear();
				for(Assistant a : getAssistants()) {
					adapter.add(a);
				}
				
				previousDrawerState = 0.0f;
				
				drawerLayout.openDrawer(drawerView);
			}
		});
		
		// Mirrors an item click without changing the preference: close the drawer, mark it as open
		// so the closing slide does not suspend rendering, and turn rendering back on.
		drawerCloser.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(drawerView);

				previousDrawerState = 1.0f;

				getMapView().setDoNotRender(false);
			}
		});
	}
	
	/**
	 * The names, icons and values come from three parallel resource arrays read by index; if their
	 * lengths differ, an empty list is returned. An entry is kept when any one of the show checks
	 * passes for its value, and the resource order is preserved.
	 */
	private ArrayList<Assistant> getAssistants() {
		ArrayList<Assistant> assistants = new ArrayList<Assistant>();
		
		final String [] assistantNames = getResources().getStringArray(R.array.splitScreenAssistants);
		final String [] assistantIcons = getResources().getStringArray(R.array.splitScreenAssistantIcons);
		final String [] assistantValues = getResources().getStringArray(R.array.splitScreenAssistantValues);
		
		if (assistantNames.length != assistantIcons.length ||
			assistantNames.length != assistantValues.length) {
			return assistants;
		}
		
		// Passing assistants.size()==0 lets the None entry depend on whether any entry has been
		// added before it.
		for (int i = 0; i < assistantNames.length; i++) {
			if (showAssistantEV(assistantValues[i]) ||
					showAssistantPetrol(assistantValues[i]) ||
					showAssistantPetrolFiltered(assistantValues[i]) ||
					showAssistantPTA(assistantValues[i]) ||
					showAssistantTraffic(assistantValues[i]) ||
					showAssistantTruckParking(assistantValues[i]) ||
					showAssistantChargingPoints(assistantValues[i]) ||
					showAssistantNone(
							assistantValues[i], 
							preferences.getString("active_splitscreen_assistant", ASSISTANT_NONE), 
							assistants.size()==0)) {
				assistants.add(new Assistant(assistantNames[i], assistantIcons[i], assistantValues[i]));
			}
		}
		
		return assistants;
	}
	
	/**
	 * None gives 0 and Traffic gives the measured width of the traffic strip view, which is also 0
	 * when the view is absent or not yet laid out. Any other assistant gives the fixed assistant
	 * size dimension converted to int.
	 */
	private int getAssistantWidth() {
		// If the traffic assistant view does not exist, its width is taken as 0.
		final String activeAssistant = preferences.getString("active_splitscreen_assistant", ASSISTANT_NONE);
		
		if (activeAssistant.equals(ASSISTANT_NONE)) {
			return 0;
		} else if (activeAssistant.equals(ASSISTANT_TRAFFIC)) {
			View trafficStrip = findViewById(R.id.assistant_traffic);
			if (trafficStrip != null)
				return trafficStrip.getWidth();
			else
				return 0;
		} else {
			return (int) getResources().getDimension(R.dimen.PTV_Assistant_Size);
		}
	}
	
	/**
	 * Example: with Petrol active, None is listed so the user can switch the assistant off. With
	 * None active, it is listed only if no entry was added before it, so a list that would
	 * otherwise be empty still has one entry.
	 */
	private boolean showAssistantNone(String assistantValue, String activeAssistant, boolean isListEmpty) {
		return (assistantValue.equals(ASSISTANT_NONE) && (!activeAssistant.equals(ASSISTANT_NONE) || isListEmpty));
	}
	
	/**
	 * Each POI assistant is offered only when the kernel reports the POI layer it depends on; the
	 * layer names are passed exactly as written.
	 */
	private boolean showAssistantChargingPoints(String assistantValue) {
		if (assistantValue.equals(ASSISTANT_CHARGING_POINTS) && Kernel.getInstance().doesPoiLayerExist("Ladestationen")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Truck parking is offered when either of its two layers exists.
	 */
	private boolean showAssistantTruckParking(String assistantValue) {
		if (assistantValue.equals(ASSISTANT_TRUCK_PARKING)) {
			if (Kernel.getInstance().doesPoiLayerExist("tpe") || Kernel.getInstance().doesPoiLayerExist("Industriegebiete")) {
				return true;
			}
		}
		
		return false;
	}
	
	private boolean showAssistantPetrol(String assistantValue) {
		if (assistantValue.equals(ASSISTANT_PETROL) && Kernel.getInstance().doesPoiLayerExist("Tankstellen")) {
			return true;
		}
		
		return false;
	}
	
	private boolean showAssistantPetrolFiltered(String assistantValue) {
		if (assistantValue.equals(ASSISTANT_PETROL_FILTERED) && Kernel.getInstance().doesPoiLayerExist("TankstellenIncs")) {
			return true;
		}
		
		return false;
	}
	
	private boolean showAssistantPTA(String assistantValue) {
		// TODO: hardcoded name
		if (assistantValue.equals(ASSISTANT_PTA) && Kernel.getInstance().doesPoiLayerExist("rm_vrn")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Traffic is offered only when the traffic info service allows traffic info.
	 */
	private boolean showAssistantTraffic(String assistantValue) {
		if (assistantValue.equals(ASSISTANT_TRAFFIC) && Kernel.getInstance().getTrafficInfoService().isTrafficInfoAllowed()) {
			return true;
		}
		return false;
	}
	
	/**
	 * EV info is offered only when the profile manager has an EV profile, the same check onResume
	 * uses to reset this assistant.
	 */
	private boolean showAssistantEV(String assistantValue) {
		if (assistantValue.equals(ASSISTANT_EV_INFO) && Kernel.getInstance().getProfileManager().isEVProfileAvailable()) {
			return true;
		}

		return false;
	}
	
	/**
	 * Both answers clear allowNavigationResumableMessage so the question is not asked again:
	 * cancel resets the crash boot service and OK calls resumeNavigation. The dialog is kept in a
	 * field so onPause and handleIntent can dismiss it.
	 */
	private void showResumeNavigationDialog() {
		AlertDialog.Builder builder = AlertDialogFactory.createAlertDialogBuilder(this, R.string.dlg_resume_navigation_title, R.string.dlg_resume_navigation_msg);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.allowNavigationResumableMessage = false;
				Kernel.getInstance().getCrashBootService().reset();
			}
		});
		builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.allowNavigationResumableMessage = false;
				resumeNavigation();
			}
		});
		resumeNavigationDialog = builder.create();
		resumeNavigationDialog.show();
	}
	
	/**
	 * Every step is null-guarded because onAfterKernelCheck may not have run. Listeners and
	 * observers are removed from the kernel services before they are deleted, then the base class
	 * is destroyed and a garbage collection is requested.
	 */
	@Override
	protected void onDestroy() {

		if (preferences != null) {
			preferences.unregisterOnSharedPreferenceChangeListener(this);
			preferences.unregisterOnSharedPreferenceChangeListener(mapView);
		}
		if (guidanceObserver != null) {
			Kernel.getInstance().getGuidanceInfoService().unregisterProcessObserver(guidanceObserver);
			guidanceObserver.delete();
		}
		if (calcRouteObserver != null) {
			Kernel.getInstance().getNavigationService().unregisterProcessObserver(calcRouteObserver);
			calcRouteObserver.delete();
		}
		
		super.onDestroy();
		
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	/**
	 * Shown only without a GPS fix and outside tracking mode. A Handler created on the calling
	 * thread closes it after 5000 ms. onPause dismisses the dialog and nulls the field, and the
	 * delayed runnable skips it in that case.
	 */
	private void showNoGpsAvailableMessage() {
		// display the message only if there is no GPS fix
		if (Kernel.getInstance().getGPSService().getCurrentGPSPos().getFix() == 0 && !Kernel.getInstance().getNavigationService().isTrackingMode()) {
			AlertDialog.Builder dialogBuilder = AlertDialogFactory.createAlertDialogBuilder(this, getString(R.string.menu_main_gpsinfo),
					resources.getString(R.string.controlNoGPS_NavigationWillStart));
			dialogBuilder.setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

			noGpsAvailableDialog = dialogBuilder.create();
			noGpsAvailableDialog.show();
			
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// cancel dialog after 5 seconds
					if(noGpsAvailableDialog != null) {
						noGpsAvailableDialog.cancel();
						noGpsAvailableDialog.dismiss();
						
						noGpsAvailableDialog = null;
					}
					
				}
			}, 5000);
		}
	}
	
	
	/**
	 * Creates an alert dialog showing a message to confirm rerouting
	 *
	 * @param timeDeltaInSeconds
	 * @param lengthDeltaInMeter
	 */
	public void showRouteProposalMessage(int timeDeltaInSeconds, int lengthDeltaInMeter) {
		// A new proposal is ignored while one is still tracked in routeProposolDialog; both
		// buttons null the field so the next proposal can be shown. The dialog cannot be
		// cancelled, so one of the two buttons must be pressed.
		if (allowRouteProposalMessage && routeProposolDialog == null) {
			final AlertDialog.Builder dialogBuilder= AlertDialogFactory.createAlertDialogBuilder(this);

			// Adding 30 before the integer division rounds to the nearest minute: 89 seconds gives
			// 119/60 = 1 and 90 seconds gives 120/60 = 2.
			int minutes = (timeDeltaInSeconds + 30) / 60;
			String message = String.format(getString(R.string.popup_traffic_route_proposal_better_route), minutes);
			dialogBuilder.setMessage(message);
			dialogBuilder.setCancelable(false);

			// confirm change route
			dialogBuilder.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Accepting hands the rerouted route over to the guidance info service;
					// declining only closes the dialog.
					Kernel.getInstance().getGuidanceInfoService().takeOverReRoute();
					dialog.cancel();
					dialog.dismiss();

					routeProposolDialog = null;
				} // end onClick
			}); // end setPositiveButton

			// do not confirm change route
			dialogBuilder.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					dialog.dismiss();

					routeProposolDialog = null;
				} // end onClick
			}); // end setNegativeButton

			// Create and run dialog
			dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			routeProposolDialog = dialogBuilder.create();
			routeProposolDialog.show();
		}
	} // end showRouteProposalMessage
	
	/**
	 * Creates an alert toast showing a message when a traffic info has been detected and when the route has been calculated again.
	 *
	 * @param timeDeltaInSeconds time difference between old and new route
	 * @param lengthDeltaInMeter length difference between old and new route
	 */
	public void showRouteProposalToast(int timeDeltaInSeconds, int lengthDeltaInMeter) {
		String message;
		
		// if negative then the previous route was better; the new one was not accepted
		if (timeDeltaInSeconds >= 0) {
			int minutes = (timeDeltaInSeconds + 30) / 60;
			message = String.format(getString(R.string.popup_traffic_route_proposal_better_route_automatic), minutes);
		} else {
			message = getString(R.string.popup_traffic_route_proposal_already_best_route); 
		}

		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Clearing both flags makes intents that arrive after returning wait until onFirstTimeDrawn
	 * and onResume set them again. It also restores the volume stream, saves the last GPS
	 * position, dismisses the tracked dialogs, removes the isochrone trace and observer, and stops
	 * map rendering.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		logRendering("onPause() + " + mapInitializedAndDrawn + "," + resumed);
		mapInitializedAndDrawn = false;
		resumed = false;
				
		// Set control stream to default
		setVolumeControlStream(oldStreamType);

		// store the last gps position in preferences
		Kernel.getInstance().getGPSService().storeLastValidPosInPrefs();
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
			
		if (noGpsAvailableDialog != null && noGpsAvailableDialog.isShowing()) {
			noGpsAvailableDialog.dismiss();
			noGpsAvailableDialog = null;
		}
		
		if(resumeNavigationDialog != null && resumeNavigationDialog.isShowing()) {
			resumeNavigationDialog.dismiss();
			resumeNavigationDialog = null;
		}
		
		if (licenseExpiringWarningDialog != null && licenseExpiringWarningDialog.isShowing()) {
			licenseExpiringWarningDialog.dismiss();
			licenseExpiringWarningDialog = null;
		}
		
		if (licenseExpiredWarningDialog != null && licenseExpiredWarningDialog.isShowing()) {
			licenseExpiredWarningDialog.dismiss();
			licenseExpiredWarningDialog = null;
		}
		
		// A trace id of -1 marks that no isochrone trace is drawn; it is reset to -1 after removal
		// so the next pause does not remove it again.
		if(Kernel.getInstance().getIsochroneTraceId() != -1) {
			getMapView().removeTrace(Kernel.getInstance().getIsochroneTraceId());
			Kernel.getInstance().setIsochroneTraceId(-1);
		}
		
		getMapView().setDoNotRender(true);
		getMapView().finish();
		
		if(isochroneObserver != null) {
			Kernel.getInstance().getIsochroneService().removeObserver(isochroneObserver);
			isochroneObserver.delete();
			isochroneObserver = null;
		}
	}
	
	/**
	 * The steps run in this order: render flag, EV observer, volume stream, state controller
	 * reset, button bar, registration, map resume and a possible forced reroute. Only after
	 * super.onResume is resumed set and intent handling attempted, which goes ahead only if the
	 * map has already been drawn.
	 */
	@Override
	protected void onResume() {
		logRendering("onResume() + mapInitializedAndDrawn=" + mapInitializedAndDrawn + ", resumed=" + resumed);

		// initialize the Position.Origin if necessary
		Application.initializeOrigin();

		// Undoes the setDoNotRender(true) from onPause.
		getMapView().setDoNotRender(false);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Without an EV profile, a stored EV info assistant is replaced by None. Because this
		// activity is a registered preference listener, that write also runs
		// updatePoiAssistantStuff.
		if (Kernel.getInstance().getProfileManager().isEVProfileAvailable()) {
			isochroneObserver = new EVRangeListener(mapView, Kernel.getInstance().getIsochroneService(), this);
			Kernel.getInstance().getIsochroneService().addObserver(isochroneObserver);
			
		} else {
			// Only allow EVInfo as assistant if profile is available
			if (ASSISTANT_EV_INFO.equals(preferences.getString("active_splitscreen_assistant", ASSISTANT_NONE)))
				preferences.edit().putString("active_splitscreen_assistant", ASSISTANT_NONE).commit();
		}
		
		// Set control stream to media volume
		oldStreamType = getVolumeControlStream();
		// While this activity is in front, the hardware volume keys change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// When we enter this activity, reset StateController
		Kernel.getInstance().getStateController().reset();

		// hide and present necessary buttons
		toggleButtonBarButtons();

		// offline registration
    	if(Application.useOfflineRegistration()) {
    		try {
				Kernel.getInstance().getRegistration().registrate(true);
			} catch (LicenseException e) {
				RegistrationHelper.getNoLicenseDialog(this, e.getError()).show();
			}
    	}
			
		getMapView().resume();

		// if we return to mainactivity reroute (if requested & possible)
		if (controlManager.manageAssistants() && !Kernel.getInstance().getNavigationService().isTrackingMode()) {
			Kernel.getInstance().getGuidanceInfoService().forceRerouting();
		}
		
		super.onResume();

		resumed = true;
		
		handleIntentsAfterMapAndActivityIsInitialized();

		if (gpsView !=null) {
			gpsView.adaptView(Kernel.getInstance().getGPSService().getGPSMode());
		}
		
		// If the device's GPS provider is disabled, the user is offered the location settings on
		// every resume.
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showEnableGpsDialog();
		}
	}
	
	/**
	 * Kept so that showEnableGpsDialog does not stack a second dialog on one that is still
	 * showing.
	 */
	AlertDialog gpsAlertDlg = null;

	/**
	 * Nothing is shown when the GPS service takes its location from RI. The dialog cannot be
	 * cancelled; its positive button opens the system location settings, and it is also registered
	 * with the base class through addDialog.
	 */
	private void showEnableGpsDialog() {
		if (Kernel.getInstance().getGPSService().useLocationFromRI()) {
			return;
		}
		
		if (gpsAlertDlg != null && gpsAlertDlg.isShowing()) return;
		
		final AlertDialog.Builder dialogBuilder = AlertDialogFactory.createAlertDialogBuilder(this);

		dialogBuilder.setMessage(R.string.popup_gps_notActivated);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.popup_gps_activate, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			} // end onClick
		}); // end setPositiveButton

		dialogBuilder.setNegativeButton(R.string.popup_gps_doNotActivate, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			} // end onClick
		}); // end setNegativeButton

		// Create and run dialog
		gpsAlertDlg = dialogBuilder.create();
		gpsAlertDlg.show();
		
		addDialog(gpsAlertDlg);
	}
	
	/**
	 * Called from onResume, onPostResume, onNewIntent and onFirstTimeDrawn, it does nothing until
	 * both flags are set. An unhandled intent leads to the resume check: in ensure-navigation mode
	 * an interrupted navigation resumes without asking, otherwise the user is asked, and both
	 * paths require the crash boot service to be enabled. The no-GPS message follows once, and
	 * every pass that gets this far disables the crash boot service.
	 */
	private void handleIntentsAfterMapAndActivityIsInitialized() {
		logRendering("handleIntentsAfterMapAndActivityIsInitialized() + mapInitializedAndDrawn=" + mapInitializedAndDrawn + ", resumed=" + resumed);

		// We cannot handle intents when the map view and the activity are not ready.
		if(mapInitializedAndDrawn && resumed) {
		
			// handleIntent returns true only when it started or set up a navigation, in which case
			// no resume is offered.
			if (!handleIntent(getIntent())) {
				if(allowNavigationResumableMessage && Kernel.getInstance().getCrashBootService().isNavigationResumeable()) {
					if (Kernel.getInstance().getNavigationService().isEnsureNavigationEnabled()) {
						allowNavigationResumableMessage = false;
						if(Kernel.getInstance().getCrashBootService().isEnabled()) 
							resumeNavigation();
					} else if(Kernel.getInstance().getCrashBootService().isEnabled()) {
						showResumeNavigationDialog();
					}
				}
			}
			
			if (allowNoGpsAvailableMessage) {
				showNoGpsAvailableMessage();
				allowNoGpsAvailableMessage = false;
			}
			
			Kernel.getInstance().getCrashBootService().disable();
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// A new system_metric is applied immediately. The kernel is then notified, with any
		// exception caught and printed so the assistant update below still runs.
		if (key.equals("system_metric")) {
			setMetricBySystemPreferences();
		}
		
		try {
			Kernel.getInstance().notifyPreferenceChanged(key);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if (key.equals("active_splitscreen_assistant"))
			updatePoiAssistantStuff();
	}
	
	/**
	 * Rendering follows the drawer: it stays suspended while the drawer is visible. The zoom
	 * buttons and the map's horizontal offset then make room for the active assistant's strip, and
	 * the drawer opener is hidden in tracking mode.
	 */
	public void updatePoiAssistantStuff() {
		// the drawer has not been initialized yet
		if (drawerLayout == null) {
			return;
		}
		
		if (drawerLayout.isDrawerVisible(drawerView)) {
			getMapView().setDoNotRender(true);
		} else {
			getMapView().setDoNotRender(false);
		}
		
		final String activeAssistant = preferences.getString("active_splitscreen_assistant", ASSISTANT_NONE);
		
		// None, EV info and tracking mode leave no side strip, so the zoom buttons get the fixed
		// padding dimension and the map is not shifted.
		if (activeAssistant.equals(ASSISTANT_NONE) || activeAssistant.equals(ASSISTANT_EV_INFO) || conditionIsTracking()) {
			ZoomButtons zoomButtons = (ZoomButtons) findViewById(R.id.buttons_zoom);
			zoomButtons.setPadding(0, 0, (int)getResources().getDimension(R.dimen.PTV_ZoomButtons_Padding_Size), 0);
			getMapView().setHorizontalOffset(0);
		} else {
			final ZoomButtons zoomButtons = (ZoomButtons) findViewById(R.id.buttons_zoom);
			final int assistantWidth = getAssistantWidth();
			final int mainLayoutWidth = getWindow().getDecorView().getWidth();
			
			zoomButtons.setPadding(0, 0, assistantWidth, 0);
			
			// The offset is -100 times the assistant's share of the window width: a 200 pixel
			// strip in a 1000 pixel window gives -100 + (1 - 0.2) * 100 = -20.
			getMapView().setHorizontalOffset((int)((-100.0) + ((1.0 - (((double)assistantWidth)/((double)mainLayoutWidth))))*100.0));
		}
		
		ImageView drawerOpener = (ImageView) findViewById(R.id.drawerOpener);
		if (Kernel.getInstance().getNavigationService().isTrackingMode()) {
			drawerOpener.setVisibility(View.GONE);
		} else {
			drawerOpener.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Km maps to 0, MiEng to 1 and MiUs to 2, with Km as the default; any other stored value
	 * leaves the SDK metric unchanged, and an SDK failure is only logged.
	 */
	private void setMetricBySystemPreferences() {
		String sMetric = preferences.getString("system_metric", "Km");
		try {
			if(sMetric.equals("Km")) {
				NavigationSDK.setMetric(0);
			} else if(sMetric.equals("MiEng")) {
				NavigationSDK.setMetric(1);
			} else if(sMetric.equals("MiUs")) {
				NavigationSDK.setMetric(2);
			}
		} catch (NavigationException e) {
			Log.e("", "Failed to set metric", e);
		}
	}
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Only one progress dialog exists at a time, so a showing one is dismissed before it is
	 * replaced. The reRouting flag tells the guidance observer whether this dialog is its own to
	 * dismiss; start dialogs are dismissed by CalcRouteObserver instead.
	 */
	private void showProgressDialog(String title, String message, boolean reRouting) {
		// Make sure that any old ProgressDialog does not come back from hidden
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		progressDialog = new ProgressDialog(this);

		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.setProgress(0);
		
		progressDialogForReRouting = reRouting;
	}

	/**
	 * Resumes an interrupted navigation.
	 */
	public void resumeNavigation() {
		
		showProgressDialog(getString(R.string.dlg_navigation_startNavigation), getString(R.string.dlg_navigation_calcRoute), false);
		
		MapViewNavigation.denyUpdates();
		Kernel.getInstance().stopNotification();
		
		// start from an empty start station
		Station startStation = new Station();
		Kernel.getInstance().getNavigationService().setStartStation(startStation);
		Kernel.getInstance().getCrashBootService().resumeNavigation();
		
		announceCalcRoute();
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("map_autozoom_reset", true);
		editor.commit();

	}
		
	/**
	 * Speaks only when announce_manoeuvre is on (default on). The int preference
	 * system_speaker_engine (default 0) selects the engine type: the two TTS types speak the
	 * calcRoute text, and any other type speaks the sample string instead.
	 */
	private void announceCalcRoute() {
		if (preferences.getBoolean("announce_manoeuvre", true)) {
			SpeakerEngineManager.SpeakerEngineType speakerEngine = SpeakerEngineManager.SpeakerEngineType.getStatus(
					preferences.getInt("system_speaker_engine", 0));			
			
			if(speakerEngine == SpeakerEngineManager.SpeakerEngineType.TTS_NAVIGATOR || speakerEngine == SpeakerEngineManager.SpeakerEngineType.TTS_ANDROID) {
				Kernel.getInstance().getTTSLifecycle().speak(getString(R.string.dlg_navigation_calcRoute));
			} else {
				Kernel.getInstance().getTTSLifecycle().speak(getString(R.string.dlg_navigation_calcRoute_sample));
			}
							
		}
	}
	
	/**
	 * Ensure-navigation mode forces the overview off, and any pending resume offer is cancelled.
	 * GPS pushing is paused during the calculation and restarted by the observer's onFinished or
	 * by the catch block here. A failure shows at most one alert, resets the crash boot service,
	 * re-allows map updates and dismisses the progress dialog. The announcement, button bar update
	 * and autozoom flag run in both cases.
	 */
	public void startNavigation(boolean showOverview) {	
		logRendering("startNavigation()");
		
		if (Kernel.getInstance().getNavigationService().isEnsureNavigationEnabled()) {
			showOverview = false;
		}
		allowNavigationResumableMessage = false;
		
		showProgressDialog(getString(R.string.dlg_navigation_startNavigation), getString(R.string.dlg_navigation_calcRoute), false);

		MapViewNavigation.denyUpdates();
		Kernel.getInstance().stopNotification();
		
		calcRouteObserver.setShowOverview(showOverview);
		
		try {
			// stop pushing of GPS positions
			Kernel.getInstance().getGPSService().disablePushing();
			
			// The result is delivered asynchronously to CalcRouteObserver.onFinished, which uses
			// the showOverview value set just before.
			Kernel.getInstance().getNavigationService().calculateRoute();
			
		} catch (Exception e) {
			// restart pushing of GPS positions
			Kernel.getInstance().getGPSService().enablePushing();
			Log.e("", "Failed to calculate route", e);
			if (!isShowingRouteNotCalculatable) {
				showAlertDialog(R.string.popup_activity_warning, R.string.popup_activity_route_calc_failed);
				isShowingRouteNotCalculatable = true;
			}
			
			Kernel.getInstance().getCrashBootService().reset();
			MapView.allowUpdates();
			getMapView().update();
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		
		announceCalcRoute();
		
		// hide and present necessary buttons
		toggleButtonBarButtons();

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("map_autozoom_reset", true);
		editor.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key opens the preferences state only while the activity is enabled, and the
		// event is always passed on to the base class.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (isActivityEnabled(this))
				Kernel.getInstance().RequestAction(StateID.StatePreferences, this);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * index is the lastStation reported by the observer and only fills the identical start-and-end
	 * message. Every variant has a cancel tour button. A missing cross-border map adds a button
	 * that opens the map downloads filtered to the Map feature type; every other code adds a
	 * button that shows the tour with the failing stations marked.
	 */
	private void showRouteErrorAlertDialog(ErrorCode code, final int index) {
		String title = getString(R.string.popup_activity_warning);

		String routeCalcFailed = getString(R.string.popup_activity_route_calc_failed);

		String text = routeCalcFailed;
		switch (code) {
		case ERR_CALC_ROUTE_IDENTICAL_START_AND_END:
			text = String.format(getString(R.string.popup_activity_route_calc_failed_identical_start_and_end), index);
				break;
			case ERR_CALC_ROUTE_TARGET_LIST_TO_SMALL:
				text = getString(R.string.popup_activity_route_calc_failed_target_list_to_small);
				break;
			case ERR_CALC_NO_CROSS_BORDER_MAP:
				text = getString(R.string.popup_activity_route_calc_failed_no_major_road_map);
				break;
			case ERR_CALC_ROUTE_STARTSTATION_LINKING:
			case ERR_CALC_ROUTE_TARGETSTATION_LINKING:
			case ERR_CALC_ROUTE_STARTSTATION_NOT_VALID:
			case ERR_CALC_ROUTE_TARGETSTATION_NOT_VALID:
				text = getString(R.string.popup_activity_route_calc_failed);
				break;
			case ERR_NO_ROUTE_NO_CONNECTION:
				text = getString(R.string.popup_activity_route_calc_failed_no_connection);
				break;
			default:
				text = getString(R.string.popup_activity_route_calc_failed);
				break;
		}

		final AlertDialog.Builder dialogBuilder = AlertDialogFactory.createAlertDialogBuilder(this, title, text);
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setNegativeButton(R.string.popup_activity_route_calc_failed_cancel_tour, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				stopNavigation();
				dialog.cancel();
				isShowingRouteNotCalculatable = false;
			}
		});
			
		if (code == ErrorCode.ERR_CALC_NO_CROSS_BORDER_MAP) {	
			dialogBuilder.setNeutralButton(R.string.popup_activity_route_calc_failed_show_downloads, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					stopNavigation();
					dialog.cancel();
					isShowingRouteNotCalculatable = false;
					
					Bundle parameters = new Bundle();
					parameters.putStringArray("FEATURETYPE", 
							new String[]{ Feature.Type.Map.toName() });
					parameters.putString("TITLE",
							getString(R.string.dlg_downloader_base_maps));
					
					Kernel.getInstance().RequestAction(StateID.StateDownloadsMap, MainActivity.this, parameters);
				}
			});
		} 
		
		if (code != ErrorCode.ERR_CALC_NO_CROSS_BORDER_MAP) {
			dialogBuilder.setPositiveButton(R.string.popup_activity_route_calc_failed_show_tour, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
					Kernel.getInstance().getNavigationService().stopNavigation();
					dialog.cancel();
					isShowingRouteNotCalculatable = false;
					
					((Conditional)findViewById(com.garteren.navigation.app.R.id.conditionMultiStation)).evaluate();
					
					Bundle b = new Bundle();
					
					// Station numbering starts at 1: index 1 pairs the start station with
					// remaining target 0, and index 3 pairs remaining targets 1 and 2. An index of
					// 0 or less passes no ids at all.
					if (index > 0) {
						Station startStation;
						if (index <= 1) {
							startStation = Kernel.getInstance().getNavigationService().getStartStation();
						} else {
							startStation = Kernel.getInstance().getNavigationService().getRemainingTargetAt(index - 1 - 1);
						}
						Station endStation = Kernel.getInstance().getNavigationService().getRemainingTargetAt(index - 1);
						
						// pass the ids of the stations that caused the error
						if (code == ErrorCode.ERR_CALC_ROUTE_STARTSTATION_NOT_VALID || code == ErrorCode.ERR_CALC_ROUTE_STARTSTATION_LINKING) {
							b.putIntArray("error_ids", new int[]{ startStation.getId() });
						} else if (code == ErrorCode.ERR_CALC_ROUTE_TARGETSTATION_NOT_VALID || code == ErrorCode.ERR_CALC_ROUTE_TARGETSTATION_LINKING) {
							b.putIntArray("error_ids", new int[]{ endStation.getId() });
						} else { 
							b.putIntArray("error_ids", new int[]{ startStation.getId(), endStation.getId() });
						}
					}
					
					loadCurrentTourActivity(b);
				}
			});
		}
					
		AlertDialog dlg = dialogBuilder.create();
		dlg.show();
	}
	
	/**
	 * Resets the crash boot service so the cancelled tour is not offered for resuming, stops the
	 * tour, and re-evaluates the multi-station condition view.
	 */
	private void stopNavigation() {
		Kernel.getInstance().getCrashBootService().reset();
		Kernel.getInstance().getNavigationService().stopTour();

		((Conditional)findViewById(com.garteren.navigation.app.R.id.conditionMultiStation)).evaluate();
	}
	
	/**
	 * A single-button alert that can only be closed through its OK button.
	 */
	private void showAlertDialog(String title, String text) {
		AlertDialog.Builder dialogBuilder = AlertDialogFactory.createAlertDialogBuilder(this, title, text);
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog dlg = dialogBuilder.create();
		dlg.show();
	}
	
	private void showAlertDialog(int stringTitle, int stringMsg) {
		showAlertDialog(getString(stringTitle), getString(stringMsg));
	}
	
	/**
	 * Shows an alert dialog for an intent.
	 * 
	 * @param stringTitle Resource ID of the string to show as title
	 * @param stringMsg Resource ID of the message to show
	 * @param packageName The package name.
	 * @param className The class name, or null.
	 */
	private void showAlertDialog(int stringTitle, int stringMsg, String packageName, String className) {
		String _message = "Package: " + packageName;
		if(className != null && !className.isEmpty())
			_message += "\nClass: " + className;
		_message += ":\n" + getString(stringMsg);
		
		AlertDialog.Builder dialogBuilder = AlertDialogFactory.createAlertDialogBuilder(this, getString(stringTitle), _message);
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				MainActivity.super.onBackPressed();
			}
		});
		AlertDialog dlg = dialogBuilder.create();
		dlg.show();
	}
	
	/**
	 * Reports reroutes. onProgress opens a rerouting dialog when progress is 0, no dialog is
	 * showing and hint is not 20, and updates the bar afterwards. onFinished restarts GPS pushing,
	 * dismisses only a rerouting dialog, and on ERR_NO_ROUTE shows one alert and stops navigation;
	 * it always re-allows map updates.
	 */
	private ProcessObserver createGuidanceObserver() {
		return new ProcessObserver() {
	        private long reroutingStartTime = 0;
	
			@Override
			public void onFinished(ErrorCode error, int lastStation) {
				// restart pushing of GPS positions
				Kernel.getInstance().getGPSService().enablePushing();
				
				// A start-navigation dialog has progressDialogForReRouting false and is left for
				// CalcRouteObserver to dismiss.
				if (progressDialog != null && progressDialog.isShowing() && progressDialogForReRouting) {
					// The logged value is the elapsed time in milliseconds since onProgress opened
					// the rerouting dialog.
					long deltaTime = System.currentTimeMillis() - reroutingStartTime;
					Log.v("PTV Navigator", "Rerouting time: " + deltaTime);
					progressDialog.dismiss();
					progressDialog = null;
				}
	
				if (error == ErrorCode.ERR_NO_ROUTE) {
					if (!isShowingRouteNotCalculatable) {
						String title = getString(R.string.popup_activity_warning);
						String text = getString(R.string.popup_activity_route_calc_failed);
						showAlertDialog(title, text + " - " + lastStation);

						// do not show the following dialog every time
						isShowingRouteNotCalculatable = true;

						Kernel.getInstance().getCrashBootService().reset();
						// The crash boot reset comes before stopping, so the failed navigation is
						// not offered for resuming.
						Kernel.getInstance().getNavigationService().stopNavigation();
					}
				}
				
				MapView.allowUpdates();
				getMapView().update();
			}
			
			@Override
			public void onProgress(int progress, int max, int hint) {
				// show the rerouting dialog only when a rerouting starts
				if (0 == progress && progressDialog == null && hint != 20) {
					reroutingStartTime = System.currentTimeMillis();
					
					// stop pushing of GPS positions
					Kernel.getInstance().getGPSService().disablePushing();
					
					showProgressDialog(getString(R.string.dlg_navigation_reRouting), getString(R.string.dlg_navigation_calcRoute), true);
					
				} else if (progressDialog != null)  {
					progressDialog.setProgress(progress);
				}
			}
	    };
	}
	
	public final MapViewNavigation getMapView() {
		return mapView;
	}
	
	/**
	 * When an exit intent is stored in preferences, back launches that external app instead of
	 * leaving this screen. If no intent can be built from it, a dialog names the package and
	 * class, and its OK button falls back to the default back behaviour.
	 */
	@Override
	public void onBackPressed() {
		String exitDestinationAppClass = preferences.getString("exit_destination_app_class", null);
		String exitDestinationAppIntent = preferences.getString("exit_destination_app_intent", null);
		
		if (exitDestinationAppIntent != null) {
			Intent intent = ExternalAppIntent.getIntent(exitDestinationAppClass, exitDestinationAppIntent);
			if (intent != null) {
				startActivity(intent);
			} else {
				showAlertDialog(R.string.dlg_main_title_IntentNotFound, R.string.dlg_main_text_IntentNotFound, exitDestinationAppIntent, exitDestinationAppClass);
			}
		} else
			super.onBackPressed();
	}
	
	/**
	 * Show and hide buttons according to navigation state
	 */
	private void toggleButtonBarButtons() {
		View buttonBar = findViewById(R.id.main_button_bar);
		if (buttonBar != null)
			buttonBar.requestLayout();
		
		Conditional multiStation = (Conditional)findViewById(com.garteren.navigation.app.R.id.conditionMultiStation);
		if (multiStation != null)
			multiStation.evaluate();
		Conditional isNavigating = (Conditional)findViewById(com.garteren.navigation.app.R.id.conditionIsNavigating);
		if (isNavigating != null)
			isNavigating.evaluate();
		Conditional isNavigating2 = (Conditional)findViewById(com.garteren.navigation.app.R.id.conditionIsNavigating2);
		if (isNavigating2 != null)
			isNavigating2.evaluate();
		Conditional tracking2 = (Conditional)findViewById(com.garteren.navigation.app.R.id.conditionTracking2);
		if (tracking2 != null)
			tracking2.evaluate();
	}
	
	
	// button bar callbacks ... must be attached to each button, and can be reused in the layouts
    
    // we cannot set these conditions in the layout, because one button 
    // is set invisible depending on a condition, and thus the distribution of the other buttons
    // must be adapted as well. 
	public boolean conditionHasExtapp() {
		// The extapp button depends on the control manager's extapp control.
		return controlManager.getExtappControl().hasToBeVisble();
	}
	
	public boolean conditionIsTracking() {
		return Kernel.getInstance().getNavigationService().isTrackingMode();
	}
	
	public boolean conditionIsNavigating() {
		return !conditionIsTracking();
	}
	
	public boolean conditionIsNavigatingAndNotEnsureNavigation() {
		return !conditionIsTracking() && !Kernel.getInstance().getNavigationService().isEnsureNavigationEnabled();
	}
	
	/**
	 * True only with more than one remaining target, outside ensure-navigation mode and outside
	 * tracking mode; for example, two remaining targets in normal navigation give true.
	 */
	public boolean conditionMultiStation() {
		NavigationService navi = Kernel.getInstance().getNavigationService();
		return navi.getNumberOfRemainingTargetStations() > 1 && !navi.isEnsureNavigationEnabled() && ! conditionIsTracking();
	}

	/**
	 * Stops the tour, then refreshes the button bar so navigation-only buttons are hidden.
	 */
	public void onButtonBar_stopNavigationClick(View v) {
		if (isActivityEnabled(this)) {
			stopNavigation();
			toggleButtonBarButtons();
		}
	}
	
	/**
	 * The activity is marked disabled before the volume dialog opens, so clicks guarded by
	 * isActivityEnabled are ignored until it is enabled again.
	 */
	public void onButtonBar_soundClick(View v) {
		if (isActivityEnabled(this)) {
			enableDisableActivity(this, false);
			VolumeDialog volumeDialog = new VolumeDialog(this, Kernel.getInstance().getTTSLifecycle());
			volumeDialog.show();
		}
	}
	
	public void onDrawer_currentTourClick(View v) {
		drawerLayout.closeDrawer(drawerView);
		
		loadCurrentTourActivity();
	}
	
	private void loadCurrentTourActivity() {
		loadCurrentTourActivity(null);
	}
	
	/**
	 * Uses the same disable-then-request pattern as the sound button; the bundle, when given,
	 * carries the error_ids of stations to mark.
	 */
	private void loadCurrentTourActivity(Bundle b) {
		if (isActivityEnabled(this)) {
			enableDisableActivity(this, false);
			if (b == null) {
				Kernel.getInstance().RequestAction(StateID.StateStations, this);
			} else {
				Kernel.getInstance().RequestAction(StateID.StateStations, this, b);
			}
		}
	}

	public void onButtonBar_mapClick(View v) {
		if (isActivityEnabled(this)) {			
			MapSettingsDialog dialog = new MapSettingsDialog(this);
			dialog.show();
		}
	}
	
	/**
	 * Yes acts only while more than one target remains: it aborts the destination-reached control,
	 * skips the current target, and restarts the tour with the arrival board search.
	 */
	public void onButtonBar_skipStationClick(View v) {
		if (isActivityEnabled(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.dlg_skip_station_title);
			builder.setMessage(R.string.dlg_skip_station_msg);
			builder.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (Kernel.getInstance().getNavigationService().getNumberOfRemainingTargetStations() > 1) {
						controlManager.getDestinationReachedControl().abort();
						Kernel.getInstance().getNavigationService().skipCurrentTargetStation();
						StartNavigationHelper.startNavigationTourWithArrivalBoardSearch(MainActivity.this);
					}
				}
			});
			builder.setNegativeButton(R.string.general_no, null);
			builder.show();
		}
	}

	public void onButtonBar_menuClick(View v) {
		if (isActivityEnabled(this)) {
			Kernel.getInstance().RequestAction(StateID.StatePreferences, this);
		}
	}
	
	public void onTrafficBarClicked(View v) {
		Kernel.getInstance().RequestAction(StateID.StateTraffic, this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onInitialize() {

	}
	
	@Override
	public void onStop() {
		super.onStop();

		if (mapView != null) {
			mapView.finishMapInteractionTimer();
		}
	}

	/**
	 * A second chance to handle intents once resuming has finished; a repeated pass does not act
	 * on the same intent twice, because handleIntent removes the action extra.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();

		resumed = true;
		
		handleIntentsAfterMapAndActivityIsInitialized();
	}
	
	/**
	 * Receives route calculation results started by startNavigation, resumeNavigation or the BCR
	 * paths. It always dismisses any showing progress dialog, re-allows map updates, unlocks the
	 * screen orientation and refreshes the button bar.
	 */
	public class CalcRouteObserver extends ProcessObserver {
		/**
		 * Defaults to true; startNavigation sets it on every call, and ensure-navigation mode sets
		 * it to false at setup.
		 */
		private boolean showOverview = true;
		
		public boolean isShowOverview() {
			return showOverview;
		}

		public void setShowOverview(boolean showOverview) {
			this.showOverview = showOverview;
		}



		@Override
		public void onFinished(ErrorCode error, int lastStation) {
			// restart pushing of GPS positions
			Kernel.getInstance().getGPSService().enablePushing();
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			// A failure shows the route error dialog at most once until one of its buttons resets
			// the flag, then restarts the notification.
			if (error != ErrorCode.ERR_NONE) {
				if (!isShowingRouteNotCalculatable) {
					showRouteErrorAlertDialog(error, lastStation);
					
					// do not show the following dialog every time
					isShowingRouteNotCalculatable = true;
				}
				Kernel.getInstance().startNotification();
			} else if (error == ErrorCode.ERR_NONE) {
				
				// update all traffic infos only if traffic info is allowed
				if (Kernel.getInstance().getTrafficInfoService().isTrafficInfoAllowed()) {
					// On success, traffic infos are refreshed around the last valid GPS position
					// in Mercator coordinates, but only when traffic info is allowed.
					Kernel.getInstance().getTrafficInfoService().updateTrafficInfos(Kernel.getInstance().getGPSService().getLastValidGPSPos().getGPSPositionMerc());
				}
				
				// The overview state is opened when requested; otherwise route selection ends at
				// once and the notification starts.
				if (showOverview) {
					Kernel.getInstance().RequestAction(StateID.StateRouteOverview, MainActivity.this);
				} else {
					Kernel.getInstance().getNavigationService().setRouteSelectionMode(false);
					Kernel.getInstance().startNotification();
				}
			}
			
			MapView.allowUpdates();
			getMapView().update();
			// Unspecified orientation releases any fixed orientation that was requested while the
			// route was calculated.
			MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			
			// hide and present necessary buttons
			toggleButtonBarButtons();
		}

		@Override
		public void onProgress(int progress, int max, int stage) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.setProgress(progress);
			}
		}
	}
	
	/**
	 * Called only from onFirstTimeDrawn and only without offline registration; it checks the
	 * features through FeatureExpirationChecker.
	 */
	private void checkFeatureLicenses() {
		new FeatureExpirationChecker(this).checkExpiredFeatures();
	}
	
	/**
	 * Skipped entirely when show_expiring_license_warning is off; the dialog is kept in a field so
	 * onPause can dismiss it.
	 */
	public void showExpiringLicensesWarning(final List<FeatureVersion.WithExpirationDate> licenses, final DialogInterface.OnDismissListener listener) {
		if (preferences.getBoolean("show_expiring_license_warning", true)) {
			licenseExpiringWarningDialog = new LicenseExpiringWarningDialog(this, licenses, listener);
			licenseExpiringWarningDialog.show();
		}
	}
	
	public void showExpiredLicensesWarning(final List<FeatureVersion.WithExpirationDate> licenses, final DialogInterface.OnDismissListener listener) {
		licenseExpiredWarningDialog = new LicenseExpiredWarningDialog(this, licenses, listener);
		licenseExpiredWarningDialog.show();
	}

	/**
	 * setIntent makes the new intent the one handleIntent reads through getIntent; it is processed
	 * at once if the map is drawn and the activity resumed, and otherwise on the later event that
	 * sets both flags.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent);
		
		handleIntentsAfterMapAndActivityIsInitialized();
	}

	/**
	 * Sets the drawn flag and runs the license check when not in offline registration. It lays out
	 * the assistant strip, retries intent handling, and zooms to the route unless in tracking
	 * mode.
	 */
	@Override
	public void onFirstTimeDrawn() {
		// The MapView is notifying us _after_ the map is processed and
		// rendered first time
		logRendering("onFirstTimeDrawn() resumed=" + resumed);
		
		mapInitializedAndDrawn = true;
		if (! Application.useOfflineRegistration()) {
			checkFeatureLicenses();
		}
		updatePoiAssistantStuff();
		
		handleIntentsAfterMapAndActivityIsInitialized();

		// zoom to the route only when not in tracking mode
		if (!Kernel.getInstance().getNavigationService().isTrackingMode()) 
			getMapView().zoom2Route(0, 0, 666667);
	}
	
	/**
	 * Reads the action extra and removes it from the intent so later passes do not repeat it. A
	 * geo action whose parser yields a position is rewritten as a start-navigation action carrying
	 * longitude, latitude and name; otherwise a toast reports the address error. Only start,
	 * no-overview and accepted BCR actions return true.
	 */
	private boolean handleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		boolean intentActionHandled = false;
		
		if (extras != null) {
			String action = (String) extras.get("action");
			intent.removeExtra("action");
			
			if (action != null) {
				if (action.equals(ACTION_START_NAVIGATION_GEO)) {
					String dataUri = extras.getString("data");
					String schemeUri = extras.getString("scheme");

					GeoIntentParser geoParser = new GeoIntentParser(schemeUri, dataUri);
					if (geoParser.containsLocation()) {
						GeoPosition pos = geoParser.getLocation();
						String name = geoParser.getName();

						if (pos != null) {
							action = ACTION_START_NAVIGATION;
							extras.putDouble(ACTION_PARAM_LONGITUDE, pos.getLongitudeDouble());
							extras.putDouble(ACTION_PARAM_LATITUDE, pos.getLatitudeDouble());
							extras.putString(ACTION_PARAM_NAME, name);
						}

					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.notification_intent_addresserror) + " " + geoParser.getName(),
								Toast.LENGTH_LONG).show();
					}
				}
				
				// A start-navigation action dismisses a pending resume question first, since the
				// new tour takes its place.
				if (action.equals(ACTION_START_NAVIGATION)) {
					if (resumeNavigationDialog != null && resumeNavigationDialog.isShowing()) {
						resumeNavigationDialog.dismiss();
						resumeNavigationDialog = null;
					}

					if (extras.containsKey(ACTION_PARAM_LONGITUDE)) {
						double longitude = extras.getDouble(ACTION_PARAM_LONGITUDE);
						double latitude = extras.getDouble(ACTION_PARAM_LATITUDE);

						// Missing coordinates read as 0, so only a pair with both values non-zero,
						// for example longitude 8.4 and latitude 49.0, replaces the tour with a
						// single named target. Otherwise navigation starts with the existing tour.
						if (longitude != 0 && latitude != 0) {
							Position gotoPos = Position.fromGeoDez(longitude, latitude);
							
							String name = (String) extras.get(ACTION_PARAM_NAME);
							if (name == null || name.isEmpty())
								name = getString(R.string.default_intent_destination_name);

							stopNavigation();
							Station theStation = new Station(name, gotoPos);

							Station startStation = new Station();
							Kernel.getInstance().getNavigationService().setStartStation(startStation);
							Kernel.getInstance().getNavigationService().addTargetStation(theStation);
						}
					}
					
					startNavigation(true);
					
					intentActionHandled = true;
				}

				if (action.equals(ACTION_START_NAVIGATION_NO_OVERVIEW)) {
					if (resumeNavigationDialog != null && resumeNavigationDialog.isShowing()) {
						resumeNavigationDialog.dismiss();
						resumeNavigationDialog = null;
					}

					startNavigation(false);
					
					intentActionHandled = true;
				}
				
				// A BCR intent is acted on only when its UUID equals the one stored by
				// IntroActivity, and the stored UUID is cleared afterwards so the same intent
				// cannot start twice. A file already in the BCR path is loaded directly; any other
				// file is first offered for copying.
				if (action.equals(ACTION_START_NAVIGATION_BCR)) {
					String uuid = (String) extras.get("UUID");
					
					if (uuid.equals(IntroActivity.getCurrentBcrUuid())) {
						if (BCRIntentParser.containtsBCR()) {
							if (resumeNavigationDialog != null && resumeNavigationDialog.isShowing()) {
								resumeNavigationDialog.dismiss();
								resumeNavigationDialog = null;
							}
							
							if (BCRIntentParser.isFileFromBCRPath()) {
								stopNavigation();
								
								Station startStation = new Station();
								Kernel.getInstance().getNavigationService().setStartStation(startStation);
								
								if (Kernel.getInstance().getNavigationService().addBCRStations(BCRIntentParser.getBCRFile(), false))
									StartNavigationHelper.startNavigationTourWithArrivalBoardSearch(this);
							} else {
								showBCRFileDialog();
							}
							
							intentActionHandled = true;
						}
						
						IntroActivity.setCurrentBcrUuid("");
					}
				}
			}
		}
		
		return intentActionHandled;
	}
	
	/**
	 * OK copies the intent's BCR file into the bcr folder and starts it; cancel does nothing
	 * further.
	 */
	private void showBCRFileDialog() {
		final AlertDialog.Builder dialogBuilder = AlertDialogFactory.createAlertDialogBuilder(this,
				R.string.popup_app_bcr_intent_title, R.string.popup_app_bcr_intent_message);
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				
				saveAndStartBCRFileFromIntent();
			}
		});
		dialogBuilder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog dlg = dialogBuilder.create();
		dlg.show();
	}
	
	/**
	 * OK overwrites the existing file and starts the tour; a pending resume question is dismissed
	 * first.
	 */
	private void showBCRFileAlreadyExistsDialog(final File file) {
		if (resumeNavigationDialog != null && resumeNavigationDialog.isShowing()) {
			resumeNavigationDialog.dismiss();
			resumeNavigationDialog = null;
		}
		
		final AlertDialog.Builder dialogBuilder = AlertDialogFactory.createAlertDialogBuilder(this,
				R.string.popup_app_bcr_exists_title, R.string.popup_app_bcr_exists_message);
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				
				saveAndStartBCRFile(file);
			}
		});
		dialogBuilder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog dlg = dialogBuilder.create();
		dlg.show();
	}
	
	/**
	 * The target is built from the SD card path and the file name in the intent, and it is
	 * rejected when it would resolve outside the bcr folder. For example, with an SD card path of
	 * /sd the name ../a.bcr resolves to /sd/a.bcr, which does not start with /sd/bcr/.
	 */
	private void saveAndStartBCRFileFromIntent() {
		File bcrFolder = new File(Kernel.getInstance().getSdCardPath(), "/bcr/");
		File file = new File(Kernel.getInstance().getSdCardPath(), "/bcr/" + BCRIntentParser.getBCRFile());
		
		if (!isInsideFolder(bcrFolder, file)) {
			Log.e("", "BCR file is not located in the bcr folder: " + BCRIntentParser.getBCRFile());
			return;
		}
		
		if (file.exists()) {
			showBCRFileAlreadyExistsDialog(file);
		} else {
			saveAndStartBCRFile(file);
		}
	}
	
	/**
	 * Both paths are made canonical, and a separator is appended to the folder path, so a sibling
	 * such as /sd/bcr2/x does not match /sd/bcr and the folder itself does not count as inside. An
	 * IOException while resolving counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(folderPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * If saving throws FileNotFoundException, the trace is printed and no tour is started.
	 */
	private void saveAndStartBCRFile(final File file) {
		try {
			BCRIntentParser.saveFile(file);
			startBCRFile(BCRIntentParser.getBCRFile());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the current tour: it resets the crash boot service, stops and clears the targets,
	 * sets a new start station, loads the BCR stations, and starts navigation only when loading
	 * succeeded.
	 */
	private void startBCRFile(final String file) {		
		Kernel.getInstance().getCrashBootService().reset();
		Kernel.getInstance().getNavigationService().stopTour();
		Kernel.getInstance().getNavigationService().clearTargetStations();
		
		Station startStation = new Station();
		Kernel.getInstance().getNavigationService().setStartStation(startStation);
		if (Kernel.getInstance().getNavigationService().addBCRStations(file, false))
			StartNavigationHelper.startNavigationTourWithArrivalBoardSearch(this);
	}
	
	public NavigationControlManager getControlManager() {
		return controlManager;
	}

	@Override
	public void onInit(int status) {
		
	}

	@Override
	protected void initActionBar() {
		
	}
	
}

/*
 * Builds the on-screen navigation controls and split-screen assistants for the main activity and
 * keeps each one registered with the services it listens to. Controls go into three sets: guidance
 * listeners, preference listeners and activity lifecycle listeners. The constructor fills the sets
 * and registers the preference and lifecycle ones, while guidance and GPS registration is added in
 * onResume and removed in onPause. manageAssistants can run again later to create or tear down
 * assistants as their data appears or disappears. onPause also records the navigation state so
 * onResume can tell whether a route leg ended while the screen was away.
 */
package com.garteren.navigation.app.controls;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.view.View;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.TTSLifecycle;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.controls.naviInfo.NaviInfoControl;
import com.garteren.navigation.app.controls.naviInfo.NaviInfoType;
import com.garteren.navigation.research.iemm.PTAAssistant;
import com.garteren.navigation.segin.GPSService;
import com.garteren.navigation.segin.GuidanceInfoService;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.NavigationListener;
import com.garteren.navigation.segin.OnUserInteractionListener;

import java.util.HashSet;
import java.util.Set;

/**
 * The NavigationControlManager only keeps and manages the NavigationControls without knowing about
 * their location.
 * 
 */
public class NavigationControlManager implements OnUserInteractionListener, ActivityLifecycleListener {
	private MainActivity activity;
	private GPSService gpsService;
	private GuidanceInfoService guidanceInfoService;
	private SharedPreferences preferences;
	private TTSLifecycle tts;
	
	private RiModalDialogControl riModalDialog;
	private NextManoeverControl nextManoever;
	private CurrentStreetNameControl currentStreetName;
	private Back2GPSControl back2GPS;
	private NextManoeverStreetNameControl nextManoeverStreetName;
	private NaviInfoControl naviInfoControl1;
	private NaviInfoControl naviInfoControl2;
	private NaviInfoControl naviInfoControl3;
	private SpeedLimitControl speedLimitControl;
	private TruckWarningsControl truckWarningsControl;
	private TunnelInfoControl tunnelInfoControl;
	private JunctionControl junctionControl;
	private StartExternalAppControl startExternalAppControl;
	private SignPostControl signPostControl;
	private JunctionSignPostControl junctionSignPostControl;
	private DestinationReachedControl destinationReachedControl;
	private MessageControl messageControl;
	private CompassControl compassControl;
	private UserHintControl userHintControl;
	private ZoomButtonControl zoomButtonControl;
	private POIWarnerControl poiWarnerControl;
	private POIWarnerSoundControl poiWarnerSoundControl;
	/**
	 * Controls that receive guidance callbacks; they are attached to the guidance service only
	 * between onResume and onPause.
	 */
	private Set<NavigationListener> navigationControlSet = new HashSet<NavigationListener>();;
	/**
	 * Listeners registered with the default shared preferences and unregistered again in
	 * onDestroy.
	 */
	private Set<OnSharedPreferenceChangeListener> preferenceChangeListenerSet = new HashSet<OnSharedPreferenceChangeListener>();
	/**
	 * Listeners attached to the activity's lifecycle in the constructor and detached in onDestroy.
	 */
	private Set<ActivityLifecycleListener> lifecycleListenerSet = new HashSet<ActivityLifecycleListener>();;
	/**
	 * Each assistant field stays null while its data check fails, so every use of an assistant is
	 * guarded by a null test.
	 */
	private ChargingPointAssistant chargingPointAssistant = null;
	private PetrolAssistant petrolAssistant = null;
	private PetrolFilteredAssistant petrolFilteredAssistant = null;
	private PTAAssistant ptaAssistant = null;
	private TrafficAssistant trafficAssistant = null;
	private TruckParkingAssistant truckParkingAssistant = null;
	/**
	 * Starts as true so that, before any onPause, hasNavigationStoppedSinceOnPause fails at its
	 * first test.
	 */
	private boolean isTrackingModeWhileOnPause = true;
	/**
	 * Remaining target stations recorded at onPause, or -1 when no pause is pending; onResume
	 * resets it to -1.
	 */
	private int numberOfRemainingTargetStationsWhileOnPause = -1;

	private EVAssistant evAssistant = null;

	/**
	 * Creates the {@code NavigationControlManager} by creating all necessary
	 * {@link NavigationControl}s and adding them to the list. Also the
	 * {@code Listener}s for the {@code NavigationControl}s are added to the
	 * proper list.
	 */
	public NavigationControlManager(MainActivity activity, GPSService gpsService,
			GuidanceInfoService guidanceInfoService, TTSLifecycle tts) {

		this.activity = activity;
		this.gpsService = gpsService;
		this.guidanceInfoService = guidanceInfoService;
		// All preference reads, writes and listener registrations in this class go through this
		// single default preferences instance.
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
		this.tts = tts;

		// Some controls go into both the guidance set and the lifecycle set; the rest are only
		// guidance listeners.
		riModalDialog = new RiModalDialogControl(activity);
		navigationControlSet.add(riModalDialog);
		lifecycleListenerSet.add(riModalDialog);

		nextManoever = new NextManoeverControl(activity);
		navigationControlSet.add(nextManoever);
		lifecycleListenerSet.add(nextManoever);

		currentStreetName = new CurrentStreetNameControl(activity);
		currentStreetName.setTTS(tts);
		navigationControlSet.add(currentStreetName);

		back2GPS = new Back2GPSControl(this.activity, this.activity.getMapView());
		navigationControlSet.add(back2GPS);

		nextManoeverStreetName = new NextManoeverStreetNameControl(this.activity);
		nextManoeverStreetName.setTTS(tts);
		navigationControlSet.add(nextManoeverStreetName);

		// The first two info slots always exist and default to height and speed.
		naviInfoControl1 = new NaviInfoControl(this.activity, R.id.NavigationInfoMain1,
				R.id.NavigationInfoMainTextView1, R.id.NavigationInfoDescTextView1,
				R.id.NavigationInfoUnitTextView1, NaviInfoType.HEIGHT,
				"navigation_control_1");
		navigationControlSet.add(naviInfoControl1);
		lifecycleListenerSet.add(naviInfoControl1);
		naviInfoControl2 = new NaviInfoControl(this.activity, R.id.NavigationInfoMain2,
				R.id.NavigationInfoMainTextView2, R.id.NavigationInfoDescTextView2,
				R.id.NavigationInfoUnitTextView2, NaviInfoType.SPEED,
				"navigation_control_2");
		navigationControlSet.add(naviInfoControl2);
		lifecycleListenerSet.add(naviInfoControl2);
		// The third info slot exists only if the layout has its view, so naviInfoControl3 stays
		// null otherwise; onResume and onPause repeat this same view check before using it.
		if (activity.findViewById(R.id.NavigationInfoMain3) != null) {
			naviInfoControl3 = new NaviInfoControl(this.activity, R.id.NavigationInfoMain3,
					R.id.NavigationInfoMainTextView3, R.id.NavigationInfoDescTextView3,
					R.id.NavigationInfoUnitTextView3, NaviInfoType.DISTANCE,
					"navigation_control_3");
			navigationControlSet.add(naviInfoControl3);
			lifecycleListenerSet.add(naviInfoControl3);
		}

		speedLimitControl = new SpeedLimitControl(activity);
		navigationControlSet.add(speedLimitControl);

		truckWarningsControl = new TruckWarningsControl(this.activity);
		navigationControlSet.add(truckWarningsControl);

		tunnelInfoControl = new TunnelInfoControl(this.activity, this.activity.getMapView());
		navigationControlSet.add(tunnelInfoControl);
		
		junctionControl = new JunctionControl(activity);
		navigationControlSet.add(junctionControl);
		
		startExternalAppControl = new StartExternalAppControl(activity);
		navigationControlSet.add(startExternalAppControl);
				
		signPostControl = new SignPostControl(this.activity, R.id.SignPost_Container);
		navigationControlSet.add(signPostControl);
		lifecycleListenerSet.add(signPostControl);

		junctionSignPostControl = new JunctionSignPostControl(this.activity,
				R.id.SignPost_JunctionViewContainer);
		navigationControlSet.add(junctionSignPostControl);

		destinationReachedControl = new DestinationReachedControl(this.activity,
				this.activity.getMapView());
		navigationControlSet.add(destinationReachedControl);

		// The message control is created before the compass control because the compass control is
		// given this instance.
		messageControl = new MessageControl(this.activity, tts);
		navigationControlSet.add(messageControl);
		lifecycleListenerSet.add(messageControl);

		compassControl = new CompassControl(this.activity, this.activity.getMapView(),
				messageControl);
		navigationControlSet.add(compassControl);
		lifecycleListenerSet.add(compassControl);

		userHintControl = new UserHintControl(this.activity);
		navigationControlSet.add(userHintControl);
		
		// The activity itself is one of the preference listeners.
		preferenceChangeListenerSet.add(activity);
		preferenceChangeListenerSet.add(junctionControl);
		preferenceChangeListenerSet.add(currentStreetName);
		
		zoomButtonControl = new ZoomButtonControl(this.activity);
		navigationControlSet.add(zoomButtonControl);
		
		poiWarnerControl = new POIWarnerControl(this.activity);
		navigationControlSet.add(poiWarnerControl);
		lifecycleListenerSet.add(poiWarnerControl);

		poiWarnerSoundControl = new POIWarnerSoundControl(activity);
		poiWarnerSoundControl.setTTS(tts);
		navigationControlSet.add(poiWarnerSoundControl);

		// Runs before the registration loops below, so any assistant it creates is already in the
		// preference and lifecycle sets when they are walked.
		manageAssistants();

		// Registration happens only after every control and assistant has been built.
		for (OnSharedPreferenceChangeListener listener : preferenceChangeListenerSet) {
			preferences.registerOnSharedPreferenceChangeListener(listener);
		}
		for (ActivityLifecycleListener listener : lifecycleListenerSet) {
			activity.addLifecycleListener(listener);
		}
	}

	/**
	 * Updates the current {@code Assistant} to a valid selection in the settings.
	 *
	 * @param preferences to read the active assistant preference from.
	 */
	public static void manageAssistantPreferences(SharedPreferences preferences) {
		// The stored value names the assistant shown in the split screen, with "None" as both the
		// default and the fallback.
		String assistantString = preferences.getString("active_splitscreen_assistant", "None");
		// A selection is reset only when it names a known assistant whose data check fails, for
		// example "Petrol" while PetrolAssistant.isAllNeededDataThere() is false; unknown strings
		// and "None" are left unchanged. Traffic is checked against the kernel's traffic
		// permission rather than a data check.
		if ((assistantString.equals("EVInfo") && !EVAssistant.isAllNeededDataThere())
				|| (assistantString.equals("ChargingPoints") && !ChargingPointAssistant.isAllNeededDataThere())
				|| (assistantString.equals("Petrol") && !PetrolAssistant.isAllNeededDataThere())
				|| (assistantString.equals("PetrolFiltered") && !PetrolFilteredAssistant.isAllNeededDataThere())
				|| (assistantString.equals("PTA") && !PTAAssistant.isAllNeededDataThere())
				|| (assistantString.equals("Traffic") && !Kernel.getInstance().getTrafficInfoService().isTrafficInfoAllowed())
				|| (assistantString.equals("TruckParking") && !TruckParkingAssistant.isAllNeededDataThere())) {
			// commit writes the reset synchronously, so the assistants created afterwards in
			// manageAssistants read "None".
			preferences.edit().putString("active_splitscreen_assistant", "None").commit();
		}
	}

	/**
	 * Creates or removes the currently not required {@link Assistant}s.
	 *
	 * @return {@code true} if an {@code Assistant} had to be created, {@code false} otherwise.
	 */
	public boolean manageAssistants() {
		// The traffic button is hidden each time this runs.
		activity.findViewById(R.id.assistant_traffic_button).setVisibility(View.GONE);

		// The stored selection is corrected before any assistant is created or removed, so no
		// assistant is built while an unusable one is still selected.
		manageAssistantPreferences(preferences);

		// The null test matters because the constructor calls this method; when the kernel reports
		// the POI warner as inactive, its control is hidden.
		if (poiWarnerControl != null && !Kernel.getInstance().isPOIWarnerActive()) {
			poiWarnerControl.hide();
		}

		// Becomes true only when an assistant is created; removing one leaves it false. If the
		// first pass finds only petrol data, it returns true; a later pass with no change returns
		// false.
		boolean assistantChange = false;

		// Each assistant follows the same pattern: create and register it when its data becomes
		// available, otherwise refresh an existing one and fully unregister it once the data is
		// gone.
		if (chargingPointAssistant == null
				&& ChargingPointAssistant.isAllNeededDataThere()) {
			chargingPointAssistant = new ChargingPointAssistant(this.activity);
			navigationControlSet.add(chargingPointAssistant);
			preferenceChangeListenerSet.add(chargingPointAssistant);
			lifecycleListenerSet.add(chargingPointAssistant);
			preferences.registerOnSharedPreferenceChangeListener(chargingPointAssistant);
			activity.addLifecycleListener(chargingPointAssistant);
			chargingPointAssistant.checkForChanges();
			assistantChange = true;
		} else if (chargingPointAssistant != null) {
			chargingPointAssistant.checkForChanges();
			if (!ChargingPointAssistant.isAllNeededDataThere()) {
				lifecycleListenerSet.remove(chargingPointAssistant);
				preferenceChangeListenerSet.remove(chargingPointAssistant);
				navigationControlSet.remove(chargingPointAssistant);
				// The guidance listener is removed here as well as from the set, because onResume
				// may already have attached it.
				guidanceInfoService.removeNavigationListener(chargingPointAssistant);
				preferences.unregisterOnSharedPreferenceChangeListener(chargingPointAssistant);
				activity.removeLifecycleListener(chargingPointAssistant);
				chargingPointAssistant = null;
			}
		}

		if (petrolAssistant == null
				&& PetrolAssistant.isAllNeededDataThere()) {
			petrolAssistant = new PetrolAssistant(this.activity);
			navigationControlSet.add(petrolAssistant);
			preferenceChangeListenerSet.add(petrolAssistant);
			lifecycleListenerSet.add(petrolAssistant);
			preferences.registerOnSharedPreferenceChangeListener(petrolAssistant);
			activity.addLifecycleListener(petrolAssistant);
			petrolAssistant.checkForChanges();
			assistantChange = true;
		} else if (petrolAssistant != null) {
			petrolAssistant.checkForChanges();
			if (!PetrolAssistant.isAllNeededDataThere()) {
				lifecycleListenerSet.remove(petrolAssistant);
				preferenceChangeListenerSet.remove(petrolAssistant);
				navigationControlSet.remove(petrolAssistant);
				guidanceInfoService.removeNavigationListener(petrolAssistant);
				preferences.unregisterOnSharedPreferenceChangeListener(petrolAssistant);
				activity.removeLifecycleListener(petrolAssistant);
				petrolAssistant = null;
			}
		}

		if (petrolFilteredAssistant == null
				&& PetrolFilteredAssistant.isAllNeededDataThere()) {
			petrolFilteredAssistant = new PetrolFilteredAssistant(this.activity);
			navigationControlSet.add(petrolFilteredAssistant);
			preferenceChangeListenerSet.add(petrolFilteredAssistant);
			lifecycleListenerSet.add(petrolFilteredAssistant);
			preferences.registerOnSharedPreferenceChangeListener(petrolFilteredAssistant);
			activity.addLifecycleListener(petrolFilteredAssistant);
			petrolFilteredAssistant.checkForChanges();
			assistantChange = true;
		} else if (petrolFilteredAssistant != null) {
			petrolFilteredAssistant.checkForChanges();
			if (!PetrolFilteredAssistant.isAllNeededDataThere()) {
				lifecycleListenerSet.remove(petrolFilteredAssistant);
				preferenceChangeListenerSet.remove(petrolFilteredAssistant);
				navigationControlSet.remove(petrolFilteredAssistant);
				guidanceInfoService.removeNavigationListener(petrolFilteredAssistant);
				preferences.unregisterOnSharedPreferenceChangeListener(petrolFilteredAssistant);
				activity.removeLifecycleListener(petrolFilteredAssistant);
				petrolFilteredAssistant = null;
			}
		}

		if (ptaAssistant == null
				&& PTAAssistant.isAllNeededDataThere()) {
			ptaAssistant = new PTAAssistant(this.activity);
			navigationControlSet.add(ptaAssistant);
			preferenceChangeListenerSet.add(ptaAssistant);
			lifecycleListenerSet.add(ptaAssistant);
			preferences.registerOnSharedPreferenceChangeListener(ptaAssistant);
			activity.addLifecycleListener(ptaAssistant);
			ptaAssistant.checkForChanges();
			assistantChange = true;
		} else if (ptaAssistant != null) {
			ptaAssistant.checkForChanges();
			if (!PTAAssistant.isAllNeededDataThere()) {
				lifecycleListenerSet.remove(ptaAssistant);
				preferenceChangeListenerSet.remove(ptaAssistant);
				navigationControlSet.remove(ptaAssistant);
				guidanceInfoService.removeNavigationListener(ptaAssistant);
				preferences.unregisterOnSharedPreferenceChangeListener(ptaAssistant);
				activity.removeLifecycleListener(ptaAssistant);
				ptaAssistant = null;
			}
		}

		// The traffic assistant depends on the kernel allowing traffic information rather than on
		// a data check of its own.
		if (trafficAssistant == null
				&& Kernel.getInstance().getTrafficInfoService()
				.isTrafficInfoAllowed()) {
			trafficAssistant = new TrafficAssistant(this.activity);
			navigationControlSet.add(trafficAssistant);
			preferenceChangeListenerSet.add(trafficAssistant);
			lifecycleListenerSet.add(trafficAssistant);
			preferences.registerOnSharedPreferenceChangeListener(trafficAssistant);
			activity.addLifecycleListener(trafficAssistant);
			trafficAssistant.checkForChanges();
			assistantChange = true;
		} else if (trafficAssistant != null) {
			trafficAssistant.checkForChanges();
			if (!Kernel.getInstance().getTrafficInfoService()
					.isTrafficInfoAllowed()) {
				lifecycleListenerSet.remove(trafficAssistant);
				preferenceChangeListenerSet.remove(trafficAssistant);
				navigationControlSet.remove(trafficAssistant);
				guidanceInfoService.removeNavigationListener(trafficAssistant);
				preferences.unregisterOnSharedPreferenceChangeListener(trafficAssistant);
				activity.removeLifecycleListener(trafficAssistant);
				trafficAssistant = null;
			}
		}

		if (truckParkingAssistant == null
				&& TruckParkingAssistant.isAllNeededDataThere()) {
			truckParkingAssistant = new TruckParkingAssistant(this.activity);
			navigationControlSet.add(truckParkingAssistant);
			preferenceChangeListenerSet.add(truckParkingAssistant);
			lifecycleListenerSet.add(truckParkingAssistant);
			preferences.registerOnSharedPreferenceChangeListener(truckParkingAssistant);
			activity.addLifecycleListener(truckParkingAssistant);
			truckParkingAssistant.checkForChanges();
			assistantChange = true;
		} else if (truckParkingAssistant != null) {
			truckParkingAssistant.checkForChanges();
			if (!TruckParkingAssistant.isAllNeededDataThere()) {
				lifecycleListenerSet.remove(truckParkingAssistant);
				preferenceChangeListenerSet.remove(truckParkingAssistant);
				navigationControlSet.remove(truckParkingAssistant);
				guidanceInfoService.removeNavigationListener(truckParkingAssistant);
				preferences.unregisterOnSharedPreferenceChangeListener(truckParkingAssistant);
				activity.removeLifecycleListener(truckParkingAssistant);
				truckParkingAssistant = null;
			}
		}

		// The EV assistant is handled differently: it joins no lifecycle set, gets no
		// checkForChanges call, and its GPS listener is attached in onResume under key 0L.
		if (evAssistant == null
				&& EVAssistant.isAllNeededDataThere()) {
			evAssistant = new EVAssistant(this.activity);
			navigationControlSet.add(evAssistant);
			preferenceChangeListenerSet.add(evAssistant);
			preferences.registerOnSharedPreferenceChangeListener(evAssistant);
			assistantChange = true;
		} else if (evAssistant != null
				&& !EVAssistant.isAllNeededDataThere()) {
			preferenceChangeListenerSet.remove(evAssistant);
			navigationControlSet.remove(evAssistant);
			guidanceInfoService.removeNavigationListener(evAssistant);
			// The GPS registration added in onResume is removed with the same 0L key.
			gpsService.removeGPSListener(evAssistant, 0L);
			preferences.unregisterOnSharedPreferenceChangeListener(evAssistant);
			evAssistant = null;
		}

		return assistantChange;
	}

	/**
	 * Attaches every guidance control and the fixed set of GPS listeners, each keyed by its own
	 * getId(). If navigation stopped while paused, it also sends each control onNavigationStopped
	 * and shows the destination-reached control.
	 */
	@Override
	public void onResume() {
		for (NavigationListener listener : navigationControlSet) {
			guidanceInfoService.addNavigationListener(listener);
			// The pause snapshot is only reset after this loop, so this test returns the same
			// answer for every listener and again at the check further below.
			if (hasNavigationStoppedSinceOnPause()) {
				listener.onNavigationStopped();
			}
			// Info controls are invalidated on every resume so they redraw with current values.
			if (listener instanceof NaviInfoControl) {
				((NaviInfoControl) listener).invalidate();
			}
		}
		// The compass control gets map touch events only while resumed; onPause unregisters it.
		activity.getMapView().registerOnTouchListener(compassControl);
		gpsService.addGPSListener(naviInfoControl1, naviInfoControl1.getId());
		gpsService.addGPSListener(naviInfoControl2, naviInfoControl2.getId());
		gpsService.addGPSListener(signPostControl, signPostControl.getId());
		gpsService.addGPSListener(riModalDialog, riModalDialog.getId());
		gpsService.addGPSListener(destinationReachedControl, destinationReachedControl.getId());
		gpsService.addGPSListener(userHintControl, userHintControl.getId());
		// Same view check as in the constructor, so naviInfoControl3 is non-null whenever this
		// branch runs.
		if (activity.findViewById(R.id.NavigationInfoMain3) != null) {
			gpsService.addGPSListener(naviInfoControl3, naviInfoControl3.getId());
		}
		if (evAssistant != null) {
			gpsService.addGPSListener(evAssistant, 0L);
		}

		// The destination-reached control is shown only when the pause snapshot proves a target
		// station was reached while paused.
		if (hasNavigationStoppedSinceOnPause()) {
			destinationReachedControl.onDestinationReached();
		}
		// The tracking mode is read again and the station count set back to -1. A later test can
		// then pass only with 0 remaining stations, which the greater-than-zero condition rules
		// out, so it stays false until the next onPause.
		isTrackingModeWhileOnPause = Kernel.getInstance().getNavigationService().isTrackingMode();
		numberOfRemainingTargetStationsWhileOnPause = -1;
	}

	/**
	 * True only if the app was not tracking at pause, is tracking now, the destination screen is
	 * not shown, and one more station remains than at pause. Example: paused with tracking off and
	 * 2 stations, resumed with tracking on, 3 stations and no destination screen gives true; 2 or
	 * 4 stations gives false.
	 */
	private boolean hasNavigationStoppedSinceOnPause() {
		return !isTrackingModeWhileOnPause
				&& Kernel.getInstance().getNavigationService().isTrackingMode()
				&& !DestinationReachedControl.isCurrentlyShown()
				&& Kernel.getInstance().getNavigationService().getNumberOfRemainingTargetStations() > 0
				&& Kernel.getInstance().getNavigationService().getNumberOfRemainingTargetStations()
					== numberOfRemainingTargetStationsWhileOnPause + 1;
	}

	@Override
	public void onCreate() {
		// no need to add anything
	}

	@Override
	public void onStart() {
		// no need to add anything
	}

	@Override
	public void onRestart() {
		// no need to add anything
	}

	/**
	 * The navigation state is captured before any listener is removed, so onResume can compare
	 * against the state at the moment of pausing.
	 */
	@Override
	public void onPause() {
		isTrackingModeWhileOnPause = Kernel.getInstance().getNavigationService().isTrackingMode();
		numberOfRemainingTargetStationsWhileOnPause =
				Kernel.getInstance().getNavigationService().getNumberOfRemainingTargetStations();

		// Detaches exactly the controls onResume attached; assistants removed meanwhile by
		// manageAssistants have already been detached there.
		for (NavigationListener listener : navigationControlSet) {
			guidanceInfoService.removeNavigationListener(listener);
		}

		// Each GPS removal uses the same key as the matching addGPSListener call in onResume.
		gpsService.removeGPSListener(naviInfoControl1, naviInfoControl1.getId());
		gpsService.removeGPSListener(naviInfoControl2, naviInfoControl2.getId());
		gpsService.removeGPSListener(signPostControl, signPostControl.getId());
		gpsService.removeGPSListener(riModalDialog, riModalDialog.getId());
		gpsService.removeGPSListener(destinationReachedControl, destinationReachedControl.getId());
		gpsService.removeGPSListener(userHintControl, userHintControl.getId());
		if (activity.findViewById(R.id.NavigationInfoMain3) != null) {
			gpsService.removeGPSListener(naviInfoControl3, naviInfoControl3.getId());
		}
		if (evAssistant != null) {
			gpsService.removeGPSListener(evAssistant, 0L);
		}
		//unregister CompassControl as listener
		activity.getMapView().unregisterOnTouchListener(compassControl);
	}

	@Override
	public void onStop() {
		// no need to remove anything
	}

	/**
	 * Undoes the constructor's preference and lifecycle registrations and empties the guidance
	 * set. Once it has run, onResume would attach no guidance controls.
	 */
	@Override
	public void onDestroy() {
		// unregister listeners to avoid memory leaks
		for (OnSharedPreferenceChangeListener l : preferenceChangeListenerSet) {
			// This covers assistants created later, because manageAssistants adds each one to this
			// set when it registers it.
			preferences.unregisterOnSharedPreferenceChangeListener(l);
		}

		navigationControlSet.clear();
		for (ActivityLifecycleListener listener : lifecycleListenerSet) {
			activity.removeLifecycleListener(listener);
		}

	}

	/**
	 * @return StartExternalAppControl to query existence of apps
	 */
	public StartExternalAppControl getExtappControl() {
		// Always non-null, since the constructor creates it unconditionally.
		return startExternalAppControl;
	}

	/**
	 * While the user interacts with the map, the street-name and message controls are disabled and
	 * the back-to-GPS control is shown; userInteractionStop reverses all three.
	 */
	@Override
	public void userInteractionStart() {
		currentStreetName.disable();
		messageControl.disable();
		back2GPS.show();
	}

	/**
	 * Besides restoring the three controls, this passes the event on to each of the six assistants
	 * other than the EV assistant that currently exist; null fields are skipped.
	 */
	@Override
	public void userInteractionStop() {
		currentStreetName.enable();
		messageControl.enable();
		back2GPS.hide();

		if (truckParkingAssistant != null) {
			truckParkingAssistant.userInteractionStop();
		}
		if (chargingPointAssistant != null) {
			chargingPointAssistant.userInteractionStop();
		}
		if (petrolAssistant != null) {
			petrolAssistant.userInteractionStop();
		}
		if (petrolFilteredAssistant != null) {
			petrolFilteredAssistant.userInteractionStop();
		}
		if (ptaAssistant != null) {
			ptaAssistant.userInteractionStop();
		}
		if (trafficAssistant != null) {
			trafficAssistant.userInteractionStop();
		}
	}

	/**
	 * Created in the constructor and never reassigned, so this never returns null.
	 */
	public DestinationReachedControl getDestinationReachedControl() {
		return destinationReachedControl;
	}
}

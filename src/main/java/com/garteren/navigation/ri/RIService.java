/*
 * Exposes the navigator to other apps through a bound Messenger. Each incoming Message is routed
 * by its what code to a handler method, which reads parameters from the message Bundle and acts on
 * the Kernel's services or on NavigationSDK. It then replies to msg.replyTo with the same what
 * code and a result code in arg1. Geocoding, inverse geocoding and route calculation share one
 * in-progress flag plus a saved reply Messenger and bundle; observers built in onCreate clear the
 * flag and send the delayed reply. As GPS, navigation and tour listener, the service also pushes
 * MSG_RI_EVENT_DATA messages to clients registered for each event type, sends some of them at most
 * once per refreshInterval, and tells route corridor owners when the GPS position crosses a
 * corridor border.
 */
package com.garteren.navigation.ri;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.widget.Toast;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.activity.BringNavigatorToFrontActivity;
import com.garteren.navigation.app.activity.IntroActivity;
import com.garteren.navigation.app.activity.LocationOnMapActivity;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.activity.OnMenuClosed;
import com.garteren.navigation.app.activity.RouteOverviewActivity;
import com.garteren.navigation.app.controls.NavigationControl;
import com.garteren.navigation.app.dialog.DialogParams;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.FeatureDBAccess;
import com.garteren.navigation.download.FeatureListModel;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.licensing.LicenseManager;
import com.garteren.navigation.sdk.Address;
import com.garteren.navigation.sdk.BuddyAlertType;
import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.sdk.GeoPosition;
import com.garteren.navigation.sdk.MapView;
import com.garteren.navigation.sdk.NavigationException;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.sdk.NavigationRuntimeException;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.sdk.POIWarnerInfo;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.sdk.Result;
import com.garteren.navigation.sdk.SDKErrorCode;
import com.garteren.navigation.sdk.SignPostInfo;
import com.garteren.navigation.sdk.Trace;
import com.garteren.navigation.sdk.TruckWarnings;
import com.garteren.navigation.segin.CurrentTourListener;
import com.garteren.navigation.segin.DownloadBcrTask;
import com.garteren.navigation.segin.ErrorCode;
import com.garteren.navigation.segin.GPSListener;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.KeyValue;
import com.garteren.navigation.segin.LocaleStringType;
import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.ManoeverArrow;
import com.garteren.navigation.segin.NavigationListener;
import com.garteren.navigation.segin.NavigationService;
import com.garteren.navigation.segin.ProcessObserver;
import com.garteren.navigation.segin.RerouteEvent;
import com.garteren.navigation.segin.SeginLocale;
import com.garteren.navigation.segin.SeginTour;
import com.garteren.navigation.segin.SignPostArrow;
import com.garteren.navigation.segin.StartNavigationHelper;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigation.segin.Station;
import com.garteren.navigation.segin.models.GeoCodeModel;
import com.garteren.navigation.segin.models.InverseGeoCodeModel;
import com.garteren.navigator.app.R;

import java.util.ArrayList;
import java.util.List;

public class RIService extends Service implements GPSListener, NavigationListener, CurrentTourListener {
	
	/**
	 * Provider string stamped on every mock Location that riSendLocation builds from
	 * client-supplied coordinates.
	 */
	private static final String PROVIDER_NAME = "LOCATION_PROVIDER_RI";
	
    NotificationManager notifyManager;
    /**
     * Reads the shared counter and then increments it, so each service instance gets its own id.
     * onCreate and onDestroy pass this id with this to add and remove the GPS listener, so both
     * calls refer to the same registration.
     */
    private long id = NavigationControl.lastId++;
    
    // clients
    ArrayList<ClientInfo> clients = new ArrayList<ClientInfo>();
    // route corridors
    SparseArray<RouteCorridor> routeCorridors = new SparseArray<RouteCorridor>();

    /**
     * Created in onCreate and passed to the geocode model's search; its onFinished sends the
     * delayed MSG_RI_GEOCODE reply.
     */
    private ProcessObserver geoCodeObserver;
    /**
     * Reply target of the request that started the current long operation. It is overwritten by
     * each new long operation, so only one client at a time can receive the delayed result.
     */
    private Messenger longTimeOperationSender;
    /**
     * Request bundle saved with the sender. The observers add their results to this same object
     * and send it back, so the reply carries the client's original keys plus the result keys.
     */
    private Bundle longTimeOperationBundle;
	/**
	 * Created in onCreate and passed to the inverse geocode model's search; its onFinished sends
	 * the delayed MSG_RI_INVGEOCODE reply.
	 */
	private ProcessObserver inverseGeoCodeObserver;
    /**
     * Static so that the static onRouteActivityLoaded can reach it from activity code without
     * holding the service. Each onCreate replaces it with a new instance.
     */
    private static RICalcRouteObserver calcRouteObserver;
    /**
     * One flag covers geocoding, inverse geocoding and route calculation. While it is true, a new
     * request of any of these kinds is refused with RI_ERROR_LONGTIME_OPERATION_IN_PROGRESS rather
     * than queued.
     */
    private boolean longTimeOperationInProgress = false;
    
    /**
     * Only consulted by isEnabled once the kernel is initialized; before that the licence and
     * feature checks decide instead.
     */
    private static boolean enabled = true;
	
	//RI RemoteService messages
	static final int MSG_RI_ADD_STATION = 100;			// Adds a new station at the end of the current list.
	static final int MSG_RI_DELETE_ALL_STATIONS = 101;	// Deletes all stations.
	static final int MSG_RI_SKIP_STATION = 102;		// Skips current station and calculates new route to next station.
	static final int MSG_RI_ADD_VALUE_BY_KEY = 110;		// Saves user data accorting to a key value.
	static final int MSG_RI_GET_VALUE_BY_KEY = 111;		// Returns user data accorting to a key value.
	static final int MSG_RI_SET_USERHINT_TTS = 120;		// Calls text-to-speech with given string.
	static final int MSG_RI_SET_USERHINT_BIG_SIGN = 121;	// Shows big notice with given user text.
	static final int MSG_RI_SET_USERHINT_SMALL_SIGN = 122;	// Shows short notice with given user text.
	static final int MSG_RI_SHOW_MODAL = 123;			// Shows general dialog with given user text and buttons.
	static final int MSG_RI_LOAD_BCR = 304;				// Loads a target station file.
	static final int MSG_RI_START_NAVIGATION = 300;		// Starts navigation ("startnavigation").
	static final int MSG_RI_STOP_NAVIGATION	= 305;		// Stops navigation (not while the route overview is shown).
	/**
	 * These few codes are instance fields rather than static ones, but being final ints with
	 * constant initializers they are still compile-time constants. That is why the inner handler
	 * can use them as case labels.
	 */
	public final int MSG_RI_DOWNLOAD_AND_START_BCR = 307;	// Downloads a BCR file and starts a navigation with it.
	static final int MSG_RI_DOWNLOAD_BCR = 306;				// Downloads a BCR file.
	public final int MSG_RI_GET_ROUTE_TRACE_AHEAD = 308;		// Returns route trace to next station or to the most remote station
	public final int MSG_RI_SET_ENSURE_NAVIGATION = 309;		// Activates / deactivates the "ensure navigation" mode
	public final int MSG_RI_GET_CURRENT_TOUR = 310;			// Returns current station list via message arguments
	static final int MSG_RI_QUERY_PROFILES = 400;		// Returns all profiles.
	static final int MSG_RI_GET_CURRENT_PROFILE = 401;	// Returns the current profile.
	static final int MSG_RI_SET_CURRENT_PROFILE	= 402;	// Sets given string as current profile.
	static final int MSG_RI_GEOCODE = 500;				// Geocodes an address.
	static final int MSG_RI_INVGEOCODE = 501;			// Determines the address of a position.
	static final int MSG_RI_GO_TO_MAIN = 600;			// Returns to MainActivity
	static final int MSG_BRING_NAVIGATOR_TO_FRONT = 601;// Brings the navigator to the front
	static final int MSG_RI_REGISTER_EVENT_LISTENER = 701; // Activates the sending of events
	static final int MSG_RI_UNREGISTER_EVENT_LISTENER = 702; 
	/**
	 * What code of every pushed event message. The kind of event travels in the "EventType" bundle
	 * key as one of the EVENT_* values.
	 */
	static final int MSG_RI_EVENT_DATA = 703;
	static final int MSG_RI_REGISTER_ROUTE_CORRIDOR_CROSSED_LISTENER = 704;
	static final int MSG_RI_UNREGISTER_ROUTE_CORRIDOR_CROSSED_LISTENER = 705;
	static final int MSG_RI_SEND_LOCATION = 203; // Sends a location to be used as GPS position
	static final int MSG_RI_SET_LOCATION_FROM_RI = 204; // Uses the locations sent over RI instead of the device's
	static final int MSG_RI_SET_LOCATION_FROM_DEVICE = 205;
	static final int MSG_RI_POSITION_BUDDY = 902;
	static final int MSG_RI_DELETE_BUDDY_ALERT = 904;
	static final int MSG_RI_ADD_BUDDY_ALERT = 903;
	static final int MSG_RI_DELETE_BUDDY = 901;
	static final int MSG_RI_ADD_BUDDY = 900;
	static final int MSG_RI_CHECK_UP_TO_DATE = 1007;
	static final int MSG_RI_QUERY_MAP_POSITION = 410;
	static final int MSG_RI_GET_FREE_SPACE = 1006;
	static final int MSG_RI_GET_SPEAKER = 1005;
	static final int MSG_RI_GET_LANGUAGE = 1004;
	static final int MSG_RI_GET_USER_ID = 1003;
	static final int MSG_RI_GET_INSTALLED_FEATURES = 1002;
	static final int MSG_RI_GET_NAVIGATOR_VERSION = 1001;
	static final int MSG_RI_GET_DEVICE_ID = 1000;
	static final int MSG_RI_GET_IMEI = 1008;
	static final int MSG_RI_SHOW_ASSISTANT = 800;
	static final int MSG_RI_SET_WLAN_USAGE_ALLOWED = 1100;
	static final int MSG_RI_SET_EXTAPP_BAR_PARAMS = 2000;

	/**
	 * Result codes are sent in arg1 of each reply. Zero means success, and several handlers pass a
	 * literal 0 where they mean RI_ERROR_NONE.
	 */
	static final int RI_ERROR_NONE = 0;
	static final int RI_ERROR_NOT_IMPLEMENTED = 1;
	static final int RI_ERROR_LONGTIME_OPERATION_IN_PROGRESS = 2;
	static final int RI_ERROR_FAILED = 3;
	static final int RI_ERROR_NOT_INITIALIZED = 4;
	static final int RI_ERROR_NOT_ALLOWED = 5;
	static final int RI_ERROR_IS_INITIALIZING = 6;
	static final int RI_ERROR_RI_DISABLED = 7;
	/**
	 * Not an error: riDownloadAndStartBCR sends it as an immediate acknowledgement, and the real
	 * outcome follows in a later reply with the same what code.
	 */
	static final int RI_INFO_MESSAGE_RECEIVED = 8;
	
	/**
	 * Codes from 100 upward describe why a specific operation was refused or failed, while the
	 * lower codes describe the state of the interface itself.
	 */
	static final int RI_ERROR_OPERATION_NOT_ALLOWED = 100;
	static final int RI_ERROR_NO_SUCH_PROFILE = 101;
	static final int RI_ERROR_NO_FILE_FOUND = 102;
	static final int RI_ERROR_NO_RESULT_FOUND = 103;
	static final int RI_ERROR_BCR = 104;
	static final int RI_ERROR_ROUTE_CALC = 105;
	static final int RI_ERROR_NO_STREET_FOUND = 106;
	static final int RI_ERROR_NO_SUCH_KEY = 107;
	static final int RI_ERROR_INVGEOCODE_FAILED = 108;
	static final int RI_ERROR_NOT_DURING_NAVIGATION = 109;
	static final int RI_ERROR_NOT_IN_THIS_ACTIVITY = 110;
	static final int RI_ERROR_SEND_LOCATION_NOT_ALLOWED = 111;
	static final int RI_ERROR_UNSUPPORTED_EVENT_TYPE = 112;
	static final int RI_ERROR_INVALID_PARAMETER = 113;
	static final int RI_ERROR_NO_ROUTE_FOUND = 114;
	static final int RI_ERROR_DIALOG_DISMISSED = 120;	// Returned to BuddyCall client when user closes the dialog
														// (or presses back)
	
	static final int RI_ERROR_ROUTE_CALC_IDENTICAL_START_AND_END = 200;
	static final int RI_ERROR_ROUTE_CALC_NO_TARGET = 201;
	
	static final int RI_WARNING_ALREADY_IN_MAIN_ACTIVITY = 100000; // Returned to BuddyCall client when MSG_RI_GO_TO_MAIN was successful,
																// but we are already in MainActivity
	
	
	//Event types for bundles with event data
	static final int EVENT_GPS_INFO = 1;
	/**
	 * Each EVENT_* value is both the "EventType" value put into pushed bundles and the key a
	 * client sends with MSG_RI_REGISTER_EVENT_LISTENER to subscribe to it.
	 */
	static final int EVENT_NAVIGATION_INFO = 2;
	static final int EVENT_SPEEDLIMIT = 3;
	static final int EVENT_DESTINATION_REACHED = 4;
	static final int EVENT_NAVIGATION_STOPPED = 5;
	static final int EVENT_REROUTE = 6;
	static final int EVENT_AREA_ALERT = 7;
	static final int EVENT_BORDER_CROSSED = 8;
	static final int EVENT_ROUTE_CORRIDOR_CROSSED = 9;
	static final int EVENT_BUDDY_ALERT = 10;
	
	static final int EVENT_CURRENT_TOUR_ADDED_STATION = 11;
	static final int EVENT_CURRENT_TOUR_INSERTED_STATION = 12;
	static final int EVENT_CURRENT_TOUR_DELETED_STATION = 13;
	static final int EVENT_CURRENT_TOUR_MOVED_STATION = 14;
	static final int EVENT_CURRENT_TOUR_CHANGED_STATION = 15;
	static final int EVENT_CURRENT_TOUR_CHANGED_STATUS_OF_STATION = 16;
    
	/**
	 * Each throttled event has its own last-sent time, so GPS, navigation info and speed limit
	 * events are limited independently of one another.
	 */
	private long lastTimeSpeedLimitsRefreshed = 0;
	private long lastTimeOnUpdateRefreshed = 0;
	private long lastTimeOnGPSRefreshed = 0;
	/**
	 * Minimum gap in milliseconds between two pushes of the same throttled event. For example, a
	 * GPS fix arriving 400 ms after the last sent one is dropped, and one arriving 1000 ms after
	 * it is sent.
	 */
	private long refreshInterval = 1000;
	
	/**
	 * Set when the first request reaches an uninitialized kernel, so the intro screen is started
	 * only once however many requests arrive during startup. It is reset by the first request that
	 * finds the kernel initialized.
	 */
	public boolean kernelIsInitializing=false;

	/**
	 * Handler of incoming messages from RI clients.
	 */
	class IncomingHandler extends Handler {
		/**
		 * The handler is created during service construction without an explicit Looper, so every
		 * message is handled on that thread, one at a time. Codes that processMessage does not
		 * know fall through to the base Handler.
		 */
		@Override
		public void handleMessage(Message msg) {
			if(processMessage(msg))
				return;
			
			super.handleMessage(msg);
		}
		
		/**
		 * Checks run in a fixed order before any dispatch: first the RI enable state, then kernel
		 * initialization. Only after both pass, or for the download-and-start exception below, is
		 * the message routed to its handler.
		 */
		private boolean processMessage(Message msg) {
			// While RI is disabled, every request is answered with RI_ERROR_RI_DISABLED and echoes
			// its own bundle, and the user also sees a toast.
			if (!isEnabled()) {
				SendMessageBack(msg, RI_ERROR_RI_DISABLED, msg.what, msg.getData());
				Toast.makeText(Application.getContext(), R.string.ri_not_enabled_please_buy,
						Toast.LENGTH_LONG).show();
				return true;
			}
			
			// An uninitialized kernel is answered with RI_ERROR_IS_INITIALIZING whether the app is
			// already starting or is started now, so the client can retry instead of waiting for a
			// reply.
			if (!Kernel.getInstance().isInitialized()) {
				if (Application.isAppCurrentlyInitializing()) {
					SendMessageBack(msg, RI_ERROR_IS_INITIALIZING, msg.what, msg.getData());
					return true;
				}

				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(Application.getContext());
				// With the preference missing, starting over RI defaults to allowed. When the user
				// has switched it off, the client gets RI_ERROR_NOT_INITIALIZED and nothing is
				// started.
				if (!preferences.getBoolean("system_allow_start_over_ri", true)) {
					SendMessageBack(msg, RI_ERROR_NOT_INITIALIZED, msg.what, msg.getData());
					return true;
				}

				// If the kernel isn't started, we're activating the intro
				// screen and then sending back the IS_INITIALIZING error to prevent
				// the client from waiting indefinitely.
				SendMessageBack(msg, RI_ERROR_IS_INITIALIZING, msg.what, msg.getData());
				
				// Only the first request during startup launches the intro screen; later ones only
				// get the IS_INITIALIZING reply.
				if (!kernelIsInitializing) {	
					kernelIsInitializing = true;	
					Application.introScreenShown(true);

					// A pushed BCR navigation follows, so don't offer to resume the previous one
					if(msg.what == MSG_RI_DOWNLOAD_AND_START_BCR &&
					   isBCRPushingAllowed()) {
						// Suppresses the offer to resume the previous navigation, because the
						// pushed BCR navigation will replace it.
						MainActivity.allowNavigationResumableMessage = false;
					}
					
					startIntroActivity();
				}
				
				// Only a download-and-start request goes on into the switch while the kernel is
				// still uninitialized. Its client therefore gets IS_INITIALIZING first and the
				// dialog's replies later.
				if(msg.what != MSG_RI_DOWNLOAD_AND_START_BCR)
					return true;
			}
			else {
				// The kernel is initialized now, so a later loss of initialization can start the
				// intro screen again.
				kernelIsInitializing = false;
			}
			switch (msg.what) {
			
	        // From the client
			case RIService.MSG_RI_ADD_STATION:
				// The add always reports success. riAddStation has no failure path of its own, so
				// no error code is ever sent for this request.
				riAddStation(msg);
				RIService.this.SendMessageBack(msg,RI_ERROR_NONE, MSG_RI_ADD_STATION);					
				return true;
			
			case RIService.MSG_RI_DELETE_ALL_STATIONS:
				// This handler and most of the following ones send their own replies with specific
				// result codes, so the switch only returns true.
				riDeleteAllStations(msg);
				return true;
			
			case RIService.MSG_RI_SKIP_STATION:
				riSkipStation(msg);	
				return true;
			
			case RIService.MSG_RI_ADD_VALUE_BY_KEY:	
				riAddValueByKey(msg);					
				return true;
	
			case RIService.MSG_RI_GET_VALUE_BY_KEY:
				riGetValueByKey(msg);
				return true;
	
			case RIService.MSG_RI_SET_USERHINT_TTS:
				riSetUserhintTTS(msg);
				return true;

			case RIService.MSG_RI_SET_USERHINT_BIG_SIGN:
				riSetUserhintBigSign(msg);
				return true;
			
			case RIService.MSG_RI_SET_USERHINT_SMALL_SIGN:
				riSetUserhintSmallSign(msg);
				return true;
				
			case RIService.MSG_RI_SHOW_MODAL:
				riShowModal(msg);
				return true;
				
			case RIService.MSG_RI_SEND_LOCATION:
				
				// Fails when the GPS service is not taking locations from RI or when no navigation
				// loop GPS listener exists; both cases get the same error code.
				if (riSendLocation(msg))
					RIService.this.SendMessageBack(msg,RI_ERROR_NONE, MSG_RI_SEND_LOCATION);		
				else
					RIService.this.SendMessageBack(msg,RI_ERROR_SEND_LOCATION_NOT_ALLOWED, MSG_RI_SEND_LOCATION);					
				
				return true;
				
			case RIService.MSG_RI_SET_LOCATION_FROM_RI:
				// These two switches change only where positions come from. Locations must still
				// be pushed with MSG_RI_SEND_LOCATION, which is refused while the device mode is
				// active.
				riSetLocationFromRI();				
				RIService.this.SendMessageBack(msg,RI_ERROR_NONE, MSG_RI_SET_LOCATION_FROM_RI);	
				return true;
				
			case RIService.MSG_RI_SET_LOCATION_FROM_DEVICE:
				riSetLocationFromDevice();				
				RIService.this.SendMessageBack(msg,RI_ERROR_NONE, MSG_RI_SET_LOCATION_FROM_DEVICE);	
				return true;
		
			case RIService.MSG_RI_START_NAVIGATION:
				riStartNavigation(msg);
				return true;
				
			case RIService.MSG_RI_LOAD_BCR:
				// Clears every existing target station before loading the file, so a failed load
				// leaves the tour empty and the client gets RI_ERROR_BCR.
				if(riLoadBCR(msg))
					RIService.this.SendMessageBack(msg,RI_ERROR_NONE, MSG_RI_LOAD_BCR);	
				else
					RIService.this.SendMessageBack(msg,RI_ERROR_BCR, MSG_RI_LOAD_BCR);	
				return true;
			
			case RIService.MSG_RI_STOP_NAVIGATION:
				riStopNavigation(msg);
				return true;
	
			case RIService.MSG_RI_DOWNLOAD_BCR: {
				riDownloadBcr(msg);	
				return true;
			}
			
			case MSG_RI_DOWNLOAD_AND_START_BCR: {
				riDownloadAndStartBCR(msg);	
				return true;
			}
			
			case MSG_RI_GET_ROUTE_TRACE_AHEAD:
				riGetRouteTraceAhead(msg);
				return true;
			
			case MSG_RI_SET_ENSURE_NAVIGATION:
				riSetEnsureNavigation(msg);
				return true;
				
			case MSG_RI_GET_CURRENT_TOUR:
				riGetCurrentTour(msg);
				return true;
			
			case RIService.MSG_RI_QUERY_PROFILES:
				riQueryProfiles(msg);
				return true;
			
			case RIService.MSG_RI_GET_CURRENT_PROFILE:
				riGetCurrentProfile(msg);
				return true;
	
			case RIService.MSG_RI_SET_CURRENT_PROFILE:	
				riSetCurrentProfile(msg);
				return true;
			
			case RIService.MSG_RI_GEOCODE:
				riGeocode(msg);
				return true;
			
			case RIService.MSG_RI_INVGEOCODE:
				riInvGeocode(msg);	
				return true;
			
			case RIService.MSG_RI_GO_TO_MAIN:
				
				// Maps the three outcomes to replies: 0 on success, RI_ERROR_FAILED, or
				// RI_WARNING_ALREADY_IN_MAIN_ACTIVITY, which clients should treat as success.
				GotoMainEnum returnVal = riGoToMain();
				
				switch (returnVal) {
				case GOTOMAINSUCCEEDED:
					SendMessageBack(msg,0,MSG_RI_GO_TO_MAIN);
					break;
				case GOTOMAINFAILED:
					SendMessageBack(msg,RI_ERROR_FAILED,MSG_RI_GO_TO_MAIN);
					break;
				case ALREADYINMAIN:
					SendMessageBack(msg,RI_WARNING_ALREADY_IN_MAIN_ACTIVITY,MSG_RI_GO_TO_MAIN);
					break;
				default:
					break;
				}
				return true;
				
			case RIService.MSG_BRING_NAVIGATOR_TO_FRONT:
				// riBringNavigatorToFront always returns true, so in the shown code this request
				// is always answered with 0.
				if(riBringNavigatorToFront())
					RIService.this.SendMessageBack(msg,0, MSG_BRING_NAVIGATOR_TO_FRONT);
				else
					RIService.this.SendMessageBack(msg,RI_ERROR_FAILED, MSG_BRING_NAVIGATOR_TO_FRONT);
				return true;
				
			case RIService.MSG_RI_REGISTER_EVENT_LISTENER:	
				// Listener registrations are keyed by the client's reply Messenger, so a message
				// without replyTo is dropped with no reply.
				if(msg.replyTo==null)
					return true;
				
				riRegisterEventListener(msg);
				return true;
				
			case RIService.MSG_RI_UNREGISTER_EVENT_LISTENER: 
				if(msg.replyTo==null)
					return true;
				
				riUnregisterEventListener(msg);
				return true;
				
			case RIService.MSG_RI_REGISTER_ROUTE_CORRIDOR_CROSSED_LISTENER:
				if(msg.replyTo==null)
					return true;
				
				riRegisterRouteCorridorCrossedListener(msg);
				return true;
				
			case RIService.MSG_RI_UNREGISTER_ROUTE_CORRIDOR_CROSSED_LISTENER: 
				if(msg.replyTo==null)
					return true;
				
				riUnregisterRouteCorridorCrossedListener(msg);
				return true;
				
			case RIService.MSG_RI_QUERY_MAP_POSITION:
				riQueryMapPosition(msg);
				return true;
	
			case RIService.MSG_RI_GET_IMEI:
				riGetIMEI(msg);
				return true;
			case RIService.MSG_RI_GET_DEVICE_ID:
				riGetDeviceId(msg);
				return true;
				
			case RIService.MSG_RI_GET_NAVIGATOR_VERSION:
				riGetNavigatorVersion(msg);
				return true;
				
			case RIService.MSG_RI_GET_INSTALLED_FEATURES:
				riGetInstalledFeatures(msg);
				return true;
				
			case RIService.MSG_RI_GET_USER_ID:
				riGetUserId(msg);
				return true;
				
			case RIService.MSG_RI_GET_LANGUAGE:
				riGetLanguage(msg);
				return true;
				
			case RIService.MSG_RI_GET_SPEAKER:
				riGetSpeaker(msg);
				return true;
				
			case RIService.MSG_RI_GET_FREE_SPACE:
				riGetFreeSpace(msg);
				return true;
				
			case RIService.MSG_RI_CHECK_UP_TO_DATE:
				riCheckUpToDate(msg);
				return true;
			case MSG_RI_SHOW_ASSISTANT:
				riShowAssistant(msg);
				return true;
			case MSG_RI_ADD_BUDDY:
				riAddBuddy(msg);
				return true;
			case MSG_RI_DELETE_BUDDY:
				riDeleteBuddy(msg);
				return true;
			case MSG_RI_POSITION_BUDDY:
				riPositionBuddy(msg);
				return true;
			case MSG_RI_ADD_BUDDY_ALERT:
				riAddBuddyAlert(msg);
				return true;
			case MSG_RI_DELETE_BUDDY_ALERT:
				riDeleteBuddyAlert(msg);
				return true;
			case MSG_RI_SET_WLAN_USAGE_ALLOWED:
				riSetWLANUsageAllowed(msg);
				return true;
			case MSG_RI_SET_EXTAPP_BAR_PARAMS:
				riSetExtappBarParams(msg);
				return true;
			// Returning false hands the message to Handler.handleMessage, so unknown codes get no
			// reply at all.
			default: return false; // Message not processed
			} // of switch
		}
		
		/**
		 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
		 * context rather than from an activity. CLEAR_TOP removes activities above an existing
		 * intro instance.
		 */
		private void startIntroActivity() {
			Intent intent = new Intent(getApplicationContext(), IntroActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			startActivity(intent);
		}
		
		/**
		 * Fetches the route trace ahead and replies with its points flattened into one double
		 * array of latitude and longitude pairs. For example, three points become six values:
		 * lat0, lon0, lat1, lon1, lat2, lon2. An empty trace, or an SDK exception, is answered
		 * with RI_ERROR_NO_ROUTE_FOUND. A fetched trace is freed after the reply, and any
		 * exception from freeing it is ignored.
		 */
		private void riGetRouteTraceAhead(Message msg) {

			Bundle resultBundle = new Bundle();
			
			Result<Trace> traceResult = null;
			
			try {
				// A missing "OnlyToNextStation" key reads as false.
				traceResult = NavigationSDK.getRouteTraceAhead(msg.getData().getBoolean("OnlyToNextStation"));
			}
			catch(NavigationException ex) {
				if(ex.getError() == SDKErrorCode.NoRouteFound)
					RIService.this.SendMessageBack(msg,RI_ERROR_NO_ROUTE_FOUND, MSG_RI_GET_ROUTE_TRACE_AHEAD ,resultBundle);
				else {
					Log.v("RI","MSG_RI_GET_ROUTE_TRACE_AHEAD Exception occurred with code: "+ex.getError().getId());
					RIService.this.SendMessageBack(msg,RI_ERROR_NO_ROUTE_FOUND, MSG_RI_GET_ROUTE_TRACE_AHEAD ,resultBundle);
				}
			}
			
			Trace routetrace = null;
			
			if(traceResult != null) {
				routetrace = traceResult.getResult();
				int numPoints = routetrace.getPoints().size();
				if(numPoints == 0)
					RIService.this.SendMessageBack(msg,RI_ERROR_NO_ROUTE_FOUND, MSG_RI_GET_ROUTE_TRACE_AHEAD ,resultBundle);
				else {
					// Each point takes two slots, latitude at an even index and longitude at the
					// following odd index.
					double[] positions = new double[numPoints * 2];
					for(int i = 0; i < numPoints; i++) {
						GeoPosition gp = routetrace.getPoints().get(i).toGeoPosition();
						positions[2*i+0] = gp.getLatitudeDouble();
						positions[2*i+1] = gp.getLongitudeDouble();
					}
					resultBundle.putDoubleArray("Positions", positions);
						
					RIService.this.SendMessageBack(msg,RI_ERROR_NONE, MSG_RI_GET_ROUTE_TRACE_AHEAD ,resultBundle);
				}
				
				try {
					// Freed on both the empty and the filled path, because the positions have
					// already been copied into the array.
					NavigationSDK.freeRouteTrace(routetrace);
				}
				catch(Exception ex) {
					;
				}
			}
			else
				RIService.this.SendMessageBack(msg,RI_ERROR_NO_ROUTE_FOUND, MSG_RI_GET_ROUTE_TRACE_AHEAD ,resultBundle);
		}
		
		private void riSetEnsureNavigation(Message msg) {
			// A missing "Enable" key reads as false and so turns ensure-navigation mode off. The
			// reply carries an empty bundle.
			boolean ensureNavigation = msg.getData().getBoolean("Enable");
			Bundle resultBundle = new Bundle();
			
			Kernel.getInstance().getNavigationService().setEnsureNavigationMode(ensureNavigation);
			
			RIService.this.SendMessageBack(msg,RI_ERROR_NONE, MSG_RI_SET_ENSURE_NAVIGATION ,resultBundle);
		}
		
		/**
		 * Answers at once with RI_INFO_MESSAGE_RECEIVED, then checks permission and parameters and
		 * shows a modal dialog. Yes downloads the BCR, loads its stations and starts navigation.
		 * No replies with 0. The neutral button only downloads. Dismissing the dialog without a
		 * button replies with RI_ERROR_DIALOG_DISMISSED. Every reply carries the request bundle
		 * with "pressedBtn" set to 1, 0, 2 or -1.
		 */
		private void riDownloadAndStartBCR(Message msg) {
			final Bundle bundle = msg.getData();
			// Acknowledge that the request was received
			RIService.this.SendMessageBack(msg,RI_INFO_MESSAGE_RECEIVED, MSG_RI_DOWNLOAD_AND_START_BCR , bundle);
			
			String title = bundle.getString("title");
			String message_ = bundle.getString("message");
			String positiveBtnTxt = bundle.getString("positiveBtnTxt");
			String negativeBtnTxt = bundle.getString("negativeBtnTxt");
			String neutralBtnTxt = bundle.getString("neutralBtnTxt");
			
			// Rejected when the backend class is absent, and also when the URL or the target file
			// name is missing. In either case no dialog is shown.
			if(!isBCRPushingAllowed()) {
				RIService.this.SendMessageBack(msg,RI_ERROR_NOT_ALLOWED, MSG_RI_DOWNLOAD_AND_START_BCR , bundle);
				return;
			} else if(!bundle.containsKey("bcrUrl") || !bundle.containsKey("bcrFileName")) {
				SendMessageBack(msg,RI_ERROR_INVALID_PARAMETER, MSG_RI_DOWNLOAD_AND_START_BCR , bundle);
				return;
			}
			
			// Kept in a local because the original Message is recycled after handleMessage
			// returns. The click and download callbacks run later and build fresh Messages
			// carrying this replyTo.
			final Messenger replyTo = msg.replyTo;
			
			// Default yes, no and neutral texts apply only when all three button texts are
			// missing. If any one is given, only the buttons with text are shown.
			if((positiveBtnTxt == null && negativeBtnTxt == null && neutralBtnTxt == null)) {
				positiveBtnTxt = Application.getContext().getString(R.string.general_yes);
				negativeBtnTxt = Application.getContext().getString(R.string.general_no);
				neutralBtnTxt = Application.getContext().getString(R.string.general_neutral);
			}
			
			if(title == null)
				title = Application.getContext().getString(R.string.popup_app_bcr_intent_title);
			
			if(message_ == null)
				message_ = Application.getContext().getString(R.string.popup_app_bcr_intent_message);
			
			final DialogParams dlg = new DialogParams(title, message_);
			
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// pressedBtn is set before the modal is cleared. The dismiss listener sends
					// the dismissed reply only when that key is absent, so it stays silent for
					// this click.
					bundle.putInt("pressedBtn", 1);
					
					Kernel.getInstance().getUserHintHelper().setModal(null);
					final String url = bundle.getString("bcrUrl");
					final String fileName = bundle.getString("bcrFileName");
					
					// The download runs as a task with the URL and the file name. Its onFinished
					// builds a new reply Message because the original request no longer exists at
					// that point.
					new DownloadBcrTask(new DownloadBcrTask.OnFinished() {
						@Override
						public void onFinished(Boolean success) {
							Message replyMsg = Message.obtain();
							replyMsg.replyTo = replyTo;
							
							if (success) {
								// Existing stations are cleared first, so the tour afterwards
								// holds only the stations from the downloaded file.
								Kernel.getInstance().getNavigationService().clearTargetStations();

								Kernel.getInstance().getNavigationService().addBCRStations(fileName, false);

								// Another geocode or route calculation is already running, so the
								// stations stay loaded but navigation is not started and the
								// client is told the interface is busy.
								if (isLongTimeOperationInProgress()) {
									RIService.this.SendMessageBack(replyMsg,
											RIService.RI_ERROR_LONGTIME_OPERATION_IN_PROGRESS,
											MSG_RI_DOWNLOAD_AND_START_BCR, bundle);
									return;
								}

								// The observer must be registered before the navigation start is
								// requested, so that it receives the end of the route calculation.
								Kernel.getInstance().getNavigationService().registerProcessObserver(calcRouteObserver);

								Station station = new Station();
								// With no "PosX" and "PosY" keys in the bundle, the start station
								// gets the default position (0, 0).
								station.setPosition(readPosition(bundle, 0, 0));
								Kernel.getInstance().getNavigationService().setStartStation(station);

								// Asks the kernel's state machine to run "startNavigation" in
								// StateRIStartNavigation. A refusal means the current screen state
								// does not allow it.
								if (!Kernel.getInstance().RequestAction(StateID.StateRIStartNavigation,
										RIService.this, "startNavigation")) {
									RIService.this.SendMessageBack(replyMsg, RIService.RI_ERROR_OPERATION_NOT_ALLOWED,
											MSG_RI_DOWNLOAD_AND_START_BCR, bundle);
								} else {
									// From here the route observer sends the final reply to
									// replyTo. Note that the reply uses the what code
									// MSG_RI_START_NAVIGATION, not the download-and-start code.
									setLongTimeOperationSender(replyTo, bundle);
									setLongTimeOperationInProgress(true);
								}
							}
							else {
								SendMessageBack(replyMsg, RIService.RI_ERROR_FAILED, MSG_RI_DOWNLOAD_AND_START_BCR, bundle);
							}
						}
					}).execute(url, fileName);
				}
			};
			
			// The No button replies with result 0 and "pressedBtn" 0 before the modal is cleared,
			// so the dismiss listener adds no second reply.
			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					Message m = Message.obtain();
					m.replyTo = replyTo;
					bundle.putInt("pressedBtn", 0);
					
					SendMessageBack(m, 0, MSG_RI_DOWNLOAD_AND_START_BCR, bundle);

					Kernel.getInstance().getUserHintHelper().setModal(null);
				}
			};
			
			// The neutral button only stores the downloaded file. The tour is left unchanged, and
			// the client gets RI_ERROR_NONE or RI_ERROR_FAILED from the download alone.
			DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					final Message m = Message.obtain();
					m.replyTo = replyTo;
					
					bundle.putInt("pressedBtn", 2);

					Kernel.getInstance().getUserHintHelper().setModal(null);

					String url = bundle.getString("bcrUrl");
					String fileName = bundle.getString("bcrFileName");

					new DownloadBcrTask(new DownloadBcrTask.OnFinished() {
						@Override
						public void onFinished(Boolean success) {
							Message replyMsg = Message.obtain();
							replyMsg.replyTo = replyTo;
							
							if (success) {
								SendMessageBack(replyMsg, RIService.RI_ERROR_NONE, MSG_RI_DOWNLOAD_AND_START_BCR, bundle);
							}
							else
								SendMessageBack(replyMsg, RIService.RI_ERROR_FAILED, MSG_RI_DOWNLOAD_AND_START_BCR, bundle);
						}
					}).execute(url, fileName);
				}
			};
			
			// Runs on every dismissal, but it replies only when no button set "pressedBtn" first,
			// that is, when the user closed the dialog without pressing a button.
			DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
				
				public void onDismiss(DialogInterface dialog) {
					if(!bundle.containsKey("pressedBtn")) {
						Message m = Message.obtain();
						m.replyTo = replyTo;
						bundle.putInt("pressedBtn", -1);
						
						SendMessageBack(m, RI_ERROR_DIALOG_DISMISSED, MSG_RI_DOWNLOAD_AND_START_BCR, bundle);
					}
				}
			};
			
			// A null text leaves that button out of the dialog, so a client can ask for a dialog
			// with only one or two buttons.
			if(positiveBtnTxt != null)
				dlg.setPositiveBtn(positiveBtnTxt, positiveListener);
			if(negativeBtnTxt != null)
				dlg.setNegativeBtn(negativeBtnTxt, negativeListener);
			if(neutralBtnTxt != null)
				dlg.setNeutralBtn(neutralBtnTxt, neutralListener);
			
			dlg.setOnDismissListener(dismissListener);
			
			// The dialog is shown through the user hint helper, and every button handler clears it
			// again with setModal(null).
			Kernel.getInstance().getUserHintHelper().setModal(dlg);
		}
		
		/**
		 * Plain download with no dialog and no navigation. The keys here are "URL" and "FileName",
		 * not the "bcrUrl" and "bcrFileName" used by download-and-start. The reply echoes the
		 * request bundle.
		 */
		private void riDownloadBcr(Message msg) {
			final Bundle bundle = msg.getData();
			String url = bundle.getString("URL");
			String fileName = bundle.getString("FileName");
			final Messenger replyTo = msg.replyTo;
            new DownloadBcrTask(new DownloadBcrTask.OnFinished() {
				@Override
				public void onFinished(Boolean success) {
					Message m = Message.obtain();
					m.replyTo = replyTo;
					if (success) {
						SendMessageBack(m, RI_ERROR_NONE, MSG_RI_DOWNLOAD_BCR, bundle);
					} else
						SendMessageBack(m, RI_ERROR_FAILED, MSG_RI_DOWNLOAD_BCR, bundle);
				}
			}).execute(url, fileName);
		}
		
		@SuppressLint("DefaultLocale")
		private void riSetUserhintSmallSign(Message msg) {
			Bundle resultBundle = msg.getData();

			String text = resultBundle.getString("Text");
			// Missing keys read as null text and zero duration, and are passed on to the hint
			// helper as they are.
			int duration = resultBundle.getInt("Duration");
			
			// The small sign is shown only while the navigation service is not in tracking mode.
			// Otherwise the client gets RI_ERROR_OPERATION_NOT_ALLOWED.
			if(!Kernel.getInstance().getNavigationService().isTrackingMode()) {
				Kernel.getInstance().getUserHintHelper().showUserHintSmallSign(text, duration);
				RIService.this.SendMessageBack(msg,RI_ERROR_NONE, MSG_RI_SET_USERHINT_SMALL_SIGN, resultBundle);
			}
			else
				RIService.this.SendMessageBack(msg,RI_ERROR_OPERATION_NOT_ALLOWED, MSG_RI_SET_USERHINT_SMALL_SIGN, resultBundle);
		}
		
		@SuppressLint("DefaultLocale")
		private void riSetUserhintBigSign(Message msg) {
			Bundle resultBundle = msg.getData();
			
			String text = resultBundle.getString("Text");
			String icon = resultBundle.getString("Icon");
			int duration = resultBundle.getInt("Duration");
			// Missing colour keys read as 0. The big sign is shown in any mode, and the reply is
			// always RI_ERROR_NONE.
			int colorSign  = resultBundle.getInt("ColorSign");
			int colorText = resultBundle.getInt("ColorText");
			
			
			Kernel.getInstance().getUserHintHelper().showUserHintBigSign(text,duration, icon, colorSign, colorText);
			RIService.this.SendMessageBack(msg,RI_ERROR_NONE, MSG_RI_SET_USERHINT_BIG_SIGN, resultBundle);
		}

		@SuppressLint("DefaultLocale")
		private void riSetUserhintTTS(Message msg) {
			Bundle resultBundle = msg.getData();
			
			String text = resultBundle.getString("Text");
	
			// Without an engine one is created; an existing engine is initialized again. Either
			// way the engine is checked afterwards, because creation can fail.
			if (Kernel.getInstance().getTTSEngineManager().getEngine() == null) {
				Kernel.getInstance().getTTSEngineManager().initEngine(getApplicationContext());
			}
			else {
				Kernel.getInstance().getTTSEngine().init(getApplicationContext(), Kernel.getInstance().getTTSEngineManager());				
			}
	
			if (Kernel.getInstance().getTTSEngineManager().getEngine() == null)
				SendMessageBack(msg,RI_ERROR_FAILED, MSG_RI_SET_USERHINT_TTS, resultBundle);
			else {    
				// Stopping first makes the new text replace any speech in progress instead of
				// queuing behind it.
				Kernel.getInstance().getTTSEngine().stopSpeaking();
				Kernel.getInstance().getTTSEngine().speak(text);
				SendMessageBack(msg,RI_ERROR_NONE, MSG_RI_SET_USERHINT_TTS, resultBundle);		
			}
		}
		
		/**
		 * Shows a client-defined dialog and replies only when the user acts, using the "Button"
		 * key: 1 for positive, 0 for negative, 2 for neutral, and -1 with
		 * RI_ERROR_DIALOG_DISMISSED when it is closed without a button. Buttons without text are
		 * left out. Each button handler clears the modal after replying.
		 */
		private void riShowModal(Message msg) {
			final Bundle bundle = msg.getData();
			final String title = bundle.getString("Title");
			final String message = bundle.getString("Message");
			final String positiveText = bundle.getString("PositiveText");
			final String negativeText = bundle.getString("NegativeText");
			final String neutralText = bundle.getString("NeutralText");

			final Messenger replyTo = msg.replyTo;

			final DialogParams dlg = new DialogParams(title, message);

			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					Message m = Message.obtain();
					m.replyTo = replyTo;
					
					bundle.putInt("Button", 1);
					
					SendMessageBack(m, RI_ERROR_NONE, MSG_RI_SHOW_MODAL, bundle);
					Kernel.getInstance().getUserHintHelper().setModal(null);
				}
			};
			
			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					Message m = Message.obtain();
					m.replyTo = replyTo;
					
					bundle.putInt("Button", 0);
					
					SendMessageBack(m, RI_ERROR_NONE, MSG_RI_SHOW_MODAL, bundle);
					Kernel.getInstance().getUserHintHelper().setModal(null);
				}
			};
			
			DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					Message m = Message.obtain();
					m.replyTo = replyTo;
					
					bundle.putInt("Button", 2);

					SendMessageBack(m, RI_ERROR_NONE, MSG_RI_SHOW_MODAL, bundle);
					Kernel.getInstance().getUserHintHelper().setModal(null);
				}
			};
			
			DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
				
				public void onDismiss(DialogInterface dialog) {
					if(!bundle.containsKey("Button")) {
						Message m = Message.obtain();
						m.replyTo = replyTo;
						bundle.putInt("Button", -1);
						
						RIService.this.SendMessageBack(m, RI_ERROR_DIALOG_DISMISSED, MSG_RI_SHOW_MODAL, bundle);
					}
				}
			};
			
			if(positiveText != null)
				dlg.setPositiveBtn(positiveText, positiveListener);
			if(negativeText != null)
				dlg.setNegativeBtn(negativeText, negativeListener);
			if(neutralText != null)
				dlg.setNeutralBtn(neutralText, neutralListener);
			
			dlg.setOnDismissListener(dismissListener);
			
			Kernel.getInstance().getUserHintHelper().setModal(dlg);
		}
		
		/**
		 * Refused only while the route overview is the current activity. On every other screen,
		 * and when there is no current activity, navigation is stopped and 0 is returned.
		 */
		private void riStopNavigation(Message msg) {
			// Not allowed while the route overview is shown
			Activity currentActivity = Kernel.getInstance().getCurrentActivity();
			if (currentActivity != null && currentActivity instanceof RouteOverviewActivity) {
				RIService.this.SendMessageBack(msg,RI_ERROR_OPERATION_NOT_ALLOWED, MSG_RI_STOP_NAVIGATION);
			}
			else {
				Kernel.getInstance().getNavigationService().stopNavigation();
				RIService.this.SendMessageBack(msg,RI_ERROR_NONE, MSG_RI_STOP_NAVIGATION);
			}
		}
		
		/**
		 * A client entry is created on the first registration from a Messenger and added to
		 * clients, and later registrations add further event types to it. EventType 0, which a
		 * missing key also reads as, is answered with RI_ERROR_UNSUPPORTED_EVENT_TYPE. The new
		 * client entry is kept even then.
		 */
		private void riRegisterEventListener(Message msg) {
			ClientInfo currentClient = null;
			currentClient = GetClientInfoFromMessenger(msg.replyTo);
			if(currentClient==null) {
				currentClient = new ClientInfo(msg.replyTo);
				// first event registered by this client
				clients.add(currentClient);
			}
			
			int eventType = msg.getData().getInt("EventType");
			if(eventType ==0) {
				// unknown event type
				SendMessageBack(msg, RI_ERROR_UNSUPPORTED_EVENT_TYPE, MSG_RI_REGISTER_EVENT_LISTENER);
			}
			else {
				currentClient.addEvent(eventType);
				Bundle resultBundle = new Bundle();
				resultBundle.putInt("EventType", eventType);
				SendMessageBack(msg, RI_ERROR_NONE, MSG_RI_REGISTER_EVENT_LISTENER, resultBundle);
			}
		}
		
		/**
		 * A Messenger with no client entry gets no reply. Once the last event type of a client is
		 * removed, the entry is taken out of clients.
		 */
		private void riUnregisterEventListener(Message msg) {
			ClientInfo currentClient = null;
			currentClient = GetClientInfoFromMessenger(msg.replyTo);
			if(currentClient!=null) {
				int eventType = msg.getData().getInt("EventType");
				if(eventType ==0) {
					// unknown event type
					SendMessageBack(msg, RI_ERROR_UNSUPPORTED_EVENT_TYPE, MSG_RI_UNREGISTER_EVENT_LISTENER);
				}
				else {
					currentClient.removeEvent(eventType);
					if(!currentClient.hasEventsRegistered()) {
						clients.remove(currentClient);
					}
					Bundle resultBundle = new Bundle();
					resultBundle.putInt("EventType", eventType);
					SendMessageBack(msg, RI_ERROR_NONE, MSG_RI_UNREGISTER_EVENT_LISTENER, resultBundle);
				}
			}
		}
		
		/**
		 * Builds a corridor around the whole remaining route for the calling client and replies
		 * with its id in "CorridorId". A missing or zero "Extent" becomes 1000. Any exception
		 * while fetching the trace gives RI_ERROR_NOT_ALLOWED, and an empty trace gives
		 * RI_ERROR_NO_RESULT_FOUND. The corridor keeps the client's Messenger, so crossing events
		 * from onGPS go only to that client.
		 */
		private void riRegisterRouteCorridorCrossedListener(Message msg) {
			ClientInfo c = GetClientInfoFromMessenger(msg.replyTo);
			if(c == null) {
				c = new ClientInfo(msg.replyTo);
				clients.add(c);
			}
			int distFromRoute = msg.getData().getInt("Extent");
			if(distFromRoute == 0)
				distFromRoute = 1000;
			Result<Trace> traceResult = null;
			try {
				// false requests the trace to the last station rather than only to the next one.
				traceResult = NavigationSDK.getRouteTraceAhead(false);
			} catch (Exception ex) {
				RIService.this.SendMessageBack(msg, RI_ERROR_NOT_ALLOWED, MSG_RI_REGISTER_ROUTE_CORRIDOR_CROSSED_LISTENER);
				return;
			}
			
			Trace routeTrace = traceResult.getResult();
			if(routeTrace.getPoints().size() == 0) {
				RIService.this.SendMessageBack(msg, RI_ERROR_NO_RESULT_FOUND, MSG_RI_REGISTER_ROUTE_CORRIDOR_CROSSED_LISTENER);
			} else {
				int corridorId = RouteCorridor.getNextId();
				RouteCorridor rc = new RouteCorridor(routeTrace, distFromRoute, c.getMessenger());
				routeCorridors.append(corridorId, rc);
				Bundle resultBundle = new Bundle();
				resultBundle.putInt("CorridorId", corridorId);
				RIService.this.SendMessageBack(msg, RI_ERROR_NONE, MSG_RI_REGISTER_ROUTE_CORRIDOR_CROSSED_LISTENER, resultBundle);
			}
		}
		
		/**
		 * A corridor id that is not in routeCorridors gives RI_ERROR_FAILED, and a Messenger with
		 * no client entry gets no reply at all.
		 */
		private void riUnregisterRouteCorridorCrossedListener(Message msg) {
			ClientInfo c = GetClientInfoFromMessenger(msg.replyTo);
			if(c != null) {
				int corridorId = msg.getData().getInt("CorridorId");
				RouteCorridor rc = routeCorridors.get(corridorId);
				if(rc != null) {
					routeCorridors.remove(corridorId);
					RIService.this.SendMessageBack(msg, RI_ERROR_NONE, MSG_RI_UNREGISTER_ROUTE_CORRIDOR_CROSSED_LISTENER);
				} else {
					RIService.this.SendMessageBack(msg, RI_ERROR_FAILED, MSG_RI_UNREGISTER_ROUTE_CORRIDOR_CROSSED_LISTENER);
				}
			}
		}
		
		/**
		 * Skipping needs at least two remaining target stations, so that a next station exists to
		 * route to. For example, with one station left the client gets RI_ERROR_NO_RESULT_FOUND
		 * and nothing changes.
		 */
		private void riSkipStation(Message msg) {
			if(Kernel.getInstance().getNavigationService().getNumberOfRemainingTargetStations() < 2)
				RIService.this.SendMessageBack(msg, RI_ERROR_NO_RESULT_FOUND, MSG_RI_SKIP_STATION);
			else {
				Kernel.getInstance().getNavigationService().skipCurrentTargetStation();
				// After the skip the route is recalculated without showing the route overview.
				StartNavigationHelper.startNavigationWithoutRouteOverview(RIService.this);
				RIService.this.SendMessageBack(msg,RI_ERROR_NONE, MSG_RI_SKIP_STATION);				
			}
		}
		
		/**
		 * Only the main, route overview and location-on-map activities expose a MapView. On any
		 * other screen, or with no current activity, the reply is RI_ERROR_NO_RESULT_FOUND with an
		 * empty bundle.
		 */
		private void riQueryMapPosition(Message msg) {
			Boolean successful = false; 
			Bundle resultBundle = new Bundle();
			Activity currentActivity = Kernel.getInstance().getCurrentActivity();
			if(currentActivity != null) {
				MapView mapView = null;
				if (currentActivity instanceof MainActivity)
					mapView = ((MainActivity)currentActivity).getMapView();
				else if (currentActivity instanceof RouteOverviewActivity)
					mapView = ((RouteOverviewActivity)currentActivity).getMapView();
				else if (currentActivity instanceof LocationOnMapActivity)
					mapView = ((LocationOnMapActivity)currentActivity).getMapView();
				if(mapView != null) {
					resultBundle.putInt("PositionMercX", mapView.getCenter().getX());
					resultBundle.putInt("PositionMercY", mapView.getCenter().getY());
					resultBundle.putInt("Scale", mapView.getScale());
					resultBundle.putInt("Orientation", mapView.getOrientation());
					successful = true;
				}
			}
			if(successful)
				SendMessageBack(msg, RI_ERROR_NONE, MSG_RI_QUERY_MAP_POSITION, resultBundle);
			else
				SendMessageBack(msg, RI_ERROR_NO_RESULT_FOUND, MSG_RI_QUERY_MAP_POSITION, resultBundle);
		}
		
		private void riGeocode(Message msg) {
			// Only one long operation may run at a time. This request is refused rather than
			// queued.
			if (isLongTimeOperationInProgress()) {
				SendMessageBack(msg,RIService.RI_ERROR_LONGTIME_OPERATION_IN_PROGRESS, MSG_RI_GEOCODE);
				return;
			}
			
			GeoCodeModel geoCodeModel = Kernel.getInstance().getGeoCodeModel();
			
			Bundle bundle = msg.getData();
			
			String cc = bundle.getString("CC"); 
			String postCode = bundle.getString("PostCode");
			String town = bundle.getString("TownName");
			String street = bundle.getString("StreetName");
			String hnr = bundle.getString("HNr");
			// A missing key reads as false. The flag is passed on to the search together with the
			// country code.
			boolean isIso3166a2 = bundle.getBoolean("UsePTVIsoCode", false);

			// Map updates are blocked for the duration of the search and allowed again in
			// geoCodeObserver.onFinished, on success and on error alike.
			MapView.denyUpdates();
			
			geoCodeModel.search(cc, isIso3166a2, postCode, town, street, hnr, geoCodeObserver);
			// The flag and the sender set here are read by geoCodeObserver, which sends the
			// delayed reply and clears the flag.
			setLongTimeOperationSender(msg.replyTo, bundle);
			setLongTimeOperationInProgress(true);
		}
		
		private void riInvGeocode(Message msg) {
			if (isLongTimeOperationInProgress()) {
				SendMessageBack(msg,RIService.RI_ERROR_LONGTIME_OPERATION_IN_PROGRESS, MSG_RI_INVGEOCODE);
				return;
			}

			InverseGeoCodeModel invGeoCodeModel = Kernel.getInstance().getInverseGeoCodeModel();

			Bundle bundle = msg.getData();
			
			int posx = bundle.getInt("MercPosX");
			int posy = bundle.getInt("MercPosY");
			double posdezx = bundle.getDouble("GeoDezPosX");
			double posdezy = bundle.getDouble("GeoDezPosY");
			
			// Mercator coordinates win unless both are zero. For example, MercPosX 0 and MercPosY
			// 0 fall back to GeoDezPosX and GeoDezPosY, while MercPosX 0 and MercPosY 5 give the
			// Mercator position (0, 5).
			Position pos = (posx == 0 && posy == 0) ? 
						   Position.fromGeoDez(posdezx, posdezy) :
						   new Position(posx, posy);
			
			MapView.denyUpdates();

			invGeoCodeModel.search(pos, inverseGeoCodeObserver);
			setLongTimeOperationSender(msg.replyTo, bundle);
			setLongTimeOperationInProgress(true);
		}
		
		private void riQueryProfiles(Message msg) {
			Bundle resultBundle = new Bundle();
			// Profiles are read again on every query, so profiles added since the last query are
			// included.
			Kernel.getInstance().getProfileManager().readProfiles();
			resultBundle.putStringArray("Profiles", Kernel.getInstance().getProfileManager().getAvailableProfiles());
			SendMessageBack(msg,RI_ERROR_NONE, MSG_RI_QUERY_PROFILES,resultBundle);
		}
		
		private void riGetCurrentProfile(Message msg) {
			Bundle resultBundle = new Bundle();
			resultBundle.putString("Profile", Kernel.getInstance().getProfileManager().getCurrentProfile());

			SendMessageBack(msg,RI_ERROR_NONE, MSG_RI_GET_CURRENT_PROFILE,resultBundle);
		}
		
		@SuppressLint("DefaultLocale")
		private void riSetCurrentProfile(Message msg) {
			Bundle bundle = msg.getData();
			String profileName = bundle.getString("Profile");
			
			if(profileName == null)
				SendMessageBack(msg,RI_ERROR_INVALID_PARAMETER, MSG_RI_SET_CURRENT_PROFILE, bundle);
			else {
				Kernel.getInstance().getProfileManager().readProfiles();
				String[] profiles = Kernel.getInstance().getProfileManager().getAvailableProfiles();
				
				boolean found = false;
				// The match ignores case, but activateProfile receives the client's own spelling.
				// For example, "TRUCK" matches a stored "truck" and is activated as "TRUCK".
				for(String s : profiles) {
					if(s.toLowerCase().equals(profileName.toLowerCase())) {
						found = true;
						break;
					}
				}
				
				if(found) {
					Kernel.getInstance().getProfileManager().activateProfile(profileName);
					SendMessageBack(msg,RI_ERROR_NONE, MSG_RI_SET_CURRENT_PROFILE, bundle);
				}
				else
					SendMessageBack(msg,RI_ERROR_NO_SUCH_PROFILE, MSG_RI_SET_CURRENT_PROFILE, bundle);
			}
		}
		
		/**
		 * Missing string keys read as null and missing int keys as 0, and these values are stored
		 * unchanged. The reply is always RI_ERROR_NONE and echoes the request bundle.
		 */
		private void riAddValueByKey(Message msg) {
			// Stores the message data in the user data
			Bundle resultBundle = msg.getData();	
			KeyValue keyvalue = new KeyValue();
			keyvalue.setKey(resultBundle.getString("Key"));
			keyvalue.setValue(resultBundle.getString("Value"));
			keyvalue.setValueType(resultBundle.getInt("Type"));
			keyvalue.setDuration(resultBundle.getInt("Duration"));
			keyvalue.setPriority(resultBundle.getInt("Priority"));
			Kernel.getInstance().getUserDataAccess().addValueByKey(keyvalue);
			SendMessageBack(msg,RI_ERROR_NONE,MSG_RI_ADD_VALUE_BY_KEY, resultBundle);
		}
		
		private void riGetValueByKey(Message msg) {
			Bundle resultBundle = new Bundle();
			String key = msg.getData().getString("Key");
			int priority = msg.getData().getInt("Priority");
			Boolean found = true;
			
			KeyValue keyValue = Kernel.getInstance().getUserDataAccess().getValueByKey(key, priority);
			// An empty key in the returned KeyValue counts as not found. The reply still carries
			// whatever fields the lookup returned, together with RI_ERROR_NO_SUCH_KEY.
			if(keyValue.getKey().isEmpty()) found = false;
			
			resultBundle.putString("Key", keyValue.getKey());
			resultBundle.putString("Value", keyValue.getValue());
			resultBundle.putInt("Type", keyValue.getValueType());
			resultBundle.putInt("Duration", keyValue.getDuration());
			resultBundle.putInt("Priority", keyValue.getPriority());
	
			if(true==found)
				SendMessageBack(msg,RI_ERROR_NONE,MSG_RI_GET_VALUE_BY_KEY, resultBundle);
			else
				SendMessageBack(msg,RI_ERROR_NO_SUCH_KEY,MSG_RI_GET_VALUE_BY_KEY, resultBundle);
		}
		
		private void riAddStation(Message msg) { // Hinzufuegen einer Station zur Route
			Bundle resultBundle = msg.getData();
			
			Station station = new Station();
			station.setName(resultBundle.getString("Name"));
			
			int posx = resultBundle.getInt("MercPosX");
			int posy = resultBundle.getInt("MercPosY");
			double posdezx = resultBundle.getDouble("GeoDezPosX");
			double posdezy = resultBundle.getDouble("GeoDezPosY");
			
			// The same Mercator-first rule as riInvGeocode: GeoDez coordinates are used only when
			// both Mercator values are zero or missing.
			Position pos = (posx == 0 && posy == 0) ? 
						   Position.fromGeoDez(posdezx, posdezy) :
						   new Position(posx, posy);  
			
			station.setPosition(pos);
			
			// The image is optional and is set only when the key is present.
			if(resultBundle.containsKey("Image"))
				station.setImage(resultBundle.getString("Image"));
			
			// Appended at the end of the target list. The caller then always replies
			// RI_ERROR_NONE.
			Kernel.getInstance().getNavigationService().addTargetStation(station);
		}
		
		private void riDeleteAllStations(Message msg) { // Loeschen aller Stationen

			// Tracking mode is sampled before the state switch. Deleting then goes ahead only if
			// the state controller accepts the switch and that earlier sample was true.
			boolean trackingMode = Kernel.getInstance().getNavigationService().isTrackingMode();
			if(!Kernel.getInstance().getStateController().switchState(StateID.StateRIDeleteAllStations)) {
				RIService.this.SendMessageBack(msg,RI_ERROR_NOT_IN_THIS_ACTIVITY, MSG_RI_DELETE_ALL_STATIONS);
				return;
			}
			else if(!trackingMode) {
				RIService.this.SendMessageBack(msg,RI_ERROR_NOT_DURING_NAVIGATION, MSG_RI_DELETE_ALL_STATIONS);
				return;
			}
			else {
				Kernel.getInstance().getNavigationService().clearTargetStations();
				Kernel.getInstance().getNavigationService().removeStationImages();
				RIService.this.SendMessageBack(msg,RI_ERROR_NONE, MSG_RI_DELETE_ALL_STATIONS);
			}
		}
		
		private boolean riLoadBCR(Message msg) {// Laden einer BCR
			
			String bcrfile = msg.getData().getString("FileName");
			
			// Erstmal alle vorhandenen Stationen löschen
			Kernel.getInstance().getNavigationService().clearTargetStations();
			
			// Jetzt die File laden
			return Kernel.getInstance().getNavigationService().addBCRStations(bcrfile, false);
		}
		
		private void riStartNavigation(Message msg) { 
			// Route calculation counts as a long operation, so it is refused while a geocode or
			// another calculation is running.
			if (isLongTimeOperationInProgress()) {
				SendMessageBack(msg,RIService.RI_ERROR_LONGTIME_OPERATION_IN_PROGRESS, MSG_RI_START_NAVIGATION);
				return;
			}

			Bundle bundle = msg.getData();
			// A missing key reads as true, so by default the final reply waits until the route
			// overview activity has loaded.
			boolean showRouteOverview = bundle.getBoolean("ShowRouteOverview", true);
			
			Kernel.getInstance().getNavigationService().registerProcessObserver(calcRouteObserver);
			// running must be true before the calculation starts, because onRouteActivityLoaded
			// only forwards to an observer that is running.
			calcRouteObserver.setRunning(true);
			calcRouteObserver.setShowRouteOverview(showRouteOverview);

			Station startStation = new Station();
			startStation.setPosition(readPosition(bundle, 0, 0));
			Kernel.getInstance().getNavigationService().setStartStation(startStation);

			// The state machine is asked for one of two method names depending on the overview
			// flag. A refusal is answered at once with RI_ERROR_OPERATION_NOT_ALLOWED, and no long
			// operation is recorded.
			if (showRouteOverview ?
				!Kernel.getInstance().RequestAction(StateID.StateRIStartNavigation , RIService.this, "startNavigation") :  
				!Kernel.getInstance().RequestAction(StateID.StateRIStartNavigation , RIService.this, "startNavigationNoOverview"))  {
				RIService.this.SendMessageBack(msg,RIService.RI_ERROR_OPERATION_NOT_ALLOWED, MSG_RI_START_NAVIGATION);
			}
			else {
				setLongTimeOperationSender(msg.replyTo, bundle);
				setLongTimeOperationInProgress(true);
			}
		}

		/**
		 * The position is not a mandatory parameter. So the returned position can be the default value.
		 * @param bundle
		 * @param positionXDefault the default value for the x position
		 * @param positionYDefault the default value for the y position
		 * @return the position
		 */
		private Position readPosition(Bundle bundle, final int positionXDefault, final int positionYDefault) {
			// Both "PosX" and "PosY" must be present and non-empty, or the default position is
			// returned. Integer parsing is tried first, as Mercator coordinates; decimal parsing
			// is tried second, as GeoDez coordinates. For example, "123456" and "654321" become
			// Mercator (123456, 654321), while "8.4" and "49.0" fail integer parsing and go
			// through Position.fromGeoDez. If both fail, the default position is returned
			// unchanged.
			Position position = new Position(positionXDefault, positionYDefault);
			String posX = bundle.getString("PosX");
			String posY = bundle.getString("PosY");
			if (posX != null && posY != null && !posX.isEmpty() && !posY.isEmpty()) {
				boolean succeed;
				try {
					int x = Integer.parseInt(posX);
					int y = Integer.parseInt(posY);
					// Both values are parsed before either setter runs, so a failure on y cannot
					// leave x half applied.
					position.setX(x);
					position.setY(y);
					succeed = true;
				} catch (NumberFormatException e) {
					succeed = false;
				}

				if (!succeed) {
					try {
						double x = Double.parseDouble(posX);
						double y = Double.parseDouble(posY);
						position = Position.fromGeoDez(x, y);
					} catch (NumberFormatException e) {
					}
				}
			}
			return position;
		}
		
		private void riSetLocationFromRI() {
			Kernel.getInstance().getGPSService().setLocationFromRI(true);
		}
		
		private void riSetLocationFromDevice() {
			Kernel.getInstance().getGPSService().setLocationFromRI(false);
		}
		
		private boolean riSendLocation(Message msg) {
			// Refused unless RI has been made the location source through
			// MSG_RI_SET_LOCATION_FROM_RI.
			if(!Kernel.getInstance().getGPSService().useLocationFromRI())
				return false;
	
			if(Kernel.getInstance().getNavigationLoop() != null && Kernel.getInstance().getNavigationLoop().getGpsListener() != null) {
				Bundle bundle = msg.getData();
				// Missing keys read as zero, so a bundle without coordinates produces a location
				// at latitude 0 and longitude 0.
				double longitude = bundle.getDouble("Longitude");
				double latitude = bundle.getDouble("Latitude");
				float bearing = bundle.getFloat("Bearing");
				double altitude = bundle.getDouble("Altitude");
				float speed= bundle.getFloat("Speed");
				long time = bundle.getLong("Time");
				
				Location mockLocation = new Location(PROVIDER_NAME);
				
				mockLocation.setLongitude(longitude);
				mockLocation.setLatitude(latitude);
				mockLocation.setBearing(bearing);
				mockLocation.setAltitude(altitude);
				// Accuracy and the "satellites" extra have fixed values, because the client sends
				// neither of them.
				mockLocation.setAccuracy(12.f);
				mockLocation.setSpeed(speed);
				mockLocation.setTime(time);
				mockLocation.setProvider(PROVIDER_NAME);

			    Bundle b = new Bundle();
			    b.putInt("satellites",9);
			    mockLocation.setExtras(b);

			    // The mock location goes straight to the navigation loop's GPS listener and does
			    // not pass through the platform location manager.
			    Kernel.getInstance().getNavigationLoop().getGpsListener().sendMockLocation(mockLocation);
				
				return true;
			}
			else {
				return false;
			}
		}
		
		/**
		 * Each known assistant name requires certain POI layers, or for "EVInfo" an EV profile,
		 * and is refused with RI_ERROR_FAILED when they are missing. "None" is always accepted,
		 * and "TruckParking" needs only one of its two layers. Unknown names fail. An accepted
		 * name is saved as the active split-screen assistant preference.
		 */
		private boolean riShowAssistant(Message msg) {
			String assistantName = msg.getData().getString("Assistant");
			if (assistantName.equals("ChargingPoints")) {
				if (!Kernel.getInstance().doesPoiLayerExist("Ladestationen")) {
					SendMessageBack(msg, RI_ERROR_FAILED, MSG_RI_SHOW_ASSISTANT);
					return true;
				}
			} else if (assistantName.equals("EVInfo")) {
				if (!Kernel.getInstance().getProfileManager().isEVProfileAvailable()) {
					SendMessageBack(msg, RI_ERROR_FAILED, MSG_RI_SHOW_ASSISTANT);
					return true;
				}
			} else if (assistantName.equals("None")) {
				// Ok
			} else if (assistantName.equals("Petrol")) {
				if (!Kernel.getInstance().doesPoiLayerExist("Tankstellen")) {
					SendMessageBack(msg, RI_ERROR_FAILED, MSG_RI_SHOW_ASSISTANT);
					return true;
				}
			} else if (assistantName.equals("PetrolFiltered")) {
				if (!Kernel.getInstance().doesPoiLayerExist("TankstellenIncs")) {
					SendMessageBack(msg, RI_ERROR_FAILED, MSG_RI_SHOW_ASSISTANT);
					return true;
				}
			} else if (assistantName.equals("PTA")) {
				if (!Kernel.getInstance().doesPoiLayerExist("rm_vrn")) {
					SendMessageBack(msg, RI_ERROR_FAILED, MSG_RI_SHOW_ASSISTANT);
					return true;
				}
			} else if (assistantName.equals("TruckParking")) {
				if (!Kernel.getInstance().doesPoiLayerExist("tpe") &&
						!Kernel.getInstance().doesPoiLayerExist("Industriegebiete")) {
					SendMessageBack(msg, RI_ERROR_FAILED, MSG_RI_SHOW_ASSISTANT);
					return true;
				}
			}
			else {
				SendMessageBack(msg, RI_ERROR_FAILED, MSG_RI_SHOW_ASSISTANT);
				return true;
			}

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("active_splitscreen_assistant", assistantName);
			// commit writes the preference synchronously, so the value is stored before the
			// success reply is sent.
			editor.commit();
			SendMessageBack(msg, RI_ERROR_NONE, MSG_RI_SHOW_ASSISTANT);
			return true;
		}
	    
		/**
		 * Returns ALREADYINMAIN when the main activity is current. An activity implementing
		 * OnMenuClosed is closed through its close-button handler. Any other activity, or none,
		 * gives GOTOMAINFAILED.
		 */
		private GotoMainEnum riGoToMain() {
			Activity activity = Kernel.getInstance().getCurrentActivity();		
			
			if (activity instanceof MainActivity)
			{	
				return GotoMainEnum.ALREADYINMAIN;
			}
			else if(activity instanceof OnMenuClosed) {
				((OnMenuClosed)activity).onMenuCloseButtonClicked();
				return GotoMainEnum.GOTOMAINSUCCEEDED;
			}
			return GotoMainEnum.GOTOMAINFAILED;
		}
		
		private boolean riBringNavigatorToFront() {		
			// A new task is needed because the activity is started from the service. The method
			// always returns true.
			Intent intent = new Intent(RIService.this, BringNavigatorToFrontActivity.class);
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(intent);
		    return true;
		}
		
		private void riDeleteBuddyAlert(Message msg) {
			// The buddy handlers below all call NavigationSDK and turn a
			// NavigationRuntimeException into RI_ERROR_FAILED. Other exceptions are not caught
			// here.
			try {
				Bundle bundle = msg.getData();
				NavigationSDK.deleteBuddyAlert(
						bundle.getInt("BuddyId"),
						bundle.getInt("BuddyAlertId"));
				RIService.this.SendMessageBack(msg, RIService.RI_ERROR_NONE, MSG_RI_DELETE_BUDDY_ALERT);
			}
			catch(NavigationRuntimeException ex) {
				RIService.this.SendMessageBack(msg, RIService.RI_ERROR_FAILED, MSG_RI_DELETE_BUDDY_ALERT);
			}		
		}
		
		private void riAddBuddyAlert(Message msg) {
			try {
				Bundle resultBundle = new Bundle();
				Bundle bundle = msg.getData();
				
				// "AlertTyp" 0 selects an In alert, and any other value, including a missing key,
				// selects Out. The new alert id goes back in "BuddyAlertId".
				resultBundle.putInt("BuddyAlertId", NavigationSDK.addBuddyAlert(
					bundle.getInt("BuddyId"),
					bundle.getInt("Radius"),
					(bundle.getInt("AlertTyp") == 0 ? BuddyAlertType.In : BuddyAlertType.Out)));
				
				RIService.this.SendMessageBack(msg, RIService.RI_ERROR_NONE, MSG_RI_ADD_BUDDY_ALERT, resultBundle);
			}
			catch(NavigationRuntimeException ex) {
				RIService.this.SendMessageBack(msg, RIService.RI_ERROR_FAILED, MSG_RI_ADD_BUDDY_ALERT);
			}
		}
		
		private void riPositionBuddy(Message msg) {
			try {
				Bundle bundle = msg.getData();
				int buddyId = bundle.getInt("BuddyId");
				// The buddy position uses the same "PosX" and "PosY" parsing as start stations, so
				// missing values place the buddy at (0, 0).
				Position pos = readPosition(bundle, 0, 0);
				NavigationSDK.positionBuddy(buddyId, pos);
				RIService.this.SendMessageBack(msg, RIService.RI_ERROR_NONE, MSG_RI_POSITION_BUDDY);
			}
			catch(NavigationRuntimeException ex) {
				RIService.this.SendMessageBack(msg, RIService.RI_ERROR_FAILED, MSG_RI_POSITION_BUDDY);
			}
		}

		private void riDeleteBuddy(Message msg) {
			try {
				NavigationSDK.deleteBuddy(msg.getData().getInt("BuddyId"));
				RIService.this.SendMessageBack(msg, RIService.RI_ERROR_NONE, MSG_RI_DELETE_BUDDY);
			}
			catch(NavigationRuntimeException ex) {
				RIService.this.SendMessageBack(msg, RIService.RI_ERROR_FAILED, MSG_RI_DELETE_BUDDY);
			}
		}
		
		private void riAddBuddy(Message msg) {
			try {
				Bundle resultBundle = new Bundle();
				Bundle bundle = msg.getData();
				// The id from createBuddy goes back as "BuddyId". Clients pass it to the position,
				// alert and delete requests.
				resultBundle.putInt("BuddyId", NavigationSDK.createBuddy(bundle.getString("Bitmap"), bundle.getString("Name")));
				RIService.this.SendMessageBack(msg, RIService.RI_ERROR_NONE, MSG_RI_ADD_BUDDY, resultBundle);
			}
			catch(NavigationRuntimeException ex) {
				RIService.this.SendMessageBack(msg, RIService.RI_ERROR_FAILED, MSG_RI_ADD_BUDDY);
			}
		}
		
		private void riGetIMEI(Message msg) {
			Log.d("RIService", "riGetIMEI called");
			Bundle resultBundle = new Bundle();
			// An empty string is sent when no IMEI is available, and the reply is still
			// RI_ERROR_NONE.
			resultBundle.putString("IMEI", Utils.getIMEIWithDefault(""));
			RIService.this.SendMessageBack(msg, RIService.RI_ERROR_NONE, MSG_RI_GET_IMEI, resultBundle);
		}
		
		private void riGetDeviceId(Message msg) {
			Bundle resultBundle = new Bundle();
			resultBundle.putString("DeviceId", Utils.getDeviceId());
			RIService.this.SendMessageBack(msg, RIService.RI_ERROR_NONE, MSG_RI_GET_DEVICE_ID, resultBundle);
		}
		
		private void riGetNavigatorVersion(Message msg) {
			Bundle resultBundle = new Bundle();
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(Application.getContext());
			// The version is read from preferences, not from the package, and is empty when the
			// preference is not set.
			resultBundle.putString("Version", preferences.getString("system_version", ""));
			RIService.this.SendMessageBack(msg, RIService.RI_ERROR_NONE, MSG_RI_GET_NAVIGATOR_VERSION, resultBundle);			
		}
		
		private void riGetUserId(Message msg) {
			Bundle resultBundle = new Bundle();
			
			Account account = Account.getCurrent();
			// With no current account the user id is an empty string, still with RI_ERROR_NONE.
			resultBundle.putString("UserId", account != null ? account.getName() : "");
			RIService.this.SendMessageBack(msg, RIService.RI_ERROR_NONE, MSG_RI_GET_USER_ID, resultBundle);			
		}
		
		private void riGetFreeSpace(Message msg) {
			StatFs stat = new StatFs(Kernel.getInstance().getSdCardPath());
			// Both values are cast to long before multiplying, so large cards do not overflow int.
			// For example, 1,000,000 free blocks of 4096 bytes are 4,096,000,000 bytes, which is
			// above the int maximum of 2,147,483,647.
			long lFreeSpace = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
			
			Bundle resultBundle = new Bundle();
			resultBundle.putLong("FreeSpace", lFreeSpace);
			RIService.this.SendMessageBack(msg, RIService.RI_ERROR_NONE, MSG_RI_GET_FREE_SPACE, resultBundle);			
		}
		
		private void riGetSpeaker(Message msg) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(Application.getContext());
			String speaker = preferences.getString("system_speaker_name", "Android-default");
			String speakerIsoCode = preferences.getString("system_speaker_isocode", "Android-default");
			
			Bundle resultBundle = new Bundle();
			resultBundle.putString("SpeakerName", speaker);
			resultBundle.putString("SpeakerIsoCode", speakerIsoCode);
			RIService.this.SendMessageBack(msg, RIService.RI_ERROR_NONE, MSG_RI_GET_SPEAKER, resultBundle);
		}
		
		private void riGetLanguage(Message msg) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(Application.getContext());
			String language = preferences.getString("system_locale",
					Application.getContext().getString(
							R.string.dlg_settings_locale_default));
			
			Bundle resultBundle = new Bundle();
			resultBundle.putString("Language", language);
			RIService.this.SendMessageBack(msg, RIService.RI_ERROR_NONE, MSG_RI_GET_LANGUAGE, resultBundle);
		}
		
		/**
		 * Builds a feature list for the current account and device language across the listed
		 * types, and keeps only those whose status is Installed. Each one becomes a string
		 * "featureId;featureVersionId;name;description". The version id is empty when no installed
		 * version object exists, the name falls back to a resource text, and the description falls
		 * back to the version name or a resource text.
		 */
		private void riGetInstalledFeatures(Message msg) {
			// Use the FeatureModel to get the list of installed features
			new FeatureDBAccess();
			ArrayList<Feature> emptyList = new ArrayList<Feature>();
			List<Feature.Type> requestedTypes = new ArrayList<Feature.Type>();
			requestedTypes.add(Feature.Type.Application);
			requestedTypes.add(Feature.Type.Map);
			requestedTypes.add(Feature.Type.POI);
			requestedTypes.add(Feature.Type.POIWarner);
			requestedTypes.add(Feature.Type.SpeakerTTS);
			requestedTypes.add(Feature.Type.SpeakerOGG);
			requestedTypes.add(Feature.Type.Traffic);
			requestedTypes.add(Feature.Type.Undefined);
			Account account = Account.getCurrent();
			String language = Application.getContext().getResources().getConfiguration().locale.getLanguage();
			FeatureListModel featureListModel = new FeatureListModel(Application.getContext(), account, language, requestedTypes);
			featureListModel.setStateOfFeatureVersions(null, featureListModel, emptyList, null);
			
			// Create list of feature descriptions
			ArrayList<String> features = new ArrayList<String>();
			for(Feature feature : featureListModel.getFeatures())
				if(feature.getStatus() == Feature.Status.Installed) {
					FeatureVersion installedFV = feature.getInstalledFeatureVersion();
					
					String featureName = feature.getName();
					if(featureName == null || featureName.isEmpty()) {
						String txt = Application.getContext().getResources().getString(R.string.dlg_download_preinstalled_feature);
						// Only the first character of the resource text is upper-cased; the rest
						// is kept as it is.
						featureName = Character.toUpperCase(txt.charAt(0)) + txt.substring(1);
					}
					
					String description = feature.getDescription();
					if(description == null || description.isEmpty()) {
						if(installedFV != null)
							description = installedFV.getVersionName();
						else
							description = Application.getContext().getResources().getString(R.string.dlg_download_no_description);
					}
					
					String fvId = "";
					if(installedFV != null)
						fvId = String.valueOf(installedFV.getFeatureVersionId());
					// 1st: FeatureId
					// 2nd: FeatureVersionId
					// 3rd: FeatureName
					// 4th: Description
					features.add(
						feature.getFeatureId() + ";" + 
						fvId + ";" +
						featureName.replace(';', ':') + ";" +
						description.replace(';', ':'));
				}
			Bundle resultBundle = new Bundle();
			resultBundle.putStringArrayList("Features", features);
			RIService.this.SendMessageBack(msg, RIService.RI_ERROR_NONE, MSG_RI_GET_INSTALLED_FEATURES, resultBundle);
		}
		
		public void riSetWLANUsageAllowed(Message msg) {
			// A missing "AllowWLAN" key reads as false and so forbids WLAN. The reply echoes the
			// request bundle.
			Application.setWLANAllowedByRI(msg.getData().getBoolean("AllowWLAN"));
			SendMessageBack(msg, RI_ERROR_NONE, MSG_RI_SET_WLAN_USAGE_ALLOWED, msg.getData());
		}
		
		public void riSetExtappBarParams(Message msg) {
			Bundle data = msg.getData();
			
			// Missing keys become an empty name and zero sizes, and these values overwrite
			// whatever bar settings were stored before.
			String packageName = data.getString("PackageName", "");
			String className = data.getString("ClassName", "");
			int height = data.getInt("Height", 0);
			int width = data.getInt("Width", 0);

			// Each value is committed separately and synchronously, so all four are stored before
			// the reply is sent.
			PreferenceManager.getDefaultSharedPreferences(Application.getContext())
				.edit().putInt("extappbar_height", height).commit();
			PreferenceManager.getDefaultSharedPreferences(Application.getContext())
				.edit().putInt("extappbar_width", width).commit();
			PreferenceManager.getDefaultSharedPreferences(Application.getContext())
				.edit().putString("extappbar_packagename", packageName).commit();
			PreferenceManager.getDefaultSharedPreferences(Application.getContext())
				.edit().putString("extappbar_classname", className).commit();
			SendMessageBack(msg, RI_ERROR_NONE, MSG_RI_SET_EXTAPP_BAR_PARAMS, msg.getData());			
		}
		
		/**
		 * Replies with the tour stations in "TourStations", each with its time to target filled in
		 * from the current time to the next station and its index. With no navigation information
		 * the time to the next station is 0. An empty tour gives a bundle without the key. The
		 * Station objects belong to the tour and are changed in place by setTimeToTarget.
		 */
		public void riGetCurrentTour(Message msg) {
			
			Bundle resultBundle = new Bundle();
			
			SeginTour tour = Kernel.getInstance().getNavigationService().getTour();
			NavigationInformation info = Kernel.getInstance().getGuidanceInfoService().getNavigationInformation();
			NavigationService navigationService = Kernel.getInstance().getNavigationService();
			
			if(tour.count() > 0) {
				Parcelable[] stations = new Parcelable[tour.count()];
				
				int timeToNextStation = 0;
				
				for(int i = 0; i < tour.count(); i++) {
					Station station = tour.getStation(i);
					
					if(info != null)
						timeToNextStation = (int)info.getTimeToNextStation();
					
					station.setTimeToTarget(navigationService.getTotalDurationToTargetWithoutSkippedOrVisited(timeToNextStation, i));
					stations[i] = station;
				}
				resultBundle.putParcelableArray("TourStations", stations);	
			}
			SendMessageBack(msg, RI_ERROR_NONE, MSG_RI_GET_CURRENT_TOUR, resultBundle);
		}
		
		private void riCheckUpToDate(Message msg) {
		}
	}
	
	/**
	 * The outcomes of riGoToMain, which the MSG_RI_GO_TO_MAIN case turns into reply codes.
	 */
	private enum GotoMainEnum {
        GOTOMAINSUCCEEDED,
        GOTOMAINFAILED,
        ALREADYINMAIN
    }

	/**
	 * Pushing BCR files is allowed only when the backend service class can be loaded by name. No
	 * instance is created, so the check is a class lookup only.
	 */
	public static boolean isBCRPushingAllowed() {
		try {
			Class.forName("com.garteren.navigation.navigationbackendlib.BackendService");
			return true;
		} catch(ClassNotFoundException ex) {
			return false;
		}
	}
	
	@Override
	public String getName() {
		return "RIService";
	}

	/**
	 * Supplies the key used with this listener when it is added to and removed from the GPS
	 * service.
	 */
	@Override
	public long getId() {
		return id;
	}
	
	//==================================================================================
	// SendMessageBack
	//==================================================================================
	private void SendMessageBack(Message msg, int result, int requestedMessageType) {			
	    // Four overloads share one pattern: take a Message's replyTo or a Messenger directly, with
	    // or without a Bundle. A null target returns silently, and a RemoteException from a client
	    // that has gone away is only printed. The Messenger forms serve delayed callbacks, where
	    // the original Message has already been recycled.
	    Message msgback;
	    if (msg.replyTo==null) return; // keine Msg gesendet
	    
	    // The reply reuses the request's what code, and arg1 carries the result, so a client
	    // matches replies by what and reads success or failure from arg1.
	    msgback = Message.obtain(null, requestedMessageType, 0, 0);
	    try {				
	    	msgback.arg1 = result;
	    	msg.replyTo.send(msgback);
	    } catch (RemoteException e) {
	    	e.printStackTrace();
	    }
	}
	
	private void SendMessageBack(Messenger replyTo, int result, int requestedMessageType) {			
	    Message msgBack;
	    if (replyTo == null) 
	    	return; // keine Msg gesendet
	    
	    msgBack = Message.obtain(null, requestedMessageType, 0, 0);
	    try {				
	    	msgBack.arg1 = result;
	    	replyTo.send(msgBack);
	    } catch (RemoteException e) {
	    	e.printStackTrace();
	    }
	}
	
	private void SendMessageBack(Message msg, int result, int requestedMessageType, Bundle bundle) {			
	    Message msgback;
	    if (msg.replyTo==null) return; // keine Msg gesendet
	    
	    msgback = Message.obtain(null, requestedMessageType, 0, 0);
	    try {				
	    	msgback.arg1 = result;
	    	// The bundle is attached as it is. Callers often pass the request bundle itself, so
	    	// replies usually echo the client's own keys.
	    	msgback.setData(bundle);
	    	msg.replyTo.send(msgback);
	    } catch (RemoteException e) {
	    	e.printStackTrace();
	    }
	}
	
	private void SendMessageBack(Messenger replyTo, int result, int requestedMessageType, Bundle bundle) {			
	    Message msgBack;
	    if (replyTo == null) 
	    	return; // keine Msg gesendet
	    
	    msgBack = Message.obtain(null, requestedMessageType, 0, 0);
	    try {				
	    	msgBack.arg1 = result;
	    	msgBack.setData(bundle);
	    	replyTo.send(msgBack);
	    } catch (RemoteException e) {
	    	e.printStackTrace();
	    }
	}

	//==================================================================================
	// Service creation and initialization
	//==================================================================================
	@Override
	public void onCreate() { // 1st call after service launch, only once 
		// Registers the service with the GPS, guidance and tour services, and builds the route,
		// geocode and inverse geocode observers. onDestroy removes the same three registrations.
		notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);                
		Kernel.getInstance().getGPSService().addGPSListener(this, getId());
		Kernel.getInstance().getGuidanceInfoService().addNavigationListener(this);
		Kernel.getInstance().getNavigationService().addCurrentTourListener(this);
		// Replaces the static observer, so a route calculation started through an earlier service
		// instance reports to an observer that is no longer referenced here.
		calcRouteObserver = new RICalcRouteObserver();
    	geoCodeObserver = new ProcessObserver() {
			@Override
			public void onProgress(int progress, int total, int state) {
				
			}
			
			@Override
			public void onFinished(ErrorCode error, int nextStateID) {
				// The flag is cleared before the reply is sent, so a client may start the next
				// long operation as soon as it receives this result.
				setLongTimeOperationInProgress(false);
				Messenger sender = getLongTimeOperationSender();
				// Releases the map update block set by riGeocode. It runs before the error check,
				// so the map recovers on failure too.
				MapView.allowUpdates();
				
				if(error != ErrorCode.ERR_NONE) {
					// Any geocode failure maps to RI_ERROR_NO_RESULT_FOUND and echoes the request
					// bundle.
					Bundle resultBundle = (longTimeOperationBundle == null) ? new Bundle() : longTimeOperationBundle;
					SendMessageBack(sender, RIService.RI_ERROR_NO_RESULT_FOUND, MSG_RI_GEOCODE, resultBundle);
				}
				else {
					Bundle resultBundle = (longTimeOperationBundle == null) ? new Bundle() : longTimeOperationBundle;

					Position geocodePosition = Kernel.getInstance().getGeoCodeModel().getPositionResult();
					Address address = Kernel.getInstance().getGeoCodeModel().getAddressResult();
					resultBundle.putInt("PosX", geocodePosition.getX());
					resultBundle.putInt("PosY", geocodePosition.getY());
					resultBundle.putString("CC", address.getCc());
					resultBundle.putString("PostCode", address.getPostcode());
					resultBundle.putString("TownName", address.getTown());
					resultBundle.putString("StreetName", address.getStreet());
					resultBundle.putString("HNr", address.getHnr());	
					// A result without a street is reported as RI_ERROR_NO_STREET_FOUND, but the
					// bundle still carries the position and the rest of the address found.
					if(address.getStreet().equals(""))
						SendMessageBack(sender, RI_ERROR_NO_STREET_FOUND, MSG_RI_GEOCODE, resultBundle);
					else
						SendMessageBack(sender, RIService.RI_ERROR_NONE, MSG_RI_GEOCODE, resultBundle);
				}
			}
		};
		inverseGeoCodeObserver = new ProcessObserver() {
			@Override
			public void onProgress(int progress, int total, int state) {
				
			}
			
			@Override
			public void onFinished(ErrorCode error, int nextStateID) {
				setLongTimeOperationInProgress(false);
				Messenger sender = getLongTimeOperationSender();
				MapView.allowUpdates();
				
				if(error != ErrorCode.ERR_NONE) {
					// Unlike the geocode observer, an inverse geocode failure is answered without
					// any bundle.
					SendMessageBack(sender, RIService.RI_ERROR_NO_RESULT_FOUND, MSG_RI_INVGEOCODE);
				}
				else {
					Bundle resultBundle = (longTimeOperationBundle == null) ? new Bundle() : longTimeOperationBundle;
					
					final Address invgeoCodeResult = Kernel.getInstance().getInverseGeoCodeModel().getAddressResult();				
					final String street = invgeoCodeResult.getStreet();
					final String postcode = invgeoCodeResult.getPostcode();
					final String town = invgeoCodeResult.getTown();
		    		final String cc = invgeoCodeResult.getCc();
		    		final String houseNumber = invgeoCodeResult.getHnr();
					
					// The locale object converts the country code into an ISO 3166 alpha-2 code,
					// so the reply carries both forms.
					SeginLocale locale = new SeginLocale(cc,
							LocaleStringType.PTV);

					resultBundle.putString("CC", cc);
					resultBundle.putString("ISO3166a2", locale.getIso3166a2());
					// The key here is "Postcode", while geocode replies use "PostCode"; clients
					// must read the key that matches the request type.
					resultBundle.putString("Postcode", postcode);
					resultBundle.putString("TownName", town);
					resultBundle.putString("StreetName", street);
					resultBundle.putString("HNr", houseNumber);
					SendMessageBack(sender, RIService.RI_ERROR_NONE, MSG_RI_INVGEOCODE, resultBundle);
				}
			}
		};
	}
	
	/**
	 * Linear search by Messenger equality. A Messenger compares equal when it wraps the same
	 * binder, so repeated messages from one client find the same entry. A null Messenger finds
	 * nothing.
	 */
	public ClientInfo GetClientInfoFromMessenger(Messenger client) {
		if (client==null) return null;
		
		if (clients != null) {
	    	for (ClientInfo clientInfo : clients) {
				if (clientInfo.getMessenger().equals(client)) {
					return clientInfo;
				}
			}
	    }
		return null;
	}

	/**
	* Messenger for incoming message processing
	*/
	final Messenger messenger = new Messenger(new IncomingHandler());
		     
   
	// * Binding
	@Override
	public IBinder onBind(Intent paramIntent) {
		// All clients bind to the same Messenger and so share one IncomingHandler and one set of
		// service fields.
		Log.i("RIService", "onBind");
	    return messenger.getBinder(); 
	} 
	
	@Override
	public void onDestroy() {
		// Uses the same id as onCreate, so exactly the registration added there is removed.
		Kernel.getInstance().getGPSService().removeGPSListener(this, getId());
		Kernel.getInstance().getGuidanceInfoService().removeNavigationListener(this);
		Kernel.getInstance().getNavigationService().removeCurrentTourListener(this);
		super.onDestroy();
	}

    /**
     * Cleared by each observer before it replies, and set after a long operation has started.
     */
    public void setLongTimeOperationInProgress(boolean b) {
    	this.longTimeOperationInProgress = b;
    }
    
    public boolean isLongTimeOperationInProgress() {
    	return this.longTimeOperationInProgress;
    }
    
    /**
     * Sender and bundle are always replaced together, so the delayed reply goes to the client that
     * sent that bundle.
     */
    public void setLongTimeOperationSender(Messenger sender, Bundle bundle) {
		this.longTimeOperationSender = sender;
		this.longTimeOperationBundle = bundle;
	}
    
    public Messenger getLongTimeOperationSender() {
    	return this.longTimeOperationSender;
    }
    
    /**
     * Called from outside when a route activity finishes loading. It is ignored unless a
     * calculation started by riStartNavigation is still waiting for its reply.
     */
    public static void onRouteActivityLoaded() {
    	if (calcRouteObserver == null || !calcRouteObserver.isRunning())
    		return;
    	calcRouteObserver.onRouteActivityLoaded();
    }
    
    /**
     * Route calculation can end in two steps. onFinished stores the error and replies at once on
     * failure or when no overview is wanted. Otherwise the reply waits until onRouteActivityLoaded
     * reports the overview screen, so the client learns of success only once the overview is
     * visible.
     */
    public class RICalcRouteObserver
    extends ProcessObserver {
    	ErrorCode error;
    	int index;
    	boolean running;
    	boolean showRouteOverview;

		public boolean isRunning() {
			return running;
		}

		public void setRunning(boolean running) {
			this.running = running;
		}
		
		public void setShowRouteOverview(boolean showRouteOverview) {
			this.showRouteOverview = showRouteOverview;
		}

		public boolean isShowRouteOverview() {
			return showRouteOverview;
		}

		public void onRouteActivityLoaded() {
			// Only replies here when the overview is wanted. Otherwise onFinished has already
			// replied.
			if (showRouteOverview) {
				sendRouteCalculationFinished();
			}
		}

		@Override
		public void onFinished(ErrorCode error, int nextStateID) {
			this.index = nextStateID;
			this.error = error;
			// If errorcode is given, immediately return the result
			// without waiting for route activity.
			if (!showRouteOverview || error != ErrorCode.ERR_NONE) {
				sendRouteCalculationFinished();
			}
		}

		@Override
		public void onProgress(int progress, int total, int state) {

		}
		
		private void sendRouteCalculationFinished() {
        	// running is cleared first, so any later onRouteActivityLoaded call does nothing and
        	// no second reply is sent.
        	running = false;
		    
			setLongTimeOperationInProgress(false);
			
			Messenger sender = getLongTimeOperationSender();
			
		    // unregister
		    Kernel.getInstance().getNavigationService().unregisterProcessObserver(calcRouteObserver);
		    
			Bundle resultBundle = (longTimeOperationBundle == null) ? new Bundle() : longTimeOperationBundle;
			if(error != ErrorCode.ERR_NONE) {
				int errorCode;
				// Two calculation errors have their own codes, and any other error becomes
				// RI_ERROR_ROUTE_CALC. For example, identical start and end give
				// RI_ERROR_ROUTE_CALC_IDENTICAL_START_AND_END, which is 200.
				switch(error) {
				case ERR_CALC_ROUTE_IDENTICAL_START_AND_END:
					errorCode = RI_ERROR_ROUTE_CALC_IDENTICAL_START_AND_END;
					break;
				case ERR_CALC_ROUTE_TARGET_LIST_TO_SMALL:
					errorCode = RI_ERROR_ROUTE_CALC_NO_TARGET;
					break;
				default:
					errorCode = RI_ERROR_ROUTE_CALC;
					break;
				}
				
				SendMessageBack(sender, errorCode, MSG_RI_START_NAVIGATION, resultBundle);
			}
			else {
				SendMessageBack(sender, RIService.RI_ERROR_NONE, MSG_RI_START_NAVIGATION, resultBundle);
			}
    	}
    }

	@Override
	public void onAddStation(Station station) {
		// Each tour callback sends the changed Station as a parcelable "Station" together with its
		// event type, and only to clients registered for that type.
		Message message = Message.obtain(null, MSG_RI_EVENT_DATA, 0, 0);
		Bundle b = new Bundle();
		b.putParcelable("Station", station);
		b.putInt("EventType", EVENT_CURRENT_TOUR_ADDED_STATION);
		message.setData(b);
	    sendMessageToClients(EVENT_CURRENT_TOUR_ADDED_STATION, message);
		
	}

	/**
	 * Closed area changes are not forwarded to RI clients.
	 */
	@Override
	public void onClosedArea(boolean closed) {
	}

	@Override
	public void onDeleteStation(Station station) {
		Message message = Message.obtain(null, MSG_RI_EVENT_DATA, 0, 0);
		Bundle b = new Bundle();
		b.putParcelable("Station", station);
		b.putInt("EventType", EVENT_CURRENT_TOUR_DELETED_STATION);
		message.setData(b);
	    sendMessageToClients(EVENT_CURRENT_TOUR_DELETED_STATION, message);
	}

	@Override
	public void onChangeStation(Station station) {
		Message message = Message.obtain(null, MSG_RI_EVENT_DATA, 0, 0);
		Bundle b = new Bundle();
		b.putParcelable("Station", station);
		b.putInt("EventType", EVENT_CURRENT_TOUR_CHANGED_STATION);
		message.setData(b);
	    sendMessageToClients(EVENT_CURRENT_TOUR_CHANGED_STATION, message);		
	}

	@Override
	public void onInsertStation(Station station) {
		Message message = Message.obtain(null, MSG_RI_EVENT_DATA, 0, 0);
		Bundle b = new Bundle();
		b.putParcelable("Station", station);
		b.putInt("EventType", EVENT_CURRENT_TOUR_INSERTED_STATION);
		message.setData(b);
	    sendMessageToClients(EVENT_CURRENT_TOUR_INSERTED_STATION, message);
	}

	@Override
	public void onMoveStation(Station station) {
		Message message = Message.obtain(null, MSG_RI_EVENT_DATA, 0, 0);
		Bundle b = new Bundle();
		b.putParcelable("Station", station);
		b.putInt("EventType", EVENT_CURRENT_TOUR_MOVED_STATION);
		message.setData(b);
	    sendMessageToClients(EVENT_CURRENT_TOUR_MOVED_STATION, message);
	}

	@Override
	public void onChangeStatusOfStation(Station station) {
		Message message = Message.obtain(null, MSG_RI_EVENT_DATA, 0, 0);
		Bundle b = new Bundle();
		b.putParcelable("Station", station);
		b.putInt("EventType", EVENT_CURRENT_TOUR_CHANGED_STATUS_OF_STATION);
		message.setData(b);
	    sendMessageToClients(EVENT_CURRENT_TOUR_CHANGED_STATUS_OF_STATION, message);			
	}
	
	/**
	 * Once the kernel is initialized, the static enabled flag decides. Before that, builds that
	 * are not store applications are always enabled. A store build additionally needs a verified
	 * feature version of type RI, and the kernel's RI licence.
	 */
	public static boolean isEnabled() {
		if (Kernel.getInstance().isInitialized()) {
			return enabled;
		}
		
		if (!LicenseManager.isPlayStoreApplication(Application.getContext()))
			return true;
		
		boolean riFeatureInstalled = false;
		FeatureDBAccess featureDbAccess = new FeatureDBAccess();
		List<Feature> features = featureDbAccess.getVerifiedFeatureVersions();
		for (Feature feature : features) {
			if (feature.getType() == Feature.Type.RI)
				riFeatureInstalled = true;
		}
		
		if (!riFeatureInstalled)
			return false;
		
		return Kernel.getInstance().isRILicensed();
	}

	/**
	 * Affects only requests that arrive after kernel initialization, since isEnabled ignores this
	 * flag before then.
	 */
	public static void enable() {
		enabled = true;
	}
	
	public static void disable() {
		enabled = false;
	}
	
	/**
	 * Sends the message to every client registered for the type. A client whose Messenger fails
	 * with a RemoteException is skipped, and the rest still receive the message.
	 */
	public void sendMessageToClients(int type, Message message) {
		// send to registered RI clients
		for(ClientInfo currentClient : clients) {
			try {
				if (currentClient != null && currentClient.isEventRegistered(type) && currentClient.getMessenger() != null) {
					currentClient.getMessenger().send(message);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onGPS(GPSData gpsData) {
		// Drops fixes that arrive within refreshInterval of the last one sent. The first fix
		// always passes, because the last send time starts at 0.
		long timeNow = System.currentTimeMillis();
		long timeSinceLastUpdate = timeNow - lastTimeOnGPSRefreshed;
		
		if(timeSinceLastUpdate < refreshInterval)
			return;
		
		lastTimeOnGPSRefreshed = timeNow;
		
		Message message = Message.obtain(null, MSG_RI_EVENT_DATA, 0, 0);
		Bundle b = new Bundle();
		b.putInt("EventType", EVENT_GPS_INFO);
		// GeoPosX carries the longitude and GeoPosY the latitude, as the integer values returned
		// by getGPSPosition.
		b.putInt("GeoPosX", gpsData.getGPSPosition().getLongitude());
		b.putInt("GeoPosY", gpsData.getGPSPosition().getLatitude());
		b.putInt("MercPosX", gpsData.getGPSPositionMerc().getX());
		b.putInt("MercPosY", gpsData.getGPSPositionMerc().getY());
		b.putInt("Course", gpsData.getCourse());
		b.putInt("Velocity",gpsData.getVelocity());
		message.setData(b);
		sendMessageToClients(EVENT_GPS_INFO, message);
		
		// check if the gps position crosses a route corridor
		if(routeCorridors.size() > 0) {
			int size = routeCorridors.size();
			for(int i = 0; i < size; i++) {
				int corridorId = routeCorridors.keyAt(i);
				RouteCorridor rc = routeCorridors.get(corridorId);
				boolean inside = rc.checkGPSPositionInCorridor();
				// Only a change of side is reported. For example, a corridor last marked outside
				// that now contains the position sends CrossingDirection 1, and leaving it later
				// sends 2. The new side is stored after the send, whether the send succeeded or
				// not.
				if(inside != rc.isInside()) {
					Bundle b2 = new Bundle();
					Message m = Message.obtain(null, MSG_RI_EVENT_DATA, 0, 0);
					b2.putInt("EventType", EVENT_ROUTE_CORRIDOR_CROSSED);
					b2.putInt("CorridorId", corridorId);
					b2.putInt("CrossingDirection", inside ? 1 : 2);
					b2.putInt("GeoPosX", gpsData.getGPSPosition().getLongitude());
					b2.putInt("GeoPosY", gpsData.getGPSPosition().getLatitude());
					b2.putInt("MercPosX", gpsData.getGPSPositionMerc().getX());
					b2.putInt("MercPosY", gpsData.getGPSPositionMerc().getY());
					m.setData(b2);
					try {
						rc.getMessenger().send(m);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					rc.setInside(inside);					
				}
			}
		}
	}

	/**
	 * This callback and the ones that follow up to onTunnelLeft have empty bodies, so these
	 * navigation events are not forwarded to RI clients.
	 */
	@Override
	public void onJunctionHide() {
	}

	@Override
	public void onJunctionShow(int junction, boolean visible) {
	}

	@Override
	public void onManoever(ManoeverArrow arrow, int distance, ManoeverArrow nextArrow) {
	}

	@Override
	public void onNavigationStarted() {
	}

	@Override
	public void onRadarPOI(POIWarnerInfo info, int distance, boolean active) {
	}

	@Override
	public void onSignPost(SignPostArrow arrow, SignPostInfo info) {
	}

	@Override
	public void onTracking(NavigationInformation info) {
	}

	@Override
	public void onTruckWarnings(TruckWarnings warnings, TruckWarnings nextWarnings) {
	}

	@Override
	public void onTunnelEntered() {
	}

	@Override
	public void onTunnelLeft() {
	}

	@Override
	public void onUpdate(NavigationInformation info) {
		// Navigation info has its own timestamp and is sent at most once per refreshInterval.
		long timeNow = System.currentTimeMillis();
		long timeSinceLastUpdate = timeNow - lastTimeOnUpdateRefreshed;
		
		if(timeSinceLastUpdate < refreshInterval)
			return;
		
		lastTimeOnUpdateRefreshed = timeNow;
		
		Message message = Message.obtain(null, MSG_RI_EVENT_DATA, 0, 0);
		Bundle b = new Bundle();
		b.putInt("EventType", EVENT_NAVIGATION_INFO);
		
		Station nextStation= null;
		Station destination = null;
		NavigationService ns = Kernel.getInstance().getNavigationService();
		// Any exception while looking up stations leaves them null. The bundle then carries an
		// empty name and zero coordinates instead of failing the whole event.
		try {
			 nextStation = ns.getCurrentTargetStation();
			 // The destination is the last entry of the target list, whether or not stations
			 // before it have been visited.
			 destination = ns.getTargetStationAt(ns.getNumberOfTargetStations() - 1);
		} catch(Exception e) {
		}
		if(nextStation != null) {
			b.putString("NextDestinationName",nextStation.getName());
			b.putInt("NextDestinationMercPosX",nextStation.getPosition().getX());
			b.putInt("NextDestinationMercPosY",nextStation.getPosition().getY());
		}
		else {
			b.putString("NextDestinationName","");
			b.putInt("NextDestinationMercPosX",0);
			b.putInt("NextDestinationMercPosY",0);
		}
		if(destination != null) {
			b.putString("DestinationName",destination.getName());
			b.putInt("DestinationMercPosX",destination.getPosition().getX());
			b.putInt("DestinationMercPosY",destination.getPosition().getY());
		}
		else {
			b.putString("DestinationName","");
			b.putInt("DestinationMercPosX",0);
			b.putInt("DestinationMercPosY",0);
		}
		
		b.putLong("TimeToNextDestination",info.getTimeToNextStation());
		b.putLong("DistToNextDestination",info.getDistToNextStation());
		b.putLong("TimeToDestination",info.getTimeToDestination());
		b.putLong("DistToDestination",info.getDistToDestination());
		b.putInt("RoadType", info.getRoadType());
		b.putInt("TrafficDelayOnRoute",info.getTrafficDelayOnRoute(false));
		message.setData(b);
		sendMessageToClients(EVENT_NAVIGATION_INFO, message);		
	}

	@Override
	public void onNavigationStopped() {
		Message message = Message.obtain(null, MSG_RI_EVENT_DATA, 0, 0);
		Bundle b = new Bundle();
		b.putInt("EventType", EVENT_NAVIGATION_STOPPED);
		message.setData(b);
		// Clients are told before the corridors are removed. After that, corridor owners get no
		// further crossing events and must register again for a new route.
		sendMessageToClients(EVENT_NAVIGATION_STOPPED, message);
		if(routeCorridors.size() > 0)
			routeCorridors.clear();
	}

	@Override
	public void onDestinationReached() {			
		NavigationService ns = Kernel.getInstance().getNavigationService();
		// Reached stations come before the remaining ones in the target list, so this index points
		// at the station just reached. For example, 5 targets with 3 remaining give index 1. The
		// bounds check skips the tour notification when the counts give an index outside the list.
		int lastIndexTargetList = ns.getNumberOfTargetStations() - ns.getNumberOfRemainingTargetStations() - 1;
		
		// Notify the tour listeners about the status change of the reached station
		if(lastIndexTargetList >= 0
			&& lastIndexTargetList < ns.getNumberOfTargetStations())
		
				ns.notifyTourListeners(NavigationService.CurrentTourEvents.CURRENT_TOUR_CHANGE_STATUS_OF_STATION,
					ns.getTargetStationAt(lastIndexTargetList));
		
		Message message = Message.obtain(null, MSG_RI_EVENT_DATA, 0, 0);
		Bundle b = new Bundle();
		b.putInt("EventType", EVENT_DESTINATION_REACHED);
		message.setData(b);
		sendMessageToClients(EVENT_DESTINATION_REACHED, message);		
	}

	@Override
	public void onSpeedLimit(int speedLimitCar, int speedLimitTruck, boolean speedLimitCarIsImplicit, boolean speedLimitTruckIsImplicit, int nextSpeedLimitCar, int nextSpeedLimitTruck,
			long distToNextSpeedLimitCar, long distToNextSpeedLimitTruck, int roadTypeOfNextSpeedLimitCar, int roadTypeOfNextSpeedLimitTruck, int currentVelocity) {
		
		// Speed limits have their own timestamp, so they are throttled independently of GPS and
		// navigation info events.
		long timeNow = System.currentTimeMillis();
		long timeSinceLastUpdate = timeNow - lastTimeSpeedLimitsRefreshed;
		
		if(timeSinceLastUpdate < refreshInterval)
			return;
		
		lastTimeSpeedLimitsRefreshed = timeNow;
		
		Message message = Message.obtain(null, MSG_RI_EVENT_DATA, 0, 0);
		Bundle b = new Bundle();
		b.putInt("EventType", EVENT_SPEEDLIMIT);
		b.putInt("CurrentVelocity", currentVelocity);
		b.putInt("SpeedLimitCar",speedLimitCar);
		b.putInt("SpeedLimitTruck",speedLimitTruck);
		b.putBoolean("SpeedLimitCarIsImplicit",speedLimitCarIsImplicit);
		b.putBoolean("SpeedLimitTruckIsImplicit",speedLimitTruckIsImplicit);
		b.putInt("NextSpeedLimitCar",nextSpeedLimitCar);
		b.putInt("NextSpeedLimitTruck",nextSpeedLimitTruck);
		b.putLong("DistToNextSpeedLimitCar",distToNextSpeedLimitCar);
		b.putLong("DistToNextSpeedLimitTruck",distToNextSpeedLimitTruck);
		b.putInt("RoadTypeOfNextSpeedLimitCar",roadTypeOfNextSpeedLimitCar);
		b.putInt("RoadTypeOfNextSpeedLimitTruck",roadTypeOfNextSpeedLimitTruck);
		
		message.setData(b);
		sendMessageToClients(EVENT_SPEEDLIMIT, message);
	}

	@Override
	public void onRerouteEventOccured(RerouteEvent rerouteEvent) {
		
		Message message = Message.obtain(null, MSG_RI_EVENT_DATA, 0, 0);
		Bundle b = longTimeOperationBundle == null ? new Bundle() : longTimeOperationBundle;
		b.putInt("EventType", EVENT_REROUTE);
		b.putInt("RerouteType", rerouteEvent.getType().getId());
		// Time and distance differences are added only for these three reroute types. Other types
		// carry just the type id.
		if (rerouteEvent.getType() == RerouteEvent.Type.ENQUIRE_REROUTE ||
			rerouteEvent.getType() == RerouteEvent.Type.AUTOMATIC_REROUTE ||
			rerouteEvent.getType() == RerouteEvent.Type.ENQUIRED_REROUTE_ACCEPTED) {
				b.putInt("TimeDiff", rerouteEvent.getTimeDiff());
				b.putInt("DistDiff", rerouteEvent.getDistDiff());
			}

		message.setData(b);
		sendMessageToClients(EVENT_REROUTE, message);		
	}
	
	@Override
	public void onAreaAlert(int alertType, String areaLayerName) {
		// Area alerts are sent unthrottled on every callback, with the alert type and the layer
		// name.
		Message message = Message.obtain(null, MSG_RI_EVENT_DATA, 0, 0);
		Bundle b = new Bundle();
		b.putInt("EventType", EVENT_AREA_ALERT);
		b.putInt("AreaAlertType", alertType);
		b.putString("AreaLayerName", areaLayerName);
		message.setData(b);
		sendMessageToClients(EVENT_AREA_ALERT, message);		
	}
	
	@Override
	public void onBorderCrossed(int countryCodeFrom, int countryCodeTo) {
		// Border crossings are sent unthrottled, with the country codes exactly as they come from
		// the callback.
		Message message = Message.obtain(null, MSG_RI_EVENT_DATA, 0, 0);
		Bundle b = new Bundle();
		b.putInt("EventType", EVENT_BORDER_CROSSED);
		b.putInt("CountryCodeFrom", countryCodeFrom);
		b.putInt("CountryCodeTo", countryCodeTo);
		message.setData(b);
		sendMessageToClients(EVENT_BORDER_CROSSED, message);
	}
	
	@Override
	public void onBuddyAlert(int alertType, int alertId) {
		// Buddy alerts carry the alert type and the id returned by MSG_RI_ADD_BUDDY_ALERT, so
		// clients can tell which alert fired.
		Message message = Message.obtain(null, MSG_RI_EVENT_DATA, 0, 0);
		Bundle b = new Bundle();
		b.putInt("EventType", EVENT_BUDDY_ALERT);
		b.putInt("AlertType", alertType);
		b.putInt("AlertID", alertId);
		message.setData(b);
		sendMessageToClients(EVENT_BUDDY_ALERT, message);
	}
}

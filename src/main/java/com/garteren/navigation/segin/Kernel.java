/*
 * Wraps a native navigation kernel behind a raw pointer, jniCPtr, and forwards almost every call
 * through KernelJNI with that pointer. getInstance creates one owning instance per process on
 * first use. Each subsystem getter asks the native side for the subsystem's current pointer and
 * reuses its cached non-owning Java wrapper while that pointer is unchanged. The RequestAction
 * family first switches the native StateController and only then starts the Activity that
 * getIntent maps to the target StateID. Callers are expected to run prepare, then initialize;
 * initialize sets up the speaker engines, seeds EV battery values and starts and binds the
 * NavigationLoop service. The class also records the current Activity and its pause flag, and
 * routes work to the thread that built the Kernel.
 */
package com.garteren.navigation.segin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.NavigationLoop;
import com.garteren.navigation.app.TTSLifecycle;
import com.garteren.navigation.app.activity.AddressManagementActivity;
import com.garteren.navigation.app.activity.AddressSearchActivity;
import com.garteren.navigation.app.activity.AddressSummaryActivity;
import com.garteren.navigation.app.activity.BaseActivity;
import com.garteren.navigation.app.activity.CoordinateInputActivity;
import com.garteren.navigation.app.activity.DownloadBaseActivity;
import com.garteren.navigation.app.activity.DownloadListActivity;
import com.garteren.navigation.app.activity.FavoritesActivity;
import com.garteren.navigation.app.activity.GPSInfoDialog;
import com.garteren.navigation.app.activity.LanguageSettingsActivity;
import com.garteren.navigation.app.activity.LocationOnMapActivity;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.activity.POICategorySearchActivity;
import com.garteren.navigation.app.activity.POIResultsSearchActivity;
import com.garteren.navigation.app.activity.RouteOverviewActivity;
import com.garteren.navigation.app.activity.ShopDetailActivity;
import com.garteren.navigation.app.activity.ShopListActivity;
import com.garteren.navigation.app.activity.SpeakerSettingsActivity;
import com.garteren.navigation.app.activity.StationsActivity;
import com.garteren.navigation.app.activity.TargetOfContactsActivity;
import com.garteren.navigation.app.activity.TourActivity;
import com.garteren.navigation.app.activity.TrafficActivity;
import com.garteren.navigation.app.activity.TrafficDetailsActivity;
import com.garteren.navigation.app.activity.preferences.AssistantsPreferencesActivity;
import com.garteren.navigation.app.activity.preferences.MapDesignSelectActivity;
import com.garteren.navigation.app.activity.preferences.MapPoiSettingsActivity;
import com.garteren.navigation.app.activity.preferences.MapPreferencesActivity;
import com.garteren.navigation.app.activity.preferences.MobileDataPreferencesActivity;
import com.garteren.navigation.app.activity.preferences.POIWarnerActivity;
import com.garteren.navigation.app.activity.preferences.PetrolFilteredPreferencesActivity;
import com.garteren.navigation.app.activity.preferences.PreferencesActivity;
import com.garteren.navigation.app.activity.preferences.ProfileEditActivity;
import com.garteren.navigation.app.activity.preferences.ProfilesOverviewActivity;
import com.garteren.navigation.app.activity.preferences.RoutePreferencesActivity;
import com.garteren.navigation.app.activity.preferences.SpeedcamWarnerPreferencesActivity;
import com.garteren.navigation.app.activity.preferences.SystemPreferencesActivity;
import com.garteren.navigation.app.activity.preferences.TrafficAssistantPreferencesActivity;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.ri.RIService;
import com.garteren.navigation.sdk.Trace;
import com.garteren.navigation.segin.addons.arrivalboard.ArrivalBoardModel;
import com.garteren.navigation.segin.addons.arrivalboard.ArrivalBoardPreferencesActivity;
import com.garteren.navigation.segin.addons.arrivalboard.ArrivalBoardService;
import com.garteren.navigation.segin.exception.InvalidMapException;
import com.garteren.navigation.segin.exception.NoMapException;
import com.garteren.navigation.segin.exception.SeginException;
import com.garteren.navigation.segin.exception.UserDataException;
import com.garteren.navigation.segin.models.AddressModelFactory;
import com.garteren.navigation.segin.models.CountryModel;
import com.garteren.navigation.segin.models.GeoCodeModel;
import com.garteren.navigation.segin.models.InverseGeoCodeModel;
import com.garteren.navigation.segin.models.POISearchModel;
import com.garteren.navigation.segin.models.TourModel;

/**
 * Main javaside of the SEGIN. You can get all necessary services from here.
 */
public class Kernel {
	
	/**
	 * Static, so it is shared by every Kernel and by the static notifyEvent; runOnUiThread also
	 * posts through it, so posted work runs on whichever thread this handler's Looper belongs to.
	 */
	private static Handler handler = new MessageHandler();

	/**
	 * action indicating which requested action should take place.
	 */
	public static final String ACTION_EXTRA_ID = "action";
	/** license Date to an unlimited license */
	public static final long UNLIMITED_LICENSE_DATE = -1;

	/**
	 * Created on first use by getUserHintHelper; it never gets a native pointer.
	 */
	private UserHintHelper userHintHelper = null;

	/**
	 * Cached wrapper, replaced by getCrashBootService when the native pointer changes.
	 */
	private CrashBootService crashBootService;
	/**
	 * Cached wrapper, replaced by getRegistration when the native pointer changes.
	 */
	private Registration registration;

	/**
	 * Exists from construction, but initialize only initializes its engine when ttsMode is true;
	 * getTTSEngine reads it either way.
	 */
	private TTSEngineManager ttsManager = new TTSEngineManager();
	
	/**
	 * Null until the first initialize; each later initialize shuts the previous lifecycle down
	 * before replacing it.
	 */
	private TTSLifecycle ttsLifecyle = null;

	/**
	 * Like ttsManager, its engine is only initialized by initialize when ttsMode is true.
	 */
	private OggEngineManager oggManager = new OggEngineManager();

	/**
	 * Receives the NavigationLoop instance once the bind started in initialize completes. The
	 * binding is asynchronous, so the service reference is not yet available when initialize
	 * returns.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast requires the binder to be the service's LocalBinder, which holds when the
			// service runs in this process.
			NavigationLoop.LocalBinder localBinder = (NavigationLoop.LocalBinder) binder;
			navigationLoop = localBinder.getServiceInstance();
		}

		// Leaves navigationLoop pointing at the last instance received; nothing is cleared here.
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	/**
	 * Null until onServiceConnected runs, so startNotification, stopNotification and callers of
	 * getNavigationLoop must allow for null.
	 */
	NavigationLoop navigationLoop;

	/**
	 * Set by setCurrentActivity and only read back by getCurrentActivity and
	 * setCurrentActivityPaused.
	 */
	private Activity currentActivity;
	/**
	 * A Boolean rather than a boolean, so it stays null until the first setCurrentActivity;
	 * isCurrentActivityPaused treats null as running.
	 */
	private Boolean isCurrentActivityPaused;


	/**
	 * Constructor of the Kernel
	 * 
	 * @param cPtr	c pointer
	 * @param cMemoryOwn	own the c pointer
	 */
	public Kernel(long cPtr, boolean cMemoryOwn) {
		// When cMemoryOwn is true, delete later frees the native object; getInstance always passes
		// true.
		jniCMemOwn = cMemoryOwn;
		jniCPtr = cPtr;
		// The constructing thread becomes the thread runOnUiThread compares against; for the
		// singleton this is the thread of the first getInstance call.
		uiThread = Thread.currentThread();
	}

	/**
	 * returns the c pointer
	 * @param obj	The java object
	 * @return	The c pointer
	 */
	public static long getCPtr(Kernel obj) {
		// A null Kernel and a deleted Kernel both report pointer 0.
		return (obj == null) ? 0 : obj.jniCPtr;
	}

	/**
	 * Lets garbage collection free the native object through delete. The singleton stays reachable
	 * through its static field, so this only runs for Kernels built directly with the constructor.
	 */
	@Override
	protected void finalize() throws Throwable {

		delete();
		super.finalize();

	}

	/**
	 * Removes the kernel object from the heap
	 */
	public synchronized void delete() {
		// Idempotent: ownership is cleared before the native delete and the pointer is zeroed
		// afterwards, so a second call (for example from finalize after an explicit delete) does
		// nothing. A non-owning Kernel only drops its pointer.
		if (jniCPtr != 0) {
			if (jniCMemOwn) {
				jniCMemOwn = false;
				KernelJNI.deleteKernel(jniCPtr);
			}
			jniCPtr = 0;
		}
	}

	/**
	 * The instance returned by getInstance; nothing in this class resets it.
	 */
	private static Kernel singleton = null;

	/**
	 * Get the Instance of the Kernel. Under normal circumstances, there is
	 * always exactly one Kernel instance for the whole application.
	 * 
	 * @return The Kernel instance
	 */
	public static Kernel getInstance() {
		// The first call fetches the native kernel pointer and wraps it with ownership; later
		// calls return the same object even if delete has zeroed its pointer.
		if (singleton == null) {
			long myCPtr = KernelJNI.getInstance();
			singleton = new Kernel(myCPtr, true);
		}
		return singleton;
	}

	/**
	 * notifications from native code.
	 */
	public static void notifyEvent() {
		// Native code may call this from any thread; it only posts an empty message, so the actual
		// handling happens later in MessageHandler on the handler's thread.
		handler.sendEmptyMessage(1002);
	}

	/**
	 * Register the application object in the native library.
	 * @param app app-object 
	 */
	public static void setAndroidApp(Application app) {
		// Static, so it can run before any Kernel instance exists.
		KernelJNI.setAndroidApp(app);
	}

	/**
	 * 
	 * @param device
	 *            the VIN
	 * @param folderName
	 * @param javascriptPath
	 * @param jsonChecksum
	 * @param jsonData
	 * @return true if successful
	 * @throws UserDataException
	 */
	public boolean prepare(String device, String folderName, String javascriptPath, boolean jsonChecksum, String jsonData) throws UserDataException {

		// Passes everything straight to native code, and a UserDataException raised there reaches
		// the caller; per isInitialized, this step comes before initialize.
		return KernelJNI.prepare(jniCPtr, device, folderName, javascriptPath,
				jsonChecksum, jsonData);

	}

	/**
	 * Initializes the kernel, the speaker engines and starts the navigation
	 * loop service.
	 * @throws NoMapException
	 * @throws InvalidMapException
	 * @throws SeginException
	 */
	public void initialize(boolean ttsMode) throws NoMapException,
			InvalidMapException, SeginException {

		// Only refreshes the cached mobile data wrapper; the return value is discarded.
		getMobileDataService();
		// Native initialization runs before the listener registration and engine setup below,
		// which depend on native services.
		KernelJNI.initialize(jniCPtr, ttsMode);
		
		// Registers the mobile data service as a traffic info listener, passing the fixed number
		// shown as the second argument.
		getTrafficInfoService().addTrafficInfoServiceListener(getMobileDataService(), 123932L);

		// With ttsMode false, neither the TTS nor the Ogg engine is initialized here.
		if (ttsMode) {
			ttsManager.initEngine(Application.getContext());
		}

		if (ttsMode) {
			oggManager.initEngine(Application.getContext());

		}
		
		// Shutting down the old lifecycle keeps repeated initialize calls from leaving two
		// lifecycles attached to the guidance service.
		if (ttsLifecyle != null) {
			ttsLifecyle.shutdown();
		}
		
		// Built whether or not ttsMode is set; it pairs the current guidance info service with
		// ttsManager.
		ttsLifecyle =  new TTSLifecycle(this.getGuidanceInfoService(), ttsManager);
		
		// The single KeyValue is reused, so each addValueByKey stores the key, value and priority
		// as they are at that moment. The state of charge is added at priorities 5, 6, 7 and 10,
		// and the target at 1, 5, 6, 7 and 10: nine calls, each with value "100.0".
		if (getProfileManager().isEVProfileAvailable()) {
			KeyValue kv = new KeyValue();
			kv.setDuration(1);

			// initial set the battery capacity to 100%
			// battery capacity SOC
			kv.setKey("EV_BatteryCapacitySOC");
			kv.setValue("100.0");
			kv.setValueType(2);
			kv.setPriority(5);
			getUserDataAccess().addValueByKey(kv);

			kv.setPriority(6);
			getUserDataAccess().addValueByKey(kv);

			kv.setPriority(7);
			getUserDataAccess().addValueByKey(kv);

			kv.setPriority(10);
			getUserDataAccess().addValueByKey(kv);

			// battery capacity target SOC
			kv.setValue("100.0");
			// Only the key and priority change from here on; duration and value type keep the
			// values set above.
			kv.setKey("EV_BatteryCapacitySOCTarget");
			// The target series starts at priority 1, which the state-of-charge series does not
			// use.
			kv.setPriority(1);
			getUserDataAccess().addValueByKey(kv);

			kv.setPriority(5);
			getUserDataAccess().addValueByKey(kv);

			kv.setPriority(6);
			getUserDataAccess().addValueByKey(kv);

			kv.setPriority(7);
			getUserDataAccess().addValueByKey(kv);

			kv.setPriority(10);
			getUserDataAccess().addValueByKey(kv);

		}
		
		Log.v("Kernel", "Start NavigationLoop Service");
		// The same intent serves both calls below.
		Intent navigationIntent = new Intent(Application.getContext(), NavigationLoop.class);
		navigationIntent.setAction("start");
		// Starting the service keeps it running on its own; the bind that follows only delivers a
		// reference to it.
		Application.getContext().startService(navigationIntent);
		// BIND_AUTO_CREATE creates the service if needed; connection.onServiceConnected later
		// fills navigationLoop.
		Application.getContext().bindService(navigationIntent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Returns whether prepare() and initialize() have been called successfully
	 * and no finalize() has been called after that.
	 */
	public boolean isInitialized() {

		// Reports the native state only; it does not check whether NavigationLoop has connected.
		return KernelJNI.isInitialized(jniCPtr);

	}

	/**
	 * On the thread that built the Kernel the runnable runs right away, before this returns; from
	 * any other thread it is posted to the shared handler and runs later.
	 */
	public final void runOnUiThread(Runnable runnable) {
		Thread currentThread = Thread.currentThread();
		if (currentThread != uiThread) {
			handler.post(runnable);
		} else {
			runnable.run();
		}
	}
	
	/**
	 * Get the Message handler
	 * @return the Message handler
	 */
	public Handler getMessageHandler() {
		return handler;
	}

	/**
	 * getter for ther geocode model
	 * 
	 * @return geocode object.
	 */
	public GeoCodeModel getGeoCodeModel() {
		// Every call asks native code for the current pointer. If it matches the cached wrapper's
		// pointer, that wrapper is reused; a different non-zero pointer gets a new non-owning
		// wrapper (false) that replaces the cache; zero returns null and leaves the old wrapper
		// cached. The other cached getters below follow the same steps.
		long cPtr = KernelJNI.getGeoCodeModel(jniCPtr);
		if (GeoCodeModel.getCPtr(geoCodeModel) == cPtr) {
			return geoCodeModel;
		}

		if (cPtr != 0) {
			geoCodeModel = new GeoCodeModel(cPtr, false);
			return geoCodeModel;
		}
		return null;
	}

	/**
	 * Cache for getGeoCodeModel, compared by native pointer rather than by identity.
	 */
	private GeoCodeModel geoCodeModel;

	/**
	 * getter for the inverse geocode model
	 * 
	 * @return inverse geocode object
	 */
	public InverseGeoCodeModel getInverseGeoCodeModel() {
		// Same pointer-comparison caching as getGeoCodeModel.
		long cPtr = KernelJNI.getInverseGeoCodeModel(jniCPtr);
		if (InverseGeoCodeModel.getCPtr(inverseGeoCodeModel) == cPtr) {
			return inverseGeoCodeModel;
		}

		if (cPtr != 0) {
			inverseGeoCodeModel = new InverseGeoCodeModel(cPtr, false);
			return inverseGeoCodeModel;
		}
		return null;
	}

	private InverseGeoCodeModel inverseGeoCodeModel;

	/**
	 * getter for the country model
	 * 
	 * @return country object
	 */
	public CountryModel getCountryModel() {
		// Same pointer-comparison caching as getGeoCodeModel.
		long cPtr = KernelJNI.getCountryModel(jniCPtr);
		if (CountryModel.getCPtr(countryModel) == cPtr) {
			return countryModel;
		}

		if (cPtr != 0) {
			countryModel = new CountryModel(cPtr, false);
			return countryModel;
		}
		return null;
	}

	private CountryModel countryModel;

	/**
	 * getter for the state controller
	 * 
	 * @return state controller object
	 */
	public StateController getStateController() {
		// RequestAction and RequestActionForResult call this for every state switch, so each
		// switch also revalidates the cache.
		long cPtr = KernelJNI.getStateController(jniCPtr);
		if (StateController.getCPtr(stateController) == cPtr) {
			return stateController;
		}

		if (cPtr != 0) {
			stateController = new StateController(cPtr, false);
			return stateController;
		}
		return null;
	}

	private StateController stateController;

	/**
	 * getter for the isochrone service
	 * 
	 * @return isochrone object
	 */
	public IsochroneService getIsochroneService() {
		// Nothing is cached here: each non-zero pointer goes through createIsochroneService on
		// every call, bracketed by the two log lines.
		long cPtr = KernelJNI.getIsochroneService(jniCPtr);

		if (cPtr != 0) {
			Log.i("", "Root:1: Kernel.getIsochroneService() - new IsochroneService() - begin");
			IsochroneService service = IsochroneService.createIsochroneService(cPtr);
			Log.i("", "Root:1: Kernel.getIsochroneService() - new IsochroneService() - end");
			return service;
		}
		return null;
	}


	/**
	 * getter for the gps service
	 * 
	 * @return gps object
	 */
	public GPSService getGPSService() {
		// Same pointer-comparison caching as getGeoCodeModel.
		long cPtr = KernelJNI.getGPSService(jniCPtr);
		if (GPSService.getCPtr(gpsService) == cPtr) {
			return gpsService;
		}

		if (cPtr != 0) {
			gpsService = new GPSService(cPtr, false);
			return gpsService;
		}

		return null;
	}

	private GPSService gpsService;

	/**
	 * Returns whatever the manager holds, whether or not initialize initialized the engine.
	 */
	public SpeakerEngine getTTSEngine() {
		return ttsManager.getEngine();
	}

	public TTSEngineManager getTTSEngineManager() {
		return ttsManager;
	}

	public OggEngineManager getOggEngineManager() {
		return oggManager;
	}

	/**
	 * The state switch comes first; only if it succeeds and the context is an Activity is that
	 * Activity disabled and the target started for a result. The request code is also stored as
	 * the RequestCode extra so the started Activity can read it. The method returns true on a
	 * successful switch even when nothing was started.
	 */
	public boolean RequestActionForResult(StateID stateID, int requestCode,
			Context baseContext) {
		boolean retVal = getStateController().switchState(stateID);
		if (retVal) {
			if (baseContext instanceof Activity) {
				if (baseContext instanceof Activity) {
					BaseActivity
							.enableDisableActivity(((Activity) baseContext),
									false);
				}
				Intent intent = getIntent(stateID, baseContext);
				intent.putExtra("RequestCode", requestCode);
				((Activity) baseContext).startActivityForResult(intent, requestCode);
			}
			retVal = true;
		}

		return retVal;

	}

	/**
	 * this function switches states correctly. The new state is initialized
	 * correctly. The new activity is activated, the old is deactivated.
	 * 
	 * @param stateID
	 *            the target StateID
	 * @param baseContext
	 *            the base context from which the new activity is created.
	 * @return true if the new state was activated successfully.
	 */
	public boolean RequestAction(StateID stateID, Context baseContext) {

		// A null context is rejected before the state controller is touched, so the native state
		// stays as it was.
		if (baseContext == null) {
			return false;
		}

		// If the switch fails, no Activity is started and false is returned.
		boolean retVal = getStateController().switchState(stateID);
		if (retVal) {
			if (baseContext instanceof Activity) {
				// The calling Activity is disabled before the new one starts; a non-Activity
				// context skips this step but still starts the target below.
				BaseActivity.enableDisableActivity(((Activity) baseContext),
						false);
			}

			baseContext.startActivity(getIntent(stateID, baseContext));
			retVal = true;
		}

		return retVal;

	}

	/**
	 * Like the three-argument form, but it also carries action under ACTION_EXTRA_ID and catches
	 * RuntimeException from the launch. It still returns true once the state switch succeeds, even
	 * if the launch threw.
	 */
	public boolean RequestActionForResult(StateID stateID, int requestCode, Context baseContext,
			String action) {
		boolean retVal = getStateController().switchState(stateID);
		if (retVal) {
			Intent i = getIntent(stateID, baseContext);

			if (baseContext instanceof RIService) {
				// Android requires FLAG_ACTIVITY_NEW_TASK when an Activity is started from a
				// non-Activity context such as a service.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			i.putExtra(ACTION_EXTRA_ID, action);
			i.putExtra("RequestCode", requestCode);

			try {
				if (baseContext instanceof Activity) {
					Activity activity = (Activity)baseContext;
					BaseActivity.enableDisableActivity(activity, false);
					// Results only come back to an Activity, so other contexts, including
					// RIService, start nothing in this overload.
					activity.startActivityForResult(i, requestCode);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			retVal = true;
		}

		return retVal;
	}
	
	/**
	 * Unlike the for-result form, this one starts the Activity from any context, including
	 * RIService with the new-task flag.
	 */
	public boolean RequestAction(StateID stateID, Context baseContext,
			String action) {
		boolean retVal = getStateController().switchState(stateID);
		if (retVal) {
			Intent i = getIntent(stateID, baseContext);

			if (baseContext instanceof RIService) {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			i.putExtra(ACTION_EXTRA_ID, action);

			// A RuntimeException from starting the Activity is printed and swallowed, and the
			// result stays true.
			try {
				if (baseContext instanceof Activity) {
					BaseActivity.enableDisableActivity(((Activity) baseContext),
							false);
				}

				baseContext.startActivity(i);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			retVal = true;
		}

		return retVal;
	}

	/**
	 * All extras come from the caller's bundle; there is no action or request code here.
	 */
	public boolean RequestAction(StateID stateID, Context baseContext, Bundle bundle) {
		boolean retVal = getStateController().switchState(stateID);
		if (retVal) {
			Intent i = getIntent(stateID, baseContext);

			if (baseContext instanceof RIService) {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			i.putExtras(bundle);

			try {
				if (baseContext instanceof Activity) {
					BaseActivity.enableDisableActivity(((Activity) baseContext),
							false);
				}

				baseContext.startActivity(i);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			retVal = true;
		}

		return retVal;
	}
	
	/**
	 * The caller's bundle is changed: RequestCode is written into it before it is copied into the
	 * intent.
	 */
	public boolean RequestActionForResult(StateID stateID, int requestCode, Context baseContext, Bundle bundle) {
		boolean retVal = getStateController().switchState(stateID);
		if (retVal) {
			Intent i = getIntent(stateID, baseContext);

			if (baseContext instanceof RIService) {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			
			bundle.putInt("RequestCode", requestCode);

			i.putExtras(bundle);

			try {
				if (baseContext instanceof Activity) {
					Activity activity = (Activity)baseContext;
					BaseActivity.enableDisableActivity(activity, false);					
					activity.startActivityForResult(i, requestCode);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

			retVal = true;
		}

		return retVal;
	}

	/**
	 * Maps each StateID to the Activity that shows it; any state without a case returns null, so
	 * callers of the RequestAction methods depend on the switched state being mapped here.
	 */
	public Intent getIntent(StateID stateID, Context baseContext) {

		switch (stateID) {
		case StateMapView:
		case StateRIStartNavigation:
		case StateRIStartEstimation:
			// The map and RI start states share MainActivity; CLEAR_TOP with SINGLE_TOP reuses an
			// existing instance, finishing the activities above it, instead of stacking a new one.
			Intent mainIntent = new Intent(baseContext, MainActivity.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			return mainIntent;
		case StateLocationOnMap:
			return new Intent(baseContext, LocationOnMapActivity.class);
		case StatePreferences:
			return new Intent(baseContext, PreferencesActivity.class);
		case StateRouteOverview:
			return new Intent(baseContext, RouteOverviewActivity.class);
		case StateAddressManagement:
			return new Intent(baseContext, AddressManagementActivity.class);
		case StateAddressSummary:
			return new Intent(baseContext, AddressSummaryActivity.class);
		case StateMapPreferences:
			return new Intent(baseContext, MapPreferencesActivity.class);
		case StateRoutePreferences:
			return new Intent(baseContext, RoutePreferencesActivity.class);
		case StateSystemPreferences:
			return new Intent(baseContext, SystemPreferencesActivity.class);
		case StateAssistantsPreferences:
			return new Intent(baseContext, AssistantsPreferencesActivity.class);
		case StateTTSPreferences:
			return new Intent(baseContext, SpeakerSettingsActivity.class);
		case StatePOIWarnerPreferences:
			return new Intent(baseContext, POIWarnerActivity.class);
		case StateSpeedcamWarnerPreferences:
			return new Intent(baseContext,
					SpeedcamWarnerPreferencesActivity.class);
		case StateMapDesignSelectPreference:
			return new Intent(baseContext, MapDesignSelectActivity.class);
		case StateMapPoiSettings:
			return new Intent(baseContext, MapPoiSettingsActivity.class);
		case StatePOICategorySearch:
			return new Intent(baseContext, POICategorySearchActivity.class);
		case StateTargetOfContactsSearch:
			return new Intent(baseContext,
					TargetOfContactsActivity.class);
		case StateTour:
			return new Intent(baseContext,
					TourActivity.class);
		case StateStations:
			return new Intent(baseContext,
					StationsActivity.class);
		case StatePOIResultsSearch:
			return new Intent(baseContext, POIResultsSearchActivity.class);
		case StateProfileOverviewPreferences:
			return new Intent(baseContext, ProfilesOverviewActivity.class);
		case StateProfileEditPreferences:
			return new Intent(baseContext, com.garteren.navigation.app.activity.preferences.ProfileEditActivity.class);
		case StateSearchAddress:
			return new Intent(baseContext, AddressSearchActivity.class);
		case StateGpsInfo:
			return new Intent(baseContext, com.garteren.navigation.app.activity.GPSInfoDialog.class);
		case StateDownloadBase:
			return new Intent(baseContext, com.garteren.navigation.app.activity.DownloadBaseActivity.class);
		// All three download states open the same list Activity, and the intent carries nothing
		// that tells them apart.
		case StateDownloadsMap:
		case StateDownloadsSpeaker:
		case StateDownloadsMisc:
			return new Intent(baseContext, com.garteren.navigation.app.activity.DownloadListActivity.class);
		case StateFavorites:
			return new Intent(baseContext, com.garteren.navigation.app.activity.FavoritesActivity.class);
		case StateShopList:
			return new Intent(baseContext, ShopListActivity.class);
		case StateShopDetail:
			return new Intent(baseContext, ShopDetailActivity.class);
		case StateTraffic:
			return new Intent(baseContext, TrafficActivity.class);
		case StateTrafficAssistantPreferences:
			return new Intent(baseContext, TrafficAssistantPreferencesActivity.class);
		case StateTrafficDetails:
			return new Intent(baseContext, TrafficDetailsActivity.class);
		case StateLocalePreferences:
			return new Intent(baseContext, LanguageSettingsActivity.class);
		case StateCoordInput:
			return new Intent(baseContext, CoordinateInputActivity.class);
		case StateArrivalBoardPreferences:
			return new Intent(baseContext, ArrivalBoardPreferencesActivity.class);
		case StatePetrolFilteredAssistantPreferences:
			return new Intent(baseContext, PetrolFilteredPreferencesActivity.class);
		case StateMobileDataPreferences:
			return new Intent(baseContext, MobileDataPreferencesActivity.class);
		default:
			return null;
		}

	}
	
	/**
	 *Use to refresh kernel, required as state machine.
	 */
	public synchronized void update() {
		// Synchronized on the Kernel, the same lock as delete, so an update never overlaps a
		// delete of this object.
		KernelJNI.update(jniCPtr);

	}

	public void eventLoop() {
		KernelJNI.eventLoop(jniCPtr);
	}

	public void finalizeNative() {
		// Unlike delete, this leaves jniCPtr and the ownership flag unchanged.
		KernelJNI.finalizeNative(jniCPtr);
	}

	/**
	 * getter for guidance info service
	 * 
	 * @return the GuidanceInfoService object
	 */
	public GuidanceInfoService getGuidanceInfoService() {
		// Same caching as the other getters, but the wrapper constructor takes only the pointer.
		long cPtr = KernelJNI.getGuidanceInfoService(jniCPtr);
		if (GuidanceInfoService.getCPtr(guidanceInfoService) == cPtr) {
			return guidanceInfoService;
		}

		if (cPtr != 0) {
			guidanceInfoService = new GuidanceInfoService(cPtr);
			return guidanceInfoService;
		}

		return null;
	}

	private GuidanceInfoService guidanceInfoService;

	/**
	 * getter for map service
	 * 
	 * @return the MapService object
	 */
	public MapService getMapService() {
		// Same pointer-comparison caching as getGeoCodeModel.
		long cPtr = KernelJNI.getMapService(jniCPtr);
		if (MapService.getCPtr(mapService) == cPtr) {
			return mapService;
		}

		if (cPtr != 0) {
			mapService = new MapService(cPtr, false);
			return mapService;
		}

		return null;
	}

	private MapService mapService;

	/**
	 * getter for navigation service
	 * 
	 * @return NavigationService object
	 */
	public NavigationService getNavigationService() {
		// Same caching, with a pointer-only constructor.
		long cPtr = KernelJNI.getNavigationService(jniCPtr);
		if (NavigationService.getCPtr(navigationService) == cPtr) {
			return navigationService;
		}

		if (cPtr != 0) {
			navigationService = new NavigationService(cPtr);
			return navigationService;
		}

		return null;
	}

	private NavigationService navigationService;

	/**
	 * getter for traffic info service
	 * 
	 * @return the TrafficInfoService object
	 */
	public TrafficInfoService getTrafficInfoService() {
		// Same caching as getGeoCodeModel; initialize relies on it to register the mobile data
		// listener.
		long cPtr = KernelJNI.getTrafficInfoService(jniCPtr);
		if (TrafficInfoService.getCPtr(trafficInfoService) == cPtr) {
			return trafficInfoService;
		}

		if (cPtr != 0) {
			trafficInfoService = new TrafficInfoService(cPtr);
			return trafficInfoService;
		}

		return null;
	}

	private TrafficInfoService trafficInfoService;

	/**
	 * getter for the profile manager
	 * 
	 * @return the ProfileManager object
	 */
	public ProfileManager getProfileManager() {
		// initialize uses this to decide whether to seed the EV battery values.
		long cPtr = KernelJNI.getProfileManager(jniCPtr);
		if (ProfileManager.getCPtr(profileManager) == cPtr) {
			return profileManager;
		}

		if (cPtr != 0) {
			profileManager = new ProfileManager(cPtr, false);
			return profileManager;
		}

		return null;
	}

	private ProfileManager profileManager;

	/**
	 * getter for the key ring manager
	 * 
	 * @return key ring manager as object of KeyRingManager
	 */
	public KeyRingManager getKeyRingManager() {
		// Same pointer-comparison caching as getGeoCodeModel.
		long cPtr = KernelJNI.getKeyRingManager(jniCPtr);
		if (KeyRingManager.getCPtr(keyRingManager) == cPtr) {
			return keyRingManager;
		}

		if (cPtr != 0) {
			keyRingManager = new KeyRingManager(cPtr, false);
			return keyRingManager;
		}

		return null;
	}

	private KeyRingManager keyRingManager;

	/**
	 * @param icon
	 *            removes the passed icon from the map (crossPositionIcon or
	 *            highlightIcon)
	 */
	public void removeFromMap(Bitmap icon) {
		// The Bitmap is passed straight to native code, which does the removal.
		KernelJNI.removeFromMap(jniCPtr, icon);
	}

	/**
	 * get the query signer object (signing object)
	 * 
	 * @return the query signer
	 */
	public QuerySigner getQuerySigner() {
		// Same pointer-comparison caching as getGeoCodeModel.
		long cPtr = KernelJNI.getQuerySigner(jniCPtr);
		if (QuerySigner.getCPtr(querySigner) == cPtr) {
			return querySigner;
		}

		if (cPtr != 0) {
			querySigner = new QuerySigner(cPtr, false);
			return querySigner;
		}

		return null;
	}

	private QuerySigner querySigner;

	/**
	 * get the user hint helper, created on first use.
	 * 
	 * @return the UserHintHelper object
	 */
	public UserHintHelper getUserHintHelper() {
		// Created once and kept for the life of the Kernel; no native lookup is involved.
		if (userHintHelper == null) {
			userHintHelper = new UserHintHelper();
		}
		return userHintHelper;
	}

	/**
	 * notify the Kernel of a preference change in the public area of the
	 * settings.
	 */
	public void notifyPreferenceChanged(String keyRingKey) {
		// The key is passed through unchanged; native code decides what the change affects.
		KernelJNI.notifyPreferenceChanged(jniCPtr, keyRingKey);
	}

	/**
	 * check day/night
	 * @return true if it is day
	 */
	public boolean isDay() {
		return KernelJNI.isDay(jniCPtr);
	}

	/**
	 * check tunnel
	 * @return true if you are in a tunnel
	 */
	public boolean isInTunnel() {
		return KernelJNI.isInTunnel(jniCPtr);
	}

	public String getBuildNumber() {
		return KernelJNI.getBuildNumber(jniCPtr);
	}

	public int getMajorVersion() {
		return KernelJNI.getMajorVersion(jniCPtr);
	}

	public int getMinorVersion() {
		return KernelJNI.getMinorVersion(jniCPtr);
	}

	public int getReleaseNumber() {
		return KernelJNI.getReleaseNumber(jniCPtr);
	}

	public void registerNavigationProgress() {

	}

	public static void onNativeCrash() {
		// Always ends by throwing, so the exception reaches whatever invoked this method.
		Log.e("PTVNavigator", "Native crash occured!");
		RuntimeException excp;
		excp = new RuntimeException("Native side crashed");
		excp.printStackTrace();
		throw excp;
	}

	public boolean exportPreferences() {
		return KernelJNI.exportPreferences(jniCPtr);
	}

	/**
	 * The flag is forwarded as-is; its effect is decided on the native side.
	 */
	public boolean importPreferences(boolean keepDownloadablePackages) {
		return KernelJNI.importPreferences(jniCPtr, keepDownloadablePackages);
	}

	public void dumpKeyRingDB() {
		KernelJNI.dumpKeyRingDB(jniCPtr);
	}

	/**
	 * Getter for the UserDataAccess Class
	 * @return the UserDatAccess Object
	 */
	public UserDataAccess getUserDataAccess() {
		// initialize writes the EV battery values through this accessor, fetching it again for
		// each value.
		long cPtr = KernelJNI.getUserDataAccess(jniCPtr);
		if (UserDataAccess.getCPtr(userDataAccess) == cPtr) {
			return userDataAccess;
		}

		if (cPtr != 0) {
			userDataAccess = new UserDataAccess(cPtr, false);
			return userDataAccess;
		}

		return null;
	}

	private UserDataAccess userDataAccess;

	/**
	 * Getter for the AddressModelFactory.
	 * @return the AddressModelFactory Object.
	 */
	public AddressModelFactory getAddressModelFactory() {
		// Same pointer-comparison caching as getGeoCodeModel.
		long cPtr = KernelJNI.getAddressModelFactory(jniCPtr);
		if (AddressModelFactory.getCPtr(addressModelFactory) == cPtr) {
			return addressModelFactory;
		}

		if (cPtr != 0) {
			addressModelFactory = new AddressModelFactory(cPtr, false);
			return addressModelFactory;
		}

		return null;
	}

	private AddressModelFactory addressModelFactory;

	public POISearchModel getPOISearchModel() {
		// Same pointer-comparison caching as getGeoCodeModel.
		long cPtr = KernelJNI.getPOISearchModel(jniCPtr);
		if (POISearchModel.getCPtr(poiSearchModel) == cPtr) {
			return poiSearchModel;
		}

		if (cPtr != 0) {
			poiSearchModel = new POISearchModel(cPtr, false);
			return poiSearchModel;
		}

		return null;
	}

	private POISearchModel poiSearchModel;


	public ArrivalBoardService getArrivalBoardService() {
		// Same caching, with a pointer-only constructor.
		long cPtr = KernelJNI.getArrivalBoardService(jniCPtr);
		if (ArrivalBoardService.getCPtr(arrivalBoardService) == cPtr) {
			return arrivalBoardService;
		}

		if (cPtr != 0) {
			arrivalBoardService = new ArrivalBoardService(cPtr);
			return arrivalBoardService;
		}

		return null;
	}

	private ArrivalBoardService arrivalBoardService;


	public ArrivalBoardModel getArrivalBoardModel() {
		// Same caching, with a pointer-only constructor.
		long cPtr = KernelJNI.getArrivalBoardModel(jniCPtr);
		if (ArrivalBoardModel.getCPtr(arrivalBoardModel) == cPtr) {
			return arrivalBoardModel;
		}

		if (cPtr != 0) {
			arrivalBoardModel = new ArrivalBoardModel(cPtr);
			return arrivalBoardModel;
		}

		return null;
	}

	private ArrivalBoardModel arrivalBoardModel;

	public TourModel getTourModel() {
		// Same pointer-comparison caching as getGeoCodeModel.
		long cPtr = KernelJNI.getTourModel(jniCPtr);
		if (TourModel.getCPtr(tourModel) == cPtr) {
			return tourModel;
		}

		if (cPtr != 0) {
			tourModel = new TourModel(cPtr, false);
			return tourModel;
		}

		return null;
	}

	private TourModel tourModel;


	public POILineSearchService getPOILineSearchService() {
		// doesPoiLayerExist goes through this accessor on the singleton.
		long cPtr = KernelJNI.getPOILineSearchService(jniCPtr);
		if (POILineSearchService.getCPtr(poiLineSearchService) == cPtr) {
			return poiLineSearchService;
		}

		if (cPtr != 0) {
			poiLineSearchService = new POILineSearchService(cPtr, false);
			return poiLineSearchService;
		}

		return null;
	}

	private POILineSearchService poiLineSearchService;

	/**
	 * getter for the mobile data service
	 * @return the MobileDataService object
	 */
	public MobileDataService getMobileDataService() {
		// initialize calls this twice, once before and once after native initialization; each call
		// revalidates the cache against the current pointer.
		long cPtr = KernelJNI.getMobileDataService(jniCPtr);

		if (MobileDataService.getCPtr(mobileDataService) == cPtr) {
			return mobileDataService;
		}

		if (cPtr != 0) {
			mobileDataService = new MobileDataService(cPtr, false);
			return mobileDataService;
		}

		return null;
	}

	private MobileDataService mobileDataService;

	/**
	 * getter for the crash boot service
	 * @return the CrashBootService object
	 */
	public CrashBootService getCrashBootService() {
		// Same pointer-comparison caching as getGeoCodeModel.
		long cPtr = KernelJNI.getCrashBootService(jniCPtr);

		if (CrashBootService.getCPtr(crashBootService) == cPtr) {
			return crashBootService;
		}

		if (cPtr != 0) {
			crashBootService = new CrashBootService(cPtr, false);
			return crashBootService;
		}

		return null;
	}

	/**
	 * Zero after delete; every forwarding method passes it unchecked, so after delete native code
	 * receives 0.
	 */
	private long jniCPtr;
	private boolean jniCMemOwn;
	/**
	 * Final and set once in the constructor; runOnUiThread compares against it.
	 */
	private final Thread uiThread;

	public Registration getRegistration() {
		// Same pointer-comparison caching as getGeoCodeModel.
		long cPtr = KernelJNI.getRegistration(jniCPtr);

		if (Registration.getCPtr(registration) == cPtr) {
			return registration;
		}

		if (cPtr != 0) {
			registration = new Registration(cPtr, false);
			return registration;
		}

		return null;
	}

	public String getSdCardPath() {
		return KernelJNI.getSdcardPath(jniCPtr);
	}

	public String getDataPath() {
		return KernelJNI.getDataPath(jniCPtr);
	}

	public String getRenderingPath() {
		return KernelJNI.getRenderingPath(jniCPtr);
	}
	
	public String getExternalDrawablePath(Activity activity) {
		// No separator is inserted before "drawable", so the result is a subdirectory only when
		// getSdCardPath ends in one.
		String returnVal = getSdCardPath() + "drawable";
		DisplayMetrics metrics = new DisplayMetrics(); // get and save metrics 
		// Density is read from the application's default display, not from the Activity's own
		// window.
		WindowManager windowManager = (WindowManager)((Activity)activity).getApplication().getSystemService(Context.WINDOW_SERVICE); 
		windowManager.getDefaultDisplay().getMetrics(metrics);
		
		int rasterDensity = metrics.densityDpi;
		// Upper bounds are inclusive: a densityDpi of 160 (DENSITY_MEDIUM) gives -mdpi, 240
		// (DENSITY_HIGH) gives -hdpi, and 320 gives -xhdpi, as does anything above 240.
		if (rasterDensity <= DisplayMetrics.DENSITY_MEDIUM)
			returnVal += "-mdpi";
		else if ((rasterDensity > DisplayMetrics.DENSITY_MEDIUM) && (rasterDensity <= DisplayMetrics.DENSITY_HIGH))
			returnVal += "-hdpi";
		else 
			returnVal += "-xhdpi";
		
		returnVal += "/";
		
		return returnVal;
	}

	/**
	 * get the current running activity.
	 * @return	the current running activity.
	 */
	public final Activity getCurrentActivity() {
		return currentActivity;
	}
	/**
	 * set the current running activity
	 * @param activity	the current running activity.
	 */
	public void setCurrentActivity(Activity activity) {
	  // Setting a new Activity always clears the paused flag, so the new Activity counts as
	  // running.
	  this.currentActivity = activity;
	  this.isCurrentActivityPaused = false;
	}

	/**
	 * Leaves the current activity unchanged.
	 * @param activity
	 */
	public void unsetCurrentActivity(Activity activity) {
	    Activity currentActivity = this.currentActivity;
	}

	/**
	 * set the current activity paused
	 * @param activity	a paused activity
	 */
	public void setCurrentActivityPaused(Activity activity) {
		// Only a pause of the tracked Activity counts: with A set and then B set, a late pause
		// from A leaves the flag false.
		if(activity == currentActivity) {
			isCurrentActivityPaused = true;
		}
	}

	/**
	 * fire, if the current activity is paused
	 * @return true, if the current activity is paused, else if it is running
	 */
	public boolean isCurrentActivityPaused() {
		// If no activity has ever been set, the field is still null and this counts as running.
		return Boolean.TRUE.equals(isCurrentActivityPaused);
	}

	/**
	 * get the Download data Folder
	 * @return the Download data Folder
	 */
	public String getDownloadFolder() {

		// A separator is added only when missing, so both "base" and "base/" give
		// "base/download/".
		String path = getSdCardPath();
		if (!path.endsWith("/"))
			path = path + "/";
		return path + "download/";

	}

	/**
	 * get the PreInstall folder path
	 * @return path of the PreInstallfolder
	 */
	public String getPreInstalledDownloadFolder() {
		// Unlike getDownloadFolder, no separator check is made before the folder name is appended.
		return getSdCardPath() + "preinstalled/";
	}

	public void addMap(String aPackageId, String aBasePath) {
		// The package id names the map; the base path tells native code where its files are.
		KernelJNI.addMap(jniCPtr, aPackageId, aBasePath);
	}

	public void removeMap(String aPackageId) {
		KernelJNI.removeMap(jniCPtr, aPackageId);
	}

	public void addPOIs(String aPackageId, String aBasePath) {
		// Same package-id and base-path pair as addMap, for POI data.
		KernelJNI.addPOIs(jniCPtr ,aPackageId, aBasePath);
	}

	public void removePOIs(String aPackageId) {
		KernelJNI.removePOIs(jniCPtr, aPackageId);
	}

	public int getRoutingEngineCount() {
		return KernelJNI.getRoutingEngineCount(jniCPtr);
	}

	/**
	 * A new non-owning wrapper is built on each call; the index is passed to native code
	 * unchecked.
	 */
	public RoutingEngine getRoutingEngine(int index) {
		return new RoutingEngine(KernelJNI.getRoutingEngine(jniCPtr, index),false);
	}

	public RoutingEngine getCurrentRoutingEngine() {
		// Not cached: each call wraps the pointer native code currently reports.
		return new RoutingEngine(KernelJNI.getCurrentRoutingEngine(jniCPtr),false);
	}

	public void setCurrentRoutingEngine(int index) {
		// Changes the engine that getCurrentRoutingEngine reports next.
		KernelJNI.setCurrentRoutingEngine(jniCPtr, index);
	}

	public boolean isPOIWarnerActive() {
		return KernelJNI.isPOIWarnerActive(jniCPtr);
	}

	public void deactivatePOIWarner() {
		KernelJNI.deactivatePOIWarner(jniCPtr);
	}

	public void initPOIWarner() {
		KernelJNI.initPOIWarner(jniCPtr);
	}

	/**
	 * this function returns the isochrone trace object.
	 * @return null or the trace object.
	 */
	public Trace getIsochroneTrace() {
		Trace trace;
		// Native code may return a wrapper around pointer 0; that case is turned into null so
		// callers get no empty trace.
		trace = getIsochroneService().getCurrentTrace();
		if (Trace.getCPtr(trace) == 0)
			return null;

		return trace;
	}

	/**
	 * this function returns the isochrone traceID.
	 * @return traceID
	 */
	public int getIsochroneTraceId() {
		return isochroneTraceId;
	}
	/**
	 * Starts at -1 and changes only through setIsochroneTraceId; the Kernel never sets it itself.
	 */
	private int isochroneTraceId= -1;

	/**
	 * this function sets the isochrone traceID.
	 * @param traceID		traceID
	 */
	public void setIsochroneTraceId(int traceID) {
		this.isochroneTraceId = traceID;
	}

	/**
	 * Checking if a POI layer is present on the device.
	 * @param layerID		layer name as String
	 * @return	true if a specific POI layer is present	on the device, false otherwise.
	 */
	public boolean doesPoiLayerExist(String layerID) {

		// Goes through the singleton rather than this instance.
		POILineSearchService poiLineSearchService = Kernel.getInstance().getPOILineSearchService();
		int layerId = poiLineSearchService.getLayerID(layerID);

		// Any id other than 0xffff counts as present; for example an id of 3 returns true and
		// 0xffff returns false.
		return layerId != 0xffff;
	}  // doesPoiLayerExist

	public SpeakerEngine getOggEngine() {
		// Like getTTSEngine, this reads the manager's engine whether or not initialize initialized
		// it.
		return oggManager.getEngine();
	}

	public void startNotification() {
		// Before the service connects this does nothing, and the request is not queued.
		if (navigationLoop != null) {
			navigationLoop.startNotification();
		}
	}
	public void stopNotification() {
		// Before the service connects this does nothing, and the request is not queued.
		if (navigationLoop != null) {
			navigationLoop.stopNotification();
		}
	}

	/**
	 * Enable the debug output in the SEGIN
	 * @param enable true enables the debug output
	 */
	public void setSDKDebugMode(boolean enable) {
		KernelJNI.setSDKDebugMode(jniCPtr, enable);
	}



	public boolean isRILicensed() {
		// The device id, the current date as an int and the app's private files directory all go
		// to the native check.
		String deviceid	= Utils.getDeviceId();
		int	currDate	= Utils.getCurrentDate();
		String path = Application.getContext().getFilesDir().getPath();
		try {
			return KernelJNI.isRILicensed(jniCPtr, path, deviceid, currDate);
		}
		catch (Exception ex)
		{
			// Any Exception from the native check is logged and results in false instead of
			// propagating.
			Log.e("dfoodf", "dgdfggfdgfd", ex);
		}
		return false;
	}


	public void loadTestEnvironment(String path) {
		KernelJNI.loadTestEnvironment(jniCPtr, path);
	}

	public NavigationLoop getNavigationLoop() {
		// Null until the NavigationLoop service has connected.
		return navigationLoop;
	}

	public TTSLifecycle getTTSLifecycle() {
		// Null before the first initialize.
		return ttsLifecyle;
	}

	public boolean saveTestEnvironment() {
		return KernelJNI.saveTestEnvironment(jniCPtr);
	}
}

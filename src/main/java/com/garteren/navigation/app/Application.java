package com.garteren.navigation.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.garteren.navigation.ApplicationForegroundListener;
import com.garteren.navigation.app.activity.DownloadListActivity;
import com.garteren.navigation.app.activity.GetPermissionsActivity;
import com.garteren.navigation.app.util.AlertDialogFactory;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.ConnectivityChangeReceiver;
import com.garteren.navigation.download.DownloadIntentHelper;
import com.garteren.navigation.download.FeatureDBAccess;
import com.garteren.navigation.download.FeatureListModel;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.LibraryLoader;
import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.exception.SeginException;
import com.garteren.navigation.segin.exception.UserDataException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The application object. It loads the native libraries and registers itself with the kernel when
 * the process starts, and gives the rest of the app static access to the context, the build
 * switches of this (online store) build, the kernel start-up and a few shared services.
 */
public class Application extends android.app.Application {

	private static final String TAG = "Application";

	/** Preference key: the one-time download of the essential features was started. */
	private static final String PREF_ESSENTIALS_DOWNLOADED = "essentials_downloaded";

	/**
	 * Set in onCreate. getContext and getInstance return null before that.
	 */
	private static Application instance;

	private static FeatureDBAccess featureDBAccess;

	private static ConnectivityChangeReceiver connectivityChangeReceiver;

	/** Whether a remote interface client allows downloads over WLAN; allowed until one forbids it. */
	private static boolean wlanAllowedByRI = true;

	/** Whether the intro page was confirmed (or skipped) in this process. */
	private static boolean introScreenShown = false;

	/** True from prepareKernel until initializeKernel has returned. */
	private static boolean appCurrentlyInitializing = false;

	private final ApplicationForegroundListener foregroundListener = new ApplicationForegroundListener();

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, so code run by the calls below can already use getContext().
		instance = this;

		LibraryLoader.loadNativeLibraries();
		// IntroActivity waits as long as the libraries are not loaded; the kernel can only be told
		// about the application once they are.
		if (LibraryLoader.nativeLibrariesLoaded()) {
			Kernel.setAndroidApp(this);
		}

		// Registered before any activity starts. An activity that started uncounted would later be
		// counted out by onActivityStopped, leaving the count below zero.
		registerActivityLifecycleCallbacks(foregroundListener);

		// The chosen language is set before the first activity inflates its resources.
		applyStoredLocale(this);
	}

	/**
	 * @return the application context; valid from the start of the process
	 */
	public static Context getContext() {
		return instance;
	}

	/**
	 * @return the application object
	 */
	public static Application getInstance() {
		return instance;
	}

	/**
	 * @return the listener that knows whether the app is in the foreground
	 */
	public ApplicationForegroundListener getForegroundListener() {
		return foregroundListener;
	}

	/**
	 * Build switch: whether the app is registered offline (preinstalled data, no download menu, no
	 * shop).
	 *
	 * @return false: this is the online store build, maps and licences come from the download
	 *         service
	 */
	public static boolean useOfflineRegistration() {
		return false;
	}

	/**
	 * Build switch: whether the tours screen is offered.
	 *
	 * @return true
	 */
	public static boolean isTourActivityEnabled() {
		return true;
	}

	/**
	 * Tells whether the developer options are shown. This build is no development (trunk) build, so
	 * that is the case when the user switched the developer mode on (preference "developer_mode").
	 *
	 * @param context a context
	 * @return true if the developer options are shown
	 */
	public static boolean isTrunkOrDeveloperMode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("developer_mode", false);
	}

	/**
	 * Shows a message with an OK button.
	 *
	 * @param activity the activity showing the dialog
	 * @param title the title
	 * @param message the message
	 * @param notCancelable true if the dialog can only be closed with its OK button
	 * @return the dialog
	 */
	public static AlertDialog showAlertDialog(Activity activity, String title, String message, boolean notCancelable) {
		AlertDialog dialog = AlertDialogFactory.createAlertDialog(activity, title, message, notCancelable);
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.general_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int which) {
						aDialog.dismiss();
					}
				});
		// Showing a dialog on a finishing activity would fail.
		if (!activity.isFinishing()) {
			dialog.show();
		}
		return dialog;
	}

	/**
	 * @return whether a remote interface client allows downloads over WLAN
	 */
	public static boolean isWLANAllowedByRI() {
		return wlanAllowedByRI;
	}

	/**
	 * @param allowed whether a remote interface client allows downloads over WLAN
	 */
	public static void setWLANAllowedByRI(boolean allowed) {
		wlanAllowedByRI = allowed;
	}

	/**
	 * @return the feature database shared by the download classes
	 */
	public static synchronized FeatureDBAccess getFeatureDBAccess() {
		// Synchronized lazy creation, so all threads get the same instance.
		if (featureDBAccess == null) {
			featureDBAccess = new FeatureDBAccess();
		}
		return featureDBAccess;
	}

	/**
	 * @param activity an activity
	 * @return Configuration.ORIENTATION_PORTRAIT if its display is higher than wide, else
	 *         Configuration.ORIENTATION_LANDSCAPE
	 */
	public static int getScreenOrientation(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		// A square display (x == y) counts as landscape.
		return size.x < size.y ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * @return the engine's iso code of the current language (e.g. "DE", "GB"), as the POI layer
	 *         models expect it
	 */
	public static String getLocaleIsoCode() {
		// getLanguage gives lower case, e.g. "de", which is upper-cased to "DE" before the
		// mapping.
		return Utils.getPTVIsocodeFromAndroidIsocode(Locale.getDefault().getLanguage().toUpperCase());
	}

	/**
	 * Sets the language of the app's resources.
	 *
	 * @param locale the locale; one without a language (nothing chosen) leaves the resources
	 *            unchanged
	 * @param context the context whose resources are updated
	 */
	@SuppressWarnings("deprecation")
	public static void setLocale(Locale locale, Context context) {
		// With the preference unset, applyStoredLocale passes new Locale(""), and the system
		// language stays.
		if (locale.getLanguage().isEmpty()) {
			return;
		}
		// The default locale also changes what getLocaleIsoCode returns.
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		// A copy, so the resources' current configuration is not changed before
		// updateConfiguration applies the new one.
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	/**
	 * Restarts the app at its entry screen (after the language was changed).
	 *
	 * @param activity the current activity
	 */
	public static void startGetPermissionActivity(Activity activity) {
		// The stored language is applied to the application context first, so the restarted
		// screens use it.
		applyStoredLocale(getContext());

		Intent intent = new Intent(activity, GetPermissionsActivity.class);
		// CLEAR_TASK only takes effect together with NEW_TASK. Together they remove every activity
		// of the task, so the entry screen is the only one left.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}

	/**
	 * Applies the locale the user chose (preference "system_locale") to the resources.
	 */
	private static void applyStoredLocale(Context context) {
		String localeString = PreferenceManager.getDefaultSharedPreferences(context).getString("system_locale", "");
		setLocale(new Locale(localeString), context);
	}

	/**
	 * @return whether the intro page was shown and confirmed in this process
	 */
	public static boolean introScreenShown() {
		return introScreenShown;
	}

	/**
	 * @param shown true once the intro page was confirmed, or when it is to be skipped
	 */
	public static void introScreenShown(boolean shown) {
		introScreenShown = shown;
	}

	/**
	 * @return true while the kernel is being prepared and initialised
	 */
	public static boolean isAppCurrentlyInitializing() {
		return appCurrentlyInitializing;
	}

	/**
	 * @return true as long as the one-time download of the essential features has not been started
	 */
	public static boolean downloadEssentials() {
		// With the preference unset, e.g. on a fresh install, this returns true.
		return !PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(PREF_ESSENTIALS_DOWNLOADED, false);
	}

	/**
	 * Notes that the one-time download of the essential features was started.
	 */
	public static void setEssentialsDownloaded() {
		// commit writes synchronously, so the flag is stored when this returns.
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
				.putBoolean(PREF_ESSENTIALS_DOWNLOADED, true).commit();
	}

	/**
	 * Passes a changed download status to the feature list shown by the download screen, if that
	 * screen is the current one.
	 *
	 * @param featureVersion the feature version with its new status
	 */
	public static void syncFeatureListModelStatus(FeatureVersion featureVersion) {
		Activity activity = Kernel.getInstance().getCurrentActivity();
		// Also false when there is no current activity (null).
		if (activity instanceof DownloadListActivity) {
			FeatureListModel model = ((DownloadListActivity) activity).getModel();
			if (model != null) {
				model.syncStatus(featureVersion);
			}
		}
	}

	/**
	 * Starts again the downloads that stopped because the connection was lost, and the queued ones.
	 * Downloads the user paused stay paused.
	 */
	public static void restartPausedDownloads() {
		FeatureDBAccess db = getFeatureDBAccess();
		// A new list, so adding the queued features does not touch the list the database returned.
		List<Feature> features = new ArrayList<Feature>(db.getDisconnectedFeatureVersions());
		features.addAll(db.getQueuedFeatureVersions());

		DownloadIntentHelper helper = new DownloadIntentHelper(getContext());
		for (Feature feature : features) {
			helper.start(null, feature.getAnyFeatureVersion());
		}
	}

	/**
	 * Registers the receiver that restarts the downloads when a connection comes back. Registering
	 * again does nothing.
	 */
	public static synchronized void registerConnectivityChangeReceiver() {
		// Synchronized with the null check, so only one receiver is ever registered.
		if (connectivityChangeReceiver == null) {
			connectivityChangeReceiver = new ConnectivityChangeReceiver();
			getContext().registerReceiver(connectivityChangeReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	/**
	 * @return the country of the SIM card (upper-case ISO 3166 code), or the country of the
	 *         default locale if there is none
	 */
	public static String getCountryOfOrigin() {
		TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// No TelephonyManager means no SIM country. An empty SIM country also falls back to the
		// locale, whose country may itself be empty.
		String country = telephonyManager != null ? telephonyManager.getSimCountryIso() : null;
		if (country == null || country.isEmpty()) {
			country = Locale.getDefault().getCountry();
		}
		return country.toUpperCase();
	}

	/**
	 * @return the package information of the app itself
	 */
	public static PackageInfo getPackageInfo() {
		try {
			return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Called when the map screen resumes. Nothing in this app keeps a position origin that would
	 * have to be set up, so there is nothing to do.
	 */
	public static void initializeOrigin() {
	}

	/**
	 * Prepares the kernel for the installation in the given folder. After a new installation the
	 * settings saved by an earlier installation (settings export) are imported.
	 *
	 * @param activity the activity that shows errors
	 * @param app the application object
	 * @param extDataPath the folder of the installation (external data path)
	 * @param fullInstall true if the assets were extracted anew
	 * @return true if earlier settings were imported
	 */
	public static boolean prepareKernel(Activity activity, Application app, String extDataPath, boolean fullInstall) {
		// Set before prepare. Only initializeKernel clears it again, so it stays true when prepare
		// fails or returns false.
		appCurrentlyInitializing = true;
		Kernel kernel = Kernel.getInstance();
		try {
			// The internal files folder holds the assets extracted to internal storage.
			if (!kernel.prepare(Utils.getDeviceId(), extDataPath, app.getFilesDir().getAbsolutePath(), false, "")) {
				return false;
			}
		} catch (UserDataException e) {
			Log.e(TAG, "Kernel.prepare failed: " + e.getMessage());
			// Not cancelable: the user has to confirm the error with OK.
			showAlertDialog(activity, activity.getString(R.string.popup_activity_error), e.getMessage(), true);
			return false;
		}

		// Earlier settings are imported only after the assets were extracted anew; otherwise false
		// is returned.
		if (fullInstall) {
			return kernel.importPreferences(true);
		}
		return false;
	}

	/**
	 * Initialises the kernel, which starts the speaker engines and the navigation loop.
	 *
	 * @param activity the activity that shows errors
	 */
	public static void initializeKernel(Activity activity) {
		try {
			Kernel.getInstance().initialize(true);
		} catch (SeginException e) {
			Log.e(TAG, "Kernel.initialize failed: " + e.getMessage());
			showAlertDialog(activity, activity.getString(R.string.popup_activity_error), e.getMessage(), true);
		} finally {
			// In finally, so the flag is cleared even when initialize throws.
			appCurrentlyInitializing = false;
		}
	}
}

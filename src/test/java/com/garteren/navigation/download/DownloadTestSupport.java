package com.garteren.navigation.download;

import static com.garteren.navigation.AppTestSupport.tap;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Looper;

import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.TestServer;
import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.DownloadBaseActivity;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.webInterface.FetchFeatureVersionInfoTask;
import com.garteren.navigation.download.webInterface.WebServiceCallback;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.ProcessObserver;
import com.garteren.navigation.segin.models.AddressModelFactory;
import com.garteren.navigation.segin.models.SearchModel;
import com.garteren.navigation.segin.models.SearchModelType;
import com.garteren.navigation.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the download, shop and licence job tests share: the main map behind the licence gate with
 * the web service replacement running, the way through its menu, the download service as the
 * system runs it, and the store's billing service as the system binds it.
 */
final class DownloadTestSupport {

	/** An account of the replacement (stubs/data/download/accounts.txt). */
	static final String ACCOUNT = "driver@example.com";

	static StubServer server;
	private static ServiceController<DownloadService> downloadService;

	private DownloadTestSupport() {
	}

	/**
	 * Opens the main map behind the licence gate (AppTestSupport), with the replacement running,
	 * the store's billing service installed and the names of the installed features fetched from
	 * the replacement, as the intro does for features it does not know yet.
	 */
	static MainActivity openMap() {
		// The replacement starts first: the feature names below are fetched from it.
		server = TestServer.start();
		// Robolectric keeps static fields between tests, so a service created for an earlier
		// test's application is dropped; runDownloadService creates a new one on first use.
		downloadService = null;
		// Must run before anything opens the feature database, including the FeatureDBAccess
		// below.
		newProcess();
		// Installed before the main map starts, so the app's bind to the billing service finds it.
		installStore();
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = AppTestSupport.startBehindGate();

		// IntroActivity.fetchMissingFeatureInfo
		final FeatureDBAccess db = new FeatureDBAccess();
		List<FeatureVersion> missing = new ArrayList<FeatureVersion>();
		// Every feature in the download folder contributes one of its versions; an empty folder
		// sends an empty list.
		for (Feature feature : new DownloadFolder(new File(Kernel.getInstance().getDownloadFolder()), false)) {
			missing.add(feature.getAnyFeatureVersion());
		}
		// Each feature the replacement describes is stored as installed, its attributes before its
		// version.
		for (Feature feature : fetchFeatures(app, missing)) {
			FeatureVersion version = feature.getAnyFeatureVersion();
			version.setStatus(FeatureVersion.DownloadStatus.Installed);
			db.persistFeature(feature.getAttributes());
			db.persistFeatureVersion(version);
		}
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/**
	 * Robolectric keeps static fields from test to test: a test's app gets its own feature
	 * database, as a new process would, not the one an earlier test's app opened.
	 */
	private static void newProcess() {
		try {
			// The field is static: the instance argument to set is null, and null makes the app
			// open a new database.
			Field database = Application.class.getDeclaredField("featureDBAccess");
			database.setAccessible(true);
			database.set(null, null);
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field fails every test that opens the map.
			throw new IllegalStateException(e);
		}
	}

	/** The main map's menu, then its Download entry. */
	static DownloadBaseActivity openDownloadMenu(MainActivity main) {
		tap(main.findViewById(R.id.button_bar_menue));
		Activity menu = next(main, Activity.class);
		tap(menu.findViewById(R.id.menueDownload));
		return next(menu, DownloadBaseActivity.class);
	}

	/** Starts the activity the given one started last, as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Consumes the recorded start. It needs an explicit intent: with none started, or without
		// a component, this throws NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			// Throws ClassCastException if the started class is not an Activity, or if the
			// activity is not of the requested type.
			Class<? extends Activity> started = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return type.cast(Robolectric.buildActivity(started, intent).setup().get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hands every intent the app started for the download service to it, in order. */
	static void runDownloadService() {
		// One service per openMap; later calls hand their intents to the same instance, so its
		// state carries over, as in a running service.
		if (downloadService == null) {
			downloadService = Robolectric.buildService(DownloadService.class).create();
		}
		Intent intent;
		// Drains every recorded service start; starts for other services are consumed and dropped.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
				// Every command gets flags 0 and start id 0.
				downloadService.withIntent(intent).startCommand(0, 0);
			}
		}
	}

	/** Runs the main looper until the condition holds (the app's background work posts to it). */
	static void waitUntil(BooleanSupplier condition) {
		// A 30 second limit, measured in wall-clock time.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idles before each check, so results the background work posted are delivered first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails only after a check past the deadline has also failed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// Gives background threads time to work between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The features of the versions as the download service describes them (getFeatureVersionInfo). */
	static List<Feature> fetchFeatures(Context context, List<FeatureVersion> versions) {
		final List<Feature> features = new ArrayList<Feature>();
		// An array, so the anonymous callback can set it.
		final boolean[] done = { false };
		new FetchFeatureVersionInfoTask(context, versions, "en", new WebServiceCallback<List<Feature>>() {
			@Override
			public void onSuccess(Object caller, List<Feature> result) {
				// Filled before done is set, so the waiter never sees a partial list.
				features.addAll(result);
				done[0] = true;
			}

			@Override
			public void onError(WebServiceTaskException e) {
				// Any service error aborts the fetch.
				throw new IllegalStateException(e);
			}
		}).execute();
		waitUntil(() -> done[0]);
		return features;
	}

	/** One feature version as the download service describes it. */
	static FeatureVersion fetchFeatureVersion(Context context, int featureVersionId) {
		List<FeatureVersion> versions = new ArrayList<FeatureVersion>();
		versions.add(new FeatureVersion(featureVersionId));
		// An empty answer throws IndexOutOfBoundsException.
		return fetchFeatures(context, versions).get(0).getAnyFeatureVersion();
	}

	/**
	 * Installs the store's billing service as the system would find and bind it; the billing
	 * stand-in (IInAppBillingService) answers for the store.
	 */
	static void installStore() {
		Context app = RuntimeEnvironment.getApplication();
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		// IfNotPresent keeps a repeated openMap from adding the service twice.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
		shadowOf(app.getPackageManager()).addIntentFilterForService(store,
				new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		// Binding to the store's component hands back an empty Binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(store, new Binder());
	}

	/** @return how many towns the engine finds for the text (in the integrated maps) */
	static int townsFound(String text) {
		AddressModelFactory factory = Kernel.getInstance().getAddressModelFactory();
		// Reset first, so an earlier search does not affect the count.
		factory.reset();
		SearchModel towns = factory.getSearchModelOfType(SearchModelType.TOWN);
		towns.search(text, factory.getSearchHistory(), new ProcessObserver());
		return towns.count();
	}
}

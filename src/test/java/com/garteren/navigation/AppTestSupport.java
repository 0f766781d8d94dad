package com.garteren.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.NavigationLoop;
import com.garteren.navigation.app.activity.IntroActivity;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.assets.Assets;
import com.garteren.navigation.assets.Job;
import com.garteren.navigation.download.DownloadFolder;
import com.garteren.navigation.download.FeatureIntegrator;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.segin.Kernel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gets a test behind the licence gate the way the app goes on after a passed check: the steps
 * IntroActivity takes from onInstallationFolderDefined to startMainActivity, with the Karlsruhe map
 * of stubs/data/maps as the one downloaded map. No key is made and no check is passed.
 */
public final class AppTestSupport {

	/** The map's feature and feature version in the download service's catalogue (stubs/data/download). */
	private static final int MAP_FEATURE_ID = 1;
	/**
	 * Together these ids name the folder that DownloadFolder.getFeatureVersionFolder builds for
	 * the map.
	 */
	private static final int MAP_FEATURE_VERSION_ID = 101;
	/**
	 * A relative path resolves against the working directory, so the tests must run from the
	 * folder that holds stubs.
	 */
	private static final File MAP = new File("stubs/data/maps/karlsruhe/map.txt");

	private AppTestSupport() {
	}

	/**
	 * Taps a view as a user does: a disabled view takes no tap.
	 *
	 * @param view the view to tap
	 */
	public static void tap(View view) {
		// performClick calls the listener even on a disabled view, so this check keeps a test from
		// tapping what a user cannot.
		assertTrue("tapped a disabled view", view.isEnabled());
		view.performClick();
	}

	/**
	 * Taps the one shown view of the activity whose text is the string, as a user taps a button
	 * by its label.
	 *
	 * @param activity the activity that shows the view
	 * @param textId the string the view shows
	 */
	public static void tapLabelled(Activity activity, int textId) {
		String text = activity.getString(textId);
		ArrayList<View> views = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches any text that contains the label, ignoring case, so the
		// label "OK" would also match "Look".
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		// Only exact matches remain. The cast holds because this flag finds only TextViews.
		views.removeIf(view -> !((TextView) view).getText().toString().equals(text));
		// Exactly one view must match, so an ambiguous label fails the test rather than tapping
		// the wrong view.
		assertEquals("views labelled " + text, 1, views.size());
		tap(views.get(0));
	}

	/**
	 * Taps a row of a list as a user does: a disabled list or row takes no tap.
	 *
	 * @param list the list
	 * @param row the row's view
	 * @param position the row's position
	 */
	public static void tapItem(AdapterView<?> list, View row, int position) {
		assertTrue("tapped a disabled list", list.isEnabled());
		// An adapter that is not a ListAdapter has no enabled state per row, so only the list
		// itself is checked then.
		assertTrue("tapped a disabled row", !(list.getAdapter() instanceof ListAdapter)
				|| ((ListAdapter) list.getAdapter()).isEnabled(position));
		// performItemClick ignores enabled states, which is why the two checks above come first.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/**
	 * Taps the row shown at a position of a list as a user does.
	 *
	 * @param list the list
	 * @param position the row's position
	 */
	public static void tapItem(AdapterView<?> list, int position) {
		// getChildAt counts only shown rows: position 12 with first visible position 10 is child
		// 2. The row must be on screen.
		tapItem(list, list.getChildAt(position - list.getFirstVisiblePosition()), position);
	}

	/**
	 * Prepares the installation folder and the kernel, integrates the map and initialises the
	 * kernel, then builds the intent IntroActivity.startMainActivity starts.
	 *
	 * @return the intent that starts MainActivity
	 */
	public static Intent startBehindGate() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		// The server addresses are read once per test run, by whichever test first reaches them
		TestServer.start();
		// The host's part: a device has an id (Robolectric's has none)
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).create().get();
		File extDir = intro.getPossibleInstallationFolders()[0];
		File intDir = app.getFilesDir();

		// onInstallationFolderDefined: the folders, and the assets the Extractor extracts
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("external_data_path", extDir.getAbsolutePath())
				.putString("internal_data_path", intDir.getAbsolutePath()).commit();
		try {
			// The check assets go to the external folder; StartTest looks for check.txt there.
			Assets.extractDirectories(Arrays.asList(
					new Job(extDir, new Assets(app, "extract/external")),
					new Job(intDir, new Assets(app, "extract/internal")),
					new Job(extDir, new Assets(app, "extract/check"))));
		} catch (IOException e) {
			throw new IllegalStateException("assets not extracted", e);
		}

		// onAssetsAvailable
		Application.registerConnectivityChangeReceiver();
		// This must come before the next step, which reads the download folder from the kernel.
		Application.prepareKernel(intro, app, extDir.getAbsolutePath(), true);

		// checkOnlineRegistration: the downloaded map, as a registered feature, is integrated
		File downloadFolder = new File(Kernel.getInstance().getDownloadFolder());
		File mapFolder = DownloadFolder.getFeatureVersionFolder(downloadFolder, MAP_FEATURE_ID,
				MAP_FEATURE_VERSION_ID, Feature.Type.Map);
		mapFolder.mkdirs();
		try {
			// REPLACE_EXISTING lets the copy succeed when the map file is already there.
			Files.copy(MAP.toPath(), new File(mapFolder, MAP.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IllegalStateException("map not copied", e);
		}
		List<FeatureVersion> featureVersions = new ArrayList<FeatureVersion>();
		// Each feature found in the folder adds one of its versions.
		for (Feature feature : new DownloadFolder(downloadFolder, false)) {
			featureVersions.add(feature.getAnyFeatureVersion());
		}
		try {
			new FeatureIntegrator(intro, new DownloadFolder(downloadFolder, false)).integrate(featureVersions);
		} catch (Exception e) {
			throw new IllegalStateException("map not integrated", e);
		}

		// onMissingFeatureInfoObtained: initKernel, then startMainActivity. Kernel.initialize starts
		// and binds the NavigationLoop service; the host's part, which Robolectric leaves out: the
		// service is created, handed to the binding and given its start command.
		NavigationLoop loop = Robolectric.buildService(NavigationLoop.class).create().get();
		// This must be set before initializeKernel binds the service, or the binding finds no
		// service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NavigationLoop.class),
				loop.onBind(null));
		Application.initializeKernel(Kernel.getInstance().getCurrentActivity());
		// The start command gets the intent the kernel started, with start id 1.
		loop.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Kernel.getInstance().getCrashBootService().enable();
		Intent intent = new Intent(intro, MainActivity.class);
		// These flags match startMainActivity's. The intent is only built here; the caller starts
		// it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}
}

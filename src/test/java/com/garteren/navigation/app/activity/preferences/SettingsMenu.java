package com.garteren.navigation.app.activity.preferences;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.download.DownloadFolder;
import com.garteren.navigation.download.FeatureIntegrator;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.segin.Kernel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Walks the settings the way a user taps through them: the main map behind the licence gate, its
 * menu button, the rows and entries of each screen. Every screen is started from the intent the
 * screen before it started.
 */
final class SettingsMenu {

	private SettingsMenu() {
	}

	/**
	 * @return the main map, started behind the licence gate
	 */
	static MainActivity openMap() {
		// setup() creates, starts and resumes the activity, so its views and menu button exist on
		// return.
		return Robolectric.buildActivity(MainActivity.class, AppTestSupport.startBehindGate()).setup().get();
	}

	/**
	 * Integrates a downloaded feature the way the intro integrates the features it finds: its
	 * folder in the download folder holds the given map text (map.txt) if any.
	 */
	static void install(Activity activity, Feature.Type type, int featureId, String mapText) {
		File downloads = new File(Kernel.getInstance().getDownloadFolder());
		// The version id comes from the feature id: 11 gives 1101, 13 gives 1301.
		File folder = DownloadFolder.getFeatureVersionFolder(downloads, featureId, featureId * 100 + 1, type);
		// Files.write fails when the folder is missing, so it is created first.
		folder.mkdirs();
		try {
			if (mapText != null) {
				Files.write(new File(folder, "map.txt").toPath(), mapText.getBytes(StandardCharsets.UTF_8));
			}
			// The scan is given the one type, and every feature it finds is integrated.
			for (Feature feature : new DownloadFolder(downloads, false, Collections.singletonList(type))) {
				new FeatureIntegrator(activity, new DownloadFolder(downloads, false))
						.integrate(feature.getAnyFeatureVersion(), false);
			}
		} catch (Exception e) {
			// Any failure becomes an AssertionError that keeps its cause, so callers need not
			// declare the exceptions.
			throw new AssertionError("feature not integrated", e);
		}
	}

	/**
	 * @return the menu, opened with the main map's menu button
	 */
	static PreferencesActivity openMenu(MainActivity main) {
		return tap(main, R.id.mainMenuButton);
	}

	/**
	 * Taps a view (a menu row, a button) and starts the screen that the tap started.
	 */
	static <T extends Activity> T tap(Activity from, int viewId) {
		AppTestSupport.tap(from.findViewById(viewId));
		return next(from);
	}

	/**
	 * Taps a preference entry and starts the screen that the tap started.
	 */
	static <T extends Activity> T tap(PreferenceActivity from, String key) {
		click(from, key);
		return next(from);
	}

	/**
	 * Taps a preference entry in the list of the (sub)screen that shows it.
	 */
	static void click(PreferenceActivity activity, String key) {
		// An entry on a nested screen appears only in that screen's root adapter, so the nearest
		// PreferenceScreen ancestor is used; the activity's own screen is the fallback.
		Preference entry = activity.findPreference(key);
		PreferenceGroup group = entry == null ? null : entry.getParent();
		while (group != null && !(group instanceof PreferenceScreen)) {
			group = group.getParent();
		}
		PreferenceScreen screen = group == null ? activity.getPreferenceScreen() : (PreferenceScreen) group;
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Items are compared by identity; a missing key leaves entry null and ends in the
			// AssertionError below.
			if (rows.getItem(i) == entry) {
				// A disabled entry fails the test instead of being clicked, because a user could
				// not tap it.
				assertTrue("tapped a disabled entry", rows.isEnabled(i));
				// i is the position in the root adapter, the only argument the screen's click uses
				// here.
				screen.onItemClick(null, null, i, 0);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no entry " + key + " on " + activity.getClass().getSimpleName());
	}

	/**
	 * Starts the screen the activity started last (null if it started none).
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) {
		// Idles first so that screen starts posted to the looper are recorded.
		ShadowLooper.idleMainLooper();
		// getNextStartedActivity consumes the intent, so each started screen is returned only
		// once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			// Unchecked: the caller's T must match the started class, otherwise the cast fails at
			// the call site.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// The screen is built from the started intent itself, so it sees the intent's extras.
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Taps the positive button of the alert dialog shown last.
	 */
	static void confirm() {
		AppTestSupport.tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Taps an item of the list the dialog shown last offers.
	 */
	static void choose(int item) {
		// A disabled item fails the test, because a user could not pick it.
		assertTrue("tapped a disabled item", dialog().getListView().getAdapter().isEnabled(item));
		shadowOf(dialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * @return the first view of the given type in the dialog shown last
	 */
	static <T extends View> T dialogView(Class<T> type) {
		return find(dialog().getWindow().getDecorView(), type);
	}

	/**
	 * Depth-first and pre-order: the view itself is checked before its children, and null is
	 * returned when nothing matches.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * @return the alert dialog shown last
	 */
	static AlertDialog dialog() {
		ShadowLooper.idleMainLooper();
		// Null when no dialog has been shown since Robolectric's state was last reset.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}
}

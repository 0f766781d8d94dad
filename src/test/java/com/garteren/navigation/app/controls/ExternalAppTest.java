/*
 * Drives the map's destination-app button and the Back key when an exit app is set. install
 * registers a launcher activity, so a package's launch intent can be resolved. startMap writes the
 * settings and builds the map. An installed package starts through its launch intent, and a named
 * class is started as a component directly. An app that is not installed is reported in a dialog,
 * and in no case does the map finish.
 */
package com.garteren.navigation.app.controls;

import static com.garteren.navigation.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starting another app: the map's button of the destination app and Back with an
 * exit destination app start that app's launch intent or the activity the settings name.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalAppTest {

	/** Installs an app whose launcher activity is the given one. */
	private static void install(String packageName, String activity) {
		ComponentName component = new ComponentName(packageName, activity);
		// Registering the activity alone is not enough for getLaunchIntentForPackage to find it.
		// That lookup needs an ACTION_MAIN activity in CATEGORY_LAUNCHER, which the filter below
		// adds.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, launcher);
	}

	private static MainActivity startMap(String... settings) {
		android.content.SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// The arguments come as key/value pairs, so ("a", "x", "b", "y") stores a=x and b=y. An
		// odd count fails at settings[i + 1].
		for (int i = 0; i < settings.length; i += 2) {
			editor.putString(settings[i], settings[i + 1]);
		}
		// destination_app_enabled is set each time and everything is committed before the activity
		// is built, so onCreate already sees the settings.
		editor.putBoolean("destination_app_enabled", true).commit();
		return Robolectric.buildActivity(MainActivity.class, AppTestSupport.startBehindGate()).setup().get();
	}

	@Test
	public void destinationAndExitAppsAreStarted() throws Exception {
		install("org.example.scanner", "org.example.scanner.ScanActivity");
		// The fleet app is never installed, yet its activity is expected to start. Because
		// exit_destination_app_class names the class, a component is built without any
		// launch-intent lookup.
		MainActivity main = startMap("destination_app_intent", "org.example.scanner", "destination_app_text", "Scan",
				"exit_destination_app_intent", "org.example.fleet", "exit_destination_app_class", "org.example.fleet.OrdersActivity");
		Button button = main.findViewById(R.id.startDestinationApp);
		assertEquals("Scan", button.getText().toString());
		tap(button);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals("org.example.scanner.ScanActivity", started.getComponent().getClassName());

		// Back with an exit app set starts that app instead of closing the map, which is why
		// isFinishing stays false.
		main.onBackPressed();
		started = shadowOf(main).getNextStartedActivity();
		assertEquals(new ComponentName("org.example.fleet", "org.example.fleet.OrdersActivity"), started.getComponent());
		assertFalse(main.isFinishing());
	}

	@Test
	public void anAppNotInstalledIsReported() throws Exception {
		// Neither package is installed and no class is named, so both starts must go through the
		// launch-intent lookup and fail.
		MainActivity main = startMap("destination_app_intent", "org.example.scanner", "exit_destination_app_intent", "org.example.fleet");
		tap(main.findViewById(R.id.startDestinationApp));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		// The message doubles as the assertion text, so a failure shows what the dialog actually
		// said.
		assertTrue(message, message.startsWith("Package: org.example.scanner:\n"));
		dialog.dismiss();
		// The first dialog is dismissed before Back, so the latest dialog afterwards can only be
		// the one about the fleet package.
		main.onBackPressed();
		message = ((TextView) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.startsWith("Package: org.example.fleet:\n"));
		assertFalse(main.isFinishing());
	}
}

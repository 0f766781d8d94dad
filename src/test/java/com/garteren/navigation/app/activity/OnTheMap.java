package com.garteren.navigation.app.activity;

import static com.garteren.navigation.AppTestSupport.tapLabelled;
import static com.garteren.navigation.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.app.R;
import com.garteren.navigation.download.DownloadFolder;
import com.garteren.navigation.download.FeatureIntegrator;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.app.NavigationLoop;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * The main map of the navigation job tests, with the host's part Robolectric leaves out: the GPS
 * fixes of the device, the map's first frame, the speech engine getting ready, and the lifecycle
 * of the screens the map opens and returns from.
 */
class OnTheMap {

	/** Kaiserstrasse 5, Karlsruhe: where the car is. */
	static final double[] KAISERSTRASSE = { 8.3995, 49.00935 };
	/** Leopoldstrasse 5, Ettlingen. */
	static final double[] LEOPOLDSTRASSE = { 8.4050, 48.94165 };

	/**
	 * Set by showMap. open, backToMap and mapAgain work on it, so a map must be shown first.
	 */
	ActivityController<MainActivity> map;
	ShadowTextToSpeech tts;

	/** Opens the map behind the licence gate with a GPS fix at the car, with the given extras. */
	MainActivity openMap(Intent extras) {
		return showMap(behindGate().putExtras(extras));
	}

	/** The steps behind the licence gate and a GPS fix at the car; returns the map's intent. */
	static Intent behindGate() {
		Intent intent = AppTestSupport.startBehindGate();
		// The fix comes before the map is built, so the car's position is already in the location
		// service when the map starts.
		fix(KAISERSTRASSE);
		return intent;
	}

	/** A downloaded feature: the files go into its folder of the download folder, and the app
	 * integrates it as it does after a download. */
	static void integrate(Feature.Type type, int featureId, int versionId, File... files) throws Exception {
		File downloads = new File(Kernel.getInstance().getDownloadFolder());
		File folder = DownloadFolder.getFeatureVersionFolder(downloads, featureId, versionId, type);
		folder.mkdirs();
		// Files keep their names, and REPLACE_EXISTING lets a feature be integrated again over
		// files already there.
		for (File f : files)
			Files.copy(f.toPath(), new File(folder, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Only the feature with this id is integrated. When none matches, nothing happens and
		// nothing fails.
		for (Feature feature : new DownloadFolder(downloads, false))
			if (feature.getFeatureId() == featureId)
				new FeatureIntegrator(Kernel.getInstance().getCurrentActivity(), new DownloadFolder(downloads, false))
						.integrate(feature.getAnyFeatureVersion(), false);
	}

	/** Shows the map of an intent, drawn, with the speech engine ready. */
	MainActivity showMap(Intent intent) {
		map = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Robolectric draws no frame, so the map's first-frame hook is called here.
		map.get().onFirstTimeDrawn();
		// Posted work runs first, so the map has built its speech engine before it is fetched
		// below.
		idle();
		// the platform's speech engine reports ready
		tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Robolectric never calls onInit itself; without this the map would never see the engine
		// ready.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return map.get();
	}

	/** The extras IntroActivity hands on to the map for an intent from outside. */
	static Bundle fromOutside(Intent view) {
		// Only onCreate runs. The extras are what IntroActivity left in its own intent, and they
		// may be null.
		return Robolectric.buildActivity(IntroActivity.class, view).create().get().getIntent().getExtras();
	}

	/** Starts a navigation from the map as a link does; returns the map. */
	MainActivity startNavigation(double[] to, String name) {
		return openMap(navigationTo(to, name));
	}

	/** The extras of a start of the navigation to a position. */
	static Intent navigationTo(double[] to, String name) {
		Intent extras = new Intent();
		extras.putExtra("action", MainActivity.ACTION_START_NAVIGATION);
		// Positions are { longitude, latitude }, as in KAISERSTRASSE.
		extras.putExtra(MainActivity.ACTION_PARAM_LONGITUDE, to[0]);
		extras.putExtra(MainActivity.ACTION_PARAM_LATITUDE, to[1]);
		extras.putExtra(MainActivity.ACTION_PARAM_NAME, name);
		return extras;
	}

	/** Shows the map of an intent with a navigation's extras, takes the route and returns. */
	MainActivity guide(Intent intent) {
		ActivityController<RouteOverviewActivity> overview = overview(showMap(intent));
		tapLabelled(overview.get(), R.string.general_ok);
		return backToMap(overview);
	}

	/** Starts a navigation from the map, takes the route and returns to the map. */
	MainActivity guide(double[] to, String name) {
		return guide(behindGate().putExtras(navigationTo(to, name)));
	}

	/** Opens the route overview the map asked for; the map goes to the background. */
	ActivityController<RouteOverviewActivity> overview(Activity from) {
		return open(from, RouteOverviewActivity.class);
	}

	/** Opens the screen an activity asked for, which must be of the given class; the map goes to
	 * the background when it was the map. */
	<T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
		// Each call takes the next started intent off the queue, so a second call sees a later one
		// or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		if (from == map.get())
			map.pause().stop();
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** Back to the map from an activity that asked for it; the activity is closed, and the engine's
	 * next update reports to the map (a guidance started meanwhile). */
	MainActivity backToMap(ActivityController<?> from) {
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		from.pause().stop().destroy();
		// The map must be stopped, as open leaves it, for restart. The intent is delivered before
		// it starts again.
		map.newIntent(intent).restart().start().resume();
		map.get().onFirstTimeDrawn();
		tick();
		return map.get();
	}

	/** The map gets the intent it started for itself (singleTop: paused, new intent, resumed). */
	MainActivity mapAgain() {
		Intent intent = shadowOf(map.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// Unlike backToMap, the map is not stopped here; this is for a map that is resumed.
		map.pause().newIntent(intent).resume();
		map.get().onFirstTimeDrawn();
		idle();
		return map.get();
	}

	/** A fix of the device's GPS at a position; the navigation loop's next tick takes it in. */
	static void fix(double[] at) {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(at[0]);
		l.setLatitude(at[1]);
		// Accuracy is 5 m and speed is 14 m/s, about 50 km/h.
		l.setTime(System.currentTimeMillis());
		l.setAccuracy(5);
		l.setSpeed(14);
		shadowOf(locations).simulateLocation(l);
		tick();
	}

	/** One update of the engine (the navigation loop's tick): it reports what it did since the last. */
	static void tick() {
		// Advancing the clock by the longest timer delay makes sure a tick runs, whatever delay
		// the loop uses.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NavigationLoop.TIMER_DELAY_MAX));
	}

	/** Presses a button (DialogInterface.BUTTON_...) of the dialog shown last. */
	static void press(int which) {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// Both the platform's and the support library's AlertDialog are handled; any other dialog
		// fails with a ClassCastException.
		if (d instanceof android.app.AlertDialog)
			tap(((android.app.AlertDialog) d).getButton(which));
		else
			tap(((android.support.v7.app.AlertDialog) d).getButton(which));
		idle();
	}

	/** A view of the dialog shown last. */
	static View dialogView(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The point on the straight line from a towards b that lies meters away from a. */
	static double[] along(double[] a, double[] b, double meters) {
		// The degrees are interpolated linearly, and f is the share of the whole distance. For
		// example, 250 m of about 7,540 m gives f ≈ 0.033. Two equal points give a zero distance
		// and no usable point.
		double f = meters / distance(a, b);
		return new double[] { a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1]) };
	}

	static long distance(double[] a, double[] b) {
		float[] d = new float[1];
		// distanceBetween takes latitude first, hence the swapped indices.
		Location.distanceBetween(a[1], a[0], b[1], b[0], d);
		// The result is rounded to whole metres, the unit the tests compare.
		return Math.round(d[0]);
	}

	static String text(Activity a, int id) {
		return text(a.findViewById(android.R.id.content), id);
	}

	static String text(View parent, int id) {
		// Fails with a cast error for a view that is not a TextView, and with a null pointer when
		// no view has the id.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static int indexOf(ListView list, String item) {
		// Items are compared by toString, and the first match wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(item))
				return i;
		throw new AssertionError(item + " not listed");
	}
}

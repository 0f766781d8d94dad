package com.garteren.navigation.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.app.NavigationLoop;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.controls.naviInfo.NaviInfoType;
import com.garteren.navigation.app.dialog.VolumeDialog;
import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.NavigationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

/**
 * The route and guidance jobs, from the main map: a navigation started to a position calculates the
 * route (the map's Karlsruhe and Ettlingen), the GPS positions come in as the device's fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest {

	/** Kaiserstrasse 5, Karlsruhe: where the car is. */
	static final double[] KAISERSTRASSE = { 8.3995, 49.00935 };
	/** Leopoldstrasse 5, Ettlingen: the destination. */
	static final double[] LEOPOLDSTRASSE = { 8.4050, 48.94165 };

	ActivityController<MainActivity> map;
	ShadowTextToSpeech tts;

	@Test
	public void routeOverviewShowsTheAlternativesAndStartsTheGuidance() {
		ActivityController<RouteOverviewActivity> overviewController = overview(startNavigation(LEOPOLDSTRASSE, "Leopoldstrasse 5"));
		RouteOverviewActivity overview = overviewController.get();
		NavigationService navigation = Kernel.getInstance().getNavigationService();

		// three routes; the first one is the straight line, as long as the coordinates say
		assertEquals(View.VISIBLE, overview.findViewById(R.id.RouteOverviewAlternativeThree).getVisibility());
		assertEquals(DateTimeFormatter.formatDistance(distance(KAISERSTRASSE, LEOPOLDSTRASSE), false),
				text(overview.findViewById(R.id.RouteOverviewAlternativeOne), R.id.RouteOverviewAlternativeDistance));
		overview.findViewById(R.id.RouteOverviewAlternativeTwo).performClick();
		assertEquals(1, navigation.getAlternativeRouteActive());

		// the truck profile recalculates the route, slower
		long carTime = navigation.getAlternativeRouteInformation(-1, 0).getDuration();
		overview.onOptionsItemSelected(new RoboMenuItem(R.id.menu_routeoverview_profile));
		AlertDialog profiles = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) profiles.findViewById(R.id.route_overview_profiles_listview);
		shadowOf(list).performItemClick(indexOf(list, "Truck.dat"));
		profiles.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ActivityController<RouteOverviewActivity> recalculated = overview(backToMap(overviewController));
		assertTrue(navigation.getAlternativeRouteInformation(-1, 0).getDuration() > carTime);

		// OK starts the guidance on the chosen route
		recalculated.get().onButtonBar_okClick(null);
		assertEquals(false, navigation.isRouteSelectionMode());
		assertEquals(MainActivity.class.getName(), shadowOf(recalculated.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void guidanceShowsTheManoeuvresTheAnnouncementsAndTheArrival() {
		MainActivity main = guide(LEOPOLDSTRASSE, "Leopoldstrasse 5");

		// at the car: its street and its speed limit (a town road)
		fix(KAISERSTRASSE);
		assertEquals("Kaiserstrasse", text(main, R.id.CurrentStreetName));
		assertEquals("50", text(main, R.id.SpeedLimit_Text));

		// 250 m before the destination, on the route: the destination is the next manoeuvre
		double[] near = along(LEOPOLDSTRASSE, KAISERSTRASSE, 250);
		fix(near);
		long meters = Math.round(distance(near, LEOPOLDSTRASSE) / 10.0) * 10;
		assertEquals(DateTimeFormatter.formatNowDistance(meters, true, main.getString(R.string.guidance_now)),
				text(main, R.id.NextManoever_Distance));
		assertEquals(R.drawable.arw_destination, shadowOf(((ImageView) main.findViewById(R.id.NextManoever_Arrow)).getDrawable()).getCreatedFromResId());
		assertEquals("Leopoldstrasse", text(main, R.id.NextManoeuverStreetName));
		assertEquals("In " + meters + " metres, your destination is ahead.", tts.getLastSpokenText());

		// at the destination
		fix(LEOPOLDSTRASSE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.DestinationReached_Main).getVisibility());
		assertTrue(text(main, R.id.DestinationReached_Text).endsWith("Leopoldstrasse 5"));
		assertEquals("You have reached your destination.", tts.getLastSpokenText());
		assertTrue(Kernel.getInstance().getNavigationService().allDestinationsReached());

		// the volume button opens the volume dialog
		main.findViewById(R.id.button_bar_volume).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof VolumeDialog);
	}

	@Test
	public void anInfoFieldShowsWhatTheDriverChooses() {
		MainActivity main = guide(LEOPOLDSTRASSE, "Leopoldstrasse 5");
		main.findViewById(R.id.NavigationInfoMain1).performClick();
		android.app.AlertDialog choice = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) choice.findViewById(R.id.map_info_controls_dialog_listview);
		shadowOf(list).performItemClick(NaviInfoType.DISTANCE.ordinal());
		choice.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		double[] at = along(KAISERSTRASSE, LEOPOLDSTRASSE, 2000);
		fix(at);
		String shown = text(main, R.id.NavigationInfoMainTextView1).trim() + " " + text(main, R.id.NavigationInfoUnitTextView1).trim();
		assertEquals(DateTimeFormatter.formatDistance(distance(at, LEOPOLDSTRASSE), false), shown);
	}

	/** Opens the map behind the licence gate with a GPS fix at the car, with the given extras. */
	MainActivity openMap(Intent extras) {
		Intent intent = AppTestSupport.startBehindGate();
		fix(KAISERSTRASSE);
		intent.putExtras(extras);
		map = Robolectric.buildActivity(MainActivity.class, intent).setup();
		map.get().onFirstTimeDrawn();
		idle();
		// the platform's speech engine reports ready
		tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return map.get();
	}

	/** Starts a navigation from the map as a link does; returns the map. */
	MainActivity startNavigation(double[] to, String name) {
		Intent extras = new Intent();
		extras.putExtra("action", MainActivity.ACTION_START_NAVIGATION);
		extras.putExtra(MainActivity.ACTION_PARAM_LONGITUDE, to[0]);
		extras.putExtra(MainActivity.ACTION_PARAM_LATITUDE, to[1]);
		extras.putExtra(MainActivity.ACTION_PARAM_NAME, name);
		return openMap(extras);
	}

	/** Starts a navigation from the map, takes the route and returns to the map. */
	MainActivity guide(double[] to, String name) {
		ActivityController<RouteOverviewActivity> overview = overview(startNavigation(to, name));
		overview.get().onButtonBar_okClick(null);
		return backToMap(overview);
	}

	/** Opens the route overview the map asked for; the map goes to the background. */
	ActivityController<RouteOverviewActivity> overview(android.app.Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (from == map.get())
			map.pause().stop();
		return Robolectric.buildActivity(RouteOverviewActivity.class, intent).setup();
	}

	/** Back to the map from an activity that asked for it; the activity is closed. */
	MainActivity backToMap(ActivityController<?> from) {
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		from.pause().stop().destroy();
		map.newIntent(intent).restart().start().resume();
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
		l.setTime(System.currentTimeMillis());
		l.setAccuracy(5);
		l.setSpeed(14);
		shadowOf(locations).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NavigationLoop.TIMER_DELAY_MAX));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The point on the straight line from a towards b that lies meters away from a. */
	static double[] along(double[] a, double[] b, double meters) {
		double f = meters / distance(a, b);
		return new double[] { a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1]) };
	}

	static long distance(double[] a, double[] b) {
		float[] d = new float[1];
		Location.distanceBetween(a[1], a[0], b[1], b[0], d);
		return Math.round(d[0]);
	}

	static String text(android.app.Activity a, int id) {
		return text(a.findViewById(android.R.id.content), id);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static int indexOf(ListView list, String item) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(item))
				return i;
		throw new AssertionError(item + " not listed");
	}
}

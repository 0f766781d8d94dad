/*
 * Tests route calculation and guidance from the main map, with OnTheMap supplying the host's GPS
 * fixes, first frames and screen lifecycle. Routes run from the car at Kaiserstrasse to
 * Leopoldstrasse or to geo-link targets. Each fix is followed by a navigation-loop tick, so the
 * map, the speech output and the navigation service show its effect. The tests cover the route
 * overview (alternatives, truck profile, cancel), guidance to arrival and to a next destination,
 * an info field choice, and geo links handed in through IntroActivity. The last test goes through
 * the map settings dialog from night and 3D to a simulated drive. Expected distances come from
 * OnTheMap.distance passed through DateTimeFormatter, so they follow the app's own formatting.
 */
package com.garteren.navigation.app.activity;

import static com.garteren.navigation.AppTestSupport.tapLabelled;
import static com.garteren.navigation.AppTestSupport.tapItem;
import static com.garteren.navigation.AppTestSupport.tap;
import static com.garteren.navigation.app.activity.OnTheMap.KAISERSTRASSE;
import static com.garteren.navigation.app.activity.OnTheMap.LEOPOLDSTRASSE;
import static com.garteren.navigation.app.activity.OnTheMap.along;
import static com.garteren.navigation.app.activity.OnTheMap.dialogView;
import static com.garteren.navigation.app.activity.OnTheMap.distance;
import static com.garteren.navigation.app.activity.OnTheMap.fix;
import static com.garteren.navigation.app.activity.OnTheMap.idle;
import static com.garteren.navigation.app.activity.OnTheMap.indexOf;
import static com.garteren.navigation.app.activity.OnTheMap.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.controls.naviInfo.NaviInfoType;
import com.garteren.navigation.app.dialog.VolumeDialog;
import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.app.NavigationLoop;
import com.garteren.navigation.sdk.GeoPosition;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.MapViewNavigation;
import com.garteren.navigation.segin.NavigationService;
import com.garteren.navigation.segin.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The route and guidance jobs, from the main map: a navigation started to a position calculates the
 * route (the map's Karlsruhe and Ettlingen), the GPS positions come in as the device's fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest {

	/**
	 * JUnit makes a new instance per test method, so each test drives its own map controller.
	 */
	final OnTheMap on = new OnTheMap();

	@Test
	public void routeOverviewShowsTheAlternativesRecalculatesForAProfileAndCancels() {
		// startNavigation opens the map with navigation extras, and overview opens the route
		// overview that map asked for, stopping the map.
		ActivityController<RouteOverviewActivity> overviewController = on.overview(on.startNavigation(LEOPOLDSTRASSE, "Leopoldstrasse 5"));
		RouteOverviewActivity overview = overviewController.get();
		NavigationService navigation = Kernel.getInstance().getNavigationService();

		// the destination line: the whole route's destination
		assertEquals("Leopoldstrasse 5", text(overview, R.id.RouteOverviewDestinationAddress));

		// three routes; the first one is the straight line, as long as the coordinates say
		assertEquals(View.VISIBLE, overview.findViewById(R.id.RouteOverviewAlternativeThree).getVisibility());
		// The first alternative is as long as the straight-line distance in whole metres,
		// formatted as the overview formats it.
		assertEquals(DateTimeFormatter.formatDistance(distance(KAISERSTRASSE, LEOPOLDSTRASSE), false),
				text(overview.findViewById(R.id.RouteOverviewAlternativeOne), R.id.RouteOverviewAlternativeDistance));
		tap(overview.findViewById(R.id.RouteOverviewAlternativeTwo));
		// Alternatives are counted from 0, so tapping the second one makes 1 active.
		assertEquals(1, navigation.getAlternativeRouteActive());

		// the truck profile recalculates the route, slower
		long carTime = navigation.getAlternativeRouteInformation(-1, 0).getDuration();
		// A RoboMenuItem with the profile item's id calls the menu handler directly, without
		// inflating a menu.
		overview.onOptionsItemSelected(new RoboMenuItem(R.id.menu_routeoverview_profile));
		AlertDialog profiles = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) profiles.findViewById(R.id.route_overview_profiles_listview);
		// indexOf finds the row whose item's toString is the profile file name, and fails if there
		// is none.
		tapItem(list, indexOf(list, "Truck.dat"));
		tap(profiles.getButton(AlertDialog.BUTTON_POSITIVE));
		idle();
		// The recalculation sends the overview back to the map, which asks for a new overview, so
		// backToMap and then overview follow that round trip.
		ActivityController<RouteOverviewActivity> recalculated = on.overview(on.backToMap(overviewController));
		assertTrue(navigation.getAlternativeRouteInformation(-1, 0).getDuration() > carTime);

		// cancel goes back to the map without the tour (OK starts the guidance: the tests below)
		tapLabelled(recalculated.get(), R.string.general_cancel);
		// Cancel leaves tracking mode on and no target stations, and asks for the map.
		assertTrue(navigation.isTrackingMode());
		assertEquals(0, navigation.getNumberOfTargetStations());
		assertEquals(MainActivity.class.getName(), shadowOf(recalculated.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void guidanceShowsTheManoeuvresTheAnnouncementsAndTheArrival() {
		MainActivity main = on.guide(LEOPOLDSTRASSE, "Leopoldstrasse 5");
		// the started navigation's destination is the latest of the last destinations
		assertEquals("Leopoldstrasse 5", Kernel.getInstance().getUserDataAccess().getDestination(0).getName());

		// at the car: its street and its speed limit (a town road)
		fix(KAISERSTRASSE);
		assertEquals("Kaiserstrasse", text(main, R.id.CurrentStreetName));
		assertEquals("50", text(main, R.id.SpeedLimit_Text));

		// 250 m before the destination, on the route: the destination is the next manoeuvre
		double[] near = along(LEOPOLDSTRASSE, KAISERSTRASSE, 250);
		fix(near);
		// The distance is rounded to tens of metres: 254 m gives 25.4, which rounds to 25, so 250;
		// 255 m gives 25.5, which rounds to 26, so 260.
		long meters = Math.round(distance(near, LEOPOLDSTRASSE) / 10.0) * 10;
		assertEquals(DateTimeFormatter.formatNowDistance(meters, true, main.getString(R.string.guidance_now)),
				text(main, R.id.NextManoever_Distance));
		// The arrow is checked by the resource id its drawable was created from.
		assertEquals(R.drawable.arw_destination, shadowOf(((ImageView) main.findViewById(R.id.NextManoever_Arrow)).getDrawable()).getCreatedFromResId());
		assertEquals("Leopoldstrasse", text(main, R.id.NextManoeuverStreetName));
		// The spoken announcement uses the same rounded metres.
		assertEquals("In " + meters + " metres, your destination is ahead.", on.tts.getLastSpokenText());

		// at the destination
		fix(LEOPOLDSTRASSE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.DestinationReached_Main).getVisibility());
		assertTrue(text(main, R.id.DestinationReached_Text).endsWith("Leopoldstrasse 5"));
		assertEquals("You have reached your destination.", on.tts.getLastSpokenText());
		assertTrue(Kernel.getInstance().getNavigationService().allDestinationsReached());

		// the volume button opens the volume dialog
		tap(main.findViewById(R.id.button_bar_volume));
		assertTrue(ShadowDialog.getLatestDialog() instanceof VolumeDialog);

		// the next destination, taken in the route overview: the arrival's box goes, and its
		// countdown restarts nothing
		main.startActivity(new Intent(main, MainActivity.class).putExtras(OnTheMap.navigationTo(KAISERSTRASSE, "Kaiserstrasse 5")));
		// mapAgain delivers the intent to the running map (paused, new intent, resumed), and
		// overview opens the route overview the map then asks for.
		ActivityController<RouteOverviewActivity> overview = on.overview(on.mapAgain());
		tapLabelled(overview.get(), R.string.general_ok);
		main = on.backToMap(overview);
		assertNotEquals(View.VISIBLE, main.findViewById(R.id.DestinationReached_Main).getVisibility());
		// After 30 s of main-looper time, the arrival's countdown must have started no screen and
		// guidance must still be on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(Kernel.getInstance().getNavigationService().isTrackingMode());
	}

	@Test
	public void anInfoFieldShowsWhatTheDriverChooses() {
		MainActivity main = on.guide(LEOPOLDSTRASSE, "Leopoldstrasse 5");
		tap(main.findViewById(R.id.NavigationInfoMain1));
		android.app.AlertDialog choice = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) choice.findViewById(R.id.map_info_controls_dialog_listview);
		// The DISTANCE constant's ordinal is used as its row position, so the dialog must list the
		// types in enum order.
		tapItem(list, NaviInfoType.DISTANCE.ordinal());
		tap(choice.getButton(android.app.AlertDialog.BUTTON_POSITIVE));
		idle();

		// The fix is 2000 m from the car toward the destination.
		double[] at = along(KAISERSTRASSE, LEOPOLDSTRASSE, 2000);
		fix(at);
		// The value and unit views are trimmed and joined by one space, to compare with
		// formatDistance's single string.
		String shown = text(main, R.id.NavigationInfoMainTextView1).trim() + " " + text(main, R.id.NavigationInfoUnitTextView1).trim();
		assertEquals(DateTimeFormatter.formatDistance(distance(at, LEOPOLDSTRASSE), false), shown);
	}

	@Test
	public void aGeoLinkFromOutsideIsNavigatedTo() {
		Intent intent = OnTheMap.behindGate();
		// A geo URI gives latitude before longitude, the reverse of the arrays here, and the label
		// in parentheses after q's coordinates becomes the station name.
		intent.putExtras(OnTheMap.fromOutside(new Intent(Intent.ACTION_VIEW,
				Uri.parse("geo:48.94165,8.4050?q=48.94165,8.4050(Pizzeria)"))));
		// fromOutside runs IntroActivity on the link and returns the extras it hands to the map.
		RouteOverviewActivity overview = on.overview(on.showMap(intent)).get();
		Station target = Kernel.getInstance().getNavigationService().getCurrentTargetStation();
		assertEquals("Pizzeria", target.getName());
		GeoPosition at = target.getPosition().toGeoPosition();
		// The 1e-5 degree tolerance is about a metre.
		assertEquals(LEOPOLDSTRASSE[0], at.getLongitudeDouble(), 1e-5);
		assertEquals(LEOPOLDSTRASSE[1], at.getLatitudeDouble(), 1e-5);
		assertEquals(DateTimeFormatter.formatDistance(distance(KAISERSTRASSE, LEOPOLDSTRASSE), false),
				text(overview.findViewById(R.id.RouteOverviewAlternativeOne), R.id.RouteOverviewAlternativeDistance));
	}

	@Test
	public void aGeoLinkWithItsPlaceInTheQueryAndMoreParametersIsNavigatedTo() {
		Intent intent = OnTheMap.behindGate();
		// With 0,0 as the URI's point, the place comes from q alone, and the extra z parameter
		// must not disturb it.
		intent.putExtras(OnTheMap.fromOutside(new Intent(Intent.ACTION_VIEW,
				Uri.parse("geo:0,0?q=48.94165,8.4050&z=15"))));
		on.overview(on.showMap(intent));
		GeoPosition at = Kernel.getInstance().getNavigationService().getCurrentTargetStation().getPosition().toGeoPosition();
		assertEquals(LEOPOLDSTRASSE[0], at.getLongitudeDouble(), 1e-5);
		assertEquals(LEOPOLDSTRASSE[1], at.getLatitudeDouble(), 1e-5);
	}

	@Test
	public void mapOptionsSwitchNightAnd3dZoomToTheDestinationAndSimulateTheDrive() {
		MainActivity main = on.guide(LEOPOLDSTRASSE, "Leopoldstrasse 5");
		MapViewNavigation mapView = main.getMapView();
		int day = mapView.getBackgroundColor();
		// Developer mode is switched on before the settings dialog opens; the simulation entry is
		// later tapped from that dialog.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("developer_mode", true).commit();

		// auto -> night, 2D -> 3D
		tap(main.findViewById(R.id.button_bar_map));
		// Each entry is tapped once. The 3D change is checked in the dialog's label, the stored
		// preference and the map view, and the night change by the background differing from the
		// day colour.
		tap(dialogView(R.id.map_settings_menu_day_night));
		tap(dialogView(R.id.map_settings_menu_map_dimension));
		assertEquals(main.getString(R.string.dlg_settings_3dOn), ((TextView) dialogView(R.id.textViewDimensionSelection)).getText().toString());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("map_3dmode", false));
		assertTrue(mapView.get3dMode());
		assertNotEquals(day, mapView.getBackgroundColor());

		// zoom to the destination: the map's centre is there
		tap(dialogView(R.id.map_settings_menu_zoom_to_destination));
		// The map centre's x and y must equal the destination's exactly.
		Position center = mapView.getCenter();
		Position destination = Kernel.getInstance().getNavigationService().getCurrentTargetStation().getPosition();
		assertEquals(destination.getX(), center.getX());
		assertEquals(destination.getY(), center.getY());

		// the GPS simulation drives the route to the destination
		tap(main.findViewById(R.id.button_bar_map));
		tap(dialogView(R.id.map_settings_menu_simulation));
		// This runs at most 600 ticks of NavigationLoop.TIMER_DELAY_MAX each and stops as soon as
		// the service is in tracking mode; the bound keeps a drive that never ends from looping
		// forever.
		for (int i = 0; i < 600 && !Kernel.getInstance().getNavigationService().isTrackingMode(); i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NavigationLoop.TIMER_DELAY_MAX));
		// Arrival is asserted after the loop, so a loop that ran out of ticks fails here.
		assertTrue(Kernel.getInstance().getNavigationService().allDestinationsReached());
		assertEquals(View.VISIBLE, main.findViewById(R.id.DestinationReached_Main).getVisibility());
	}
}

/*
 * Checks the map's split-screen assistants on a guided route, with downloaded POI or traffic data
 * integrated first. Each test opens the map behind the licence gate, integrates a feature through
 * OnTheMap.integrate, and lets OnTheMap.guide take the route, so later GPS fixes drive what the
 * assistants list. choose opens the drawer and picks an assistant by its value, and the test then
 * reads that assistant's grid or traffic bar. The POI test ends by inserting a listed petrol
 * station as a station. The traffic test checks the proposed faster route, the message's list and
 * details, and that unticking traffic clears the delay.
 */
package com.garteren.navigation.app.activity;

import static com.garteren.navigation.AppTestSupport.tapItem;
import static com.garteren.navigation.AppTestSupport.tap;
import static com.garteren.navigation.app.activity.OnTheMap.KAISERSTRASSE;
import static com.garteren.navigation.app.activity.OnTheMap.LEOPOLDSTRASSE;
import static com.garteren.navigation.app.activity.OnTheMap.along;
import static com.garteren.navigation.app.activity.OnTheMap.fix;
import static com.garteren.navigation.app.activity.OnTheMap.idle;
import static com.garteren.navigation.app.activity.OnTheMap.text;
import static com.garteren.navigation.app.activity.OnTheMap.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.garteren.navigation.segin.Assistant;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.dialog.POIDetailsDialog;
import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.NavigationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The split-screen assistants of the main map's drawer on a route from Karlsruhe to Ettlingen with
 * the POIs of stubs/data/pois along it, and the traffic on that route.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistantJobsTest {

	/**
	 * JUnit makes a new instance per test method, so each test gets its own OnTheMap with its own
	 * map controller and speech shadow.
	 */
	final OnTheMap on = new OnTheMap();

	@Test
	public void assistantsListWhatLiesAheadAndAPoiBecomesAStation() throws Exception {
		Intent intent = OnTheMap.behindGate();
		// This integrates POI feature id 4, version id 401, from the Karlsruhe POI file before the
		// map is built.
		OnTheMap.integrate(Feature.Type.POI, 4, 401, new File("stubs/data/pois/karlsruhe/map.txt"));
		MainActivity main = on.guide(intent.putExtras(OnTheMap.navigationTo(LEOPOLDSTRASSE, "Leopoldstrasse 5")));
		// The car is placed 3000 m from Kaiserstrasse along the straight line toward the
		// destination, and the POIs ahead are listed from there.
		fix(along(KAISERSTRASSE, LEOPOLDSTRASSE, 3000));

		// This runs parallel to views: row i holds an assistant's drawer value and the name
		// expected first in its grid, and views[i] is that assistant's view id, so both orders
		// must match.
		String[][] firstAhead = { { "PetrolFiltered", "Jet Bulach" }, { "TruckParking", "Truck parking B3" },
				{ "ChargingPoints", "Charging Ettlingen North" }, { "PTA", "Ettlingen Stadt" }, { "Petrol", "Aral Ettlinger Tor" } };
		int[] views = { R.id.assistant_petrol_filtered, R.id.assistant_truck_parking, R.id.assistant_charging_point,
				R.id.assistant_pta, R.id.assistant_petrol };
		for (int i = 0; i < views.length; i++) {
			choose(main, firstAhead[i][0]);
			View assistant = main.findViewById(views[i]);
			assertEquals(firstAhead[i][0], View.VISIBLE, assistant.getVisibility());
			GridView grid = (GridView) assistant.findViewById(R.id.assistantGridView);
			// GridView creates child views only on layout, so measure(0, 0) (unspecified specs)
			// and a 300 by 800 layout are needed before getChildAt(0) returns a row.
			grid.measure(0, 0);
			grid.layout(0, 0, 300, 800);
			// The drawer value is used as the assertion message, so a failure names the assistant.
			assertEquals(firstAhead[i][0], firstAhead[i][1], text(grid.getChildAt(0), R.id.assistantPoiEntryDescription1));
		}

		// the petrol station's details insert it as a station before the destination
		GridView petrol = (GridView) main.findViewById(R.id.assistant_petrol).findViewById(R.id.assistantGridView);
		tapItem(petrol, 0);
		tapItem(petrol, 0);
		// The latest dialog must be the POI details, or the cast fails.
		POIDetailsDialog details = (POIDetailsDialog) ShadowDialog.getLatestDialog();
		tap(details.findViewById(R.id.poi_detail_insert_station));
		// idle runs the posted work of the insert before the navigation service is read.
		idle();
		NavigationService navigation = Kernel.getInstance().getNavigationService();
		assertEquals("Aral Ettlinger Tor", navigation.getCurrentTargetStation().getName());
		// The two remaining targets are the inserted petrol station and the destination behind it.
		assertEquals(2, navigation.getNumberOfRemainingTargetStations());
	}

	@Test
	public void trafficOnTheRouteIsListedDetailedAndAFasterRouteProposed() throws Exception {
		// the traffic information ticked in the traffic assistant's settings
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("traffic_enable", true).commit();
		Intent intent = OnTheMap.behindGate();
		File traffic = new File("stubs/data/traffic.txt");
		Files.copy(traffic.toPath(), new File(Kernel.getInstance().getSdCardPath(), "traffic.txt").toPath());
		// This integrates traffic feature id 6, version id 601, from the same traffic.txt that was
		// copied to the SD card folder.
		OnTheMap.integrate(Feature.Type.Traffic, 6, 601, traffic);
		MainActivity main = on.guide(intent.putExtras(OnTheMap.navigationTo(LEOPOLDSTRASSE, "Leopoldstrasse 5")));

		// the jam on the straight route makes the second one faster: it is proposed and taken
		fix(KAISERSTRASSE);
		// The positive button of the dialog proposing the faster route takes that route, which
		// makes alternative 1 active.
		press(DialogInterface.BUTTON_POSITIVE);
		NavigationService navigation = Kernel.getInstance().getNavigationService();
		assertEquals(1, navigation.getAlternativeRouteActive());
		// The route goes back to alternative 0, the straight route with the jam, so the traffic
		// bar has a message to show.
		navigation.setAlternativeRouteActive(0);

		// the traffic bar lists the message on the route; it opens its details
		choose(main, MainActivity.ASSISTANT_TRAFFIC);
		assertEquals("+15", text(main, R.id.assistantTrafficBarDelayValue));
		tap(main.findViewById(R.id.assistantTrafficStackedBar));
		ActivityController<TrafficActivity> list = on.open(main, TrafficActivity.class);
		ListView messages = (ListView) list.get().findViewById(R.id.trafficList);
		// As with the grid above, the list is laid out so its first row exists.
		messages.measure(0, 0);
		messages.layout(0, 0, 480, 800);
		assertEquals(1, messages.getAdapter().getCount());
		assertTrue(text(messages.getChildAt(0), R.id.trafficDescription).endsWith("Karlsruhe - Ettlingen: stationary traffic"));
		tapItem(messages, 0);
		ActivityController<TrafficDetailsActivity> details = on.open(list.get(), TrafficDetailsActivity.class);
		assertEquals("Karlsruhe - Ettlingen: stationary traffic", text(details.get(), R.id.trafficDetailsDescription));
		// The expected length comes from the app's own formatter, so the assertion follows its
		// units and rounding.
		assertEquals(DateTimeFormatter.formatDistance(1500, false), text(details.get(), R.id.trafficDetailsLength));

		// unticked there, the route has no traffic: back on the map the traffic bar shows no delay
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("traffic_enable", false).commit();
		// Restarting the map makes it read the preference again, and with traffic off the delay
		// drops to +0.
		on.map.restart().start().resume();
		assertEquals("+0", text(main, R.id.assistantTrafficBarDelayValue));
	}

	/** Chooses an assistant in the map's drawer. */
	static void choose(MainActivity main, String value) {
		tap(main.findViewById(R.id.drawerOpener));
		ListView list = (ListView) main.findViewById(R.id.drawerlist);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Drawer items are Assistant objects matched by getValue, and the first match is
			// tapped.
			if (((Assistant) list.getAdapter().getItem(i)).getValue().equals(value)) {
				tapItem(list, i);
				idle();
				return;
			}
		}
		// This is reached when no drawer item has the value.
		throw new AssertionError(value + " is not in the drawer");
	}
}

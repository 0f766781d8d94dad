package com.garteren.navigation.research.iemm;

import static com.garteren.navigation.AppTestSupport.tapItem;
import static com.garteren.navigation.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.app.NavigationLoop;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.NavigationService;
import com.garteren.navigation.segin.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalTime;

/**
 * The public-transport assistant: during a navigation the PTA assistant lists the
 * stops of the rm_vrn layer ahead; PTAService asks the connection server (the replacement, from
 * stubs/data/download/departures.txt) for the next connection from each stop to the stop at the
 * destination, and POIDetailsDialogPTA shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PTATest {

	private static void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NavigationLoop.TIMER_DELAY_MAX));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void connectionFromAStopAheadToTheDestinationIsShown() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("active_splitscreen_assistant", "PTA").commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, AppTestSupport.startBehindGate()).setup();
				main.get().onFirstTimeDrawn(); // the GL thread's part: the map was drawn
		NavigationService navigation = Kernel.getInstance().getNavigationService();
		Station from = new Station();
		from.setPosition(Position.fromGeoDez(8.4037, 49.0069));
		navigation.setStartStation(from);
		navigation.addTargetStation(new Station("Leopoldstrasse 5", Position.fromGeoDez(8.4050, 48.94165)));
		main.newIntent(new Intent(main.get(), MainActivity.class).putExtra("action", MainActivity.ACTION_START_NAVIGATION_NO_OVERVIEW));
		Location here = new Location("test");
		here.setLongitude(8.4038);
		here.setLatitude(49.0060);
		here.setAccuracy(5);
		here.setTime(System.currentTimeMillis());

		// The stop ahead on the route, its connection once the server answered (the list follows
		// the guidance's updates, which come with the positions)
		GridView stops = main.get().findViewById(R.id.assistant_pta).findViewById(R.id.assistantGridView);
		View row = stopAhead(stops, here);
		assertEquals("Karlsruhe Hauptbahnhof", text(row, R.id.assistantPoiEntryDescription1));
		assertEquals("Kosten 2.6EUR", text(row, R.id.assistantPoiEntryDescription3));

		// Tapped twice: the details of the connection, 14 minutes to Ettlingen
		Dialog details = details(stops, row, "Ettlingen Stadt", 14);

		// Planning the route hands the connection to the demo app
		tap(details.findViewById(R.id.poi_detail_pta_plan_route));
		Intent plan = shadowOf(main.get()).getNextStartedActivity();
		assertEquals("de.fzi_raumobil.iemm_demo.ptv_event", plan.getAction());
		assertEquals(48.9415, plan.getDoubleExtra("DestinationPosLat", 0), 1e-6);
		assertEquals(14 * 60000L, plan.getLongExtra("ArrivalTime", 0) - plan.getLongExtra("DepartureTime", 0));

		// A second navigation, from the north of Ettlingen to the market square: the connection
		// from the stop ahead goes to the market square's stop, 7 minutes
		navigation.stopTour();
		from.setPosition(Position.fromGeoDez(8.4045, 48.9710));
		navigation.setStartStation(from);
		navigation.addTargetStation(new Station("Market square", Position.fromGeoDez(8.4037, 49.0092)));
		main.newIntent(new Intent(main.get(), MainActivity.class).putExtra("action", MainActivity.ACTION_START_NAVIGATION_NO_OVERVIEW));
		tick(); // the guidance starts
		here.setLongitude(8.4045);
		here.setLatitude(48.9720);
		row = stopAhead(stops, here);
		assertEquals("Karlsruhe Hauptbahnhof", text(row, R.id.assistantPoiEntryDescription1));
		details(stops, row, "Karlsruhe Marktplatz", 7);

		// Once the connections are dropped, as at a navigation's start, the recycled row shows
		// the placeholders until the stop's new connection comes
		PTAAdapter adapter = (PTAAdapter) stops.getAdapter();
		adapter.clearService();
		row = adapter.getView(0, row, stops);
		assertEquals("Ankunft --:--", text(row, R.id.assistantPoiEntryDescription2));
		assertEquals("Kosten 0,00 EUR", text(row, R.id.assistantPoiEntryDescription3));
	}

	/** The first stop the PTA assistant lists, once its connection came; the vehicle is here. */
	private static View stopAhead(GridView stops, Location here) throws InterruptedException {
		View row = null;
		for (int i = 0; i < 50 && (row == null || !text(row, R.id.assistantPoiEntryDistanceUnit).equals("Uhr")); i++) {
			here.setTime(System.currentTimeMillis());
			Kernel.getInstance().getNavigationLoop().getGpsListener().sendMockLocation(here);
			Thread.sleep(200);
			tick();
			stops.measure(480, 800);
			stops.layout(0, 0, 480, 800);
			row = stops.getChildAt(0);
		}
		return row;
	}

	/** Taps a stop twice: the details of its connection, to the destination's stop in the minutes given. */
	private static Dialog details(GridView stops, View row, String destination, int minutes) {
		tapItem(stops, row, 0);
		tapItem(stops, row, 0);
		Dialog details = ShadowDialog.getLatestDialog();
		assertTrue(details instanceof POIDetailsDialogPTA);
		View view = details.getWindow().getDecorView();
		assertEquals("Karlsruhe Hauptbahnhof", text(view, R.id.poi_detail_pta_departure_station));
		assertEquals(destination, text(view, R.id.poi_detail_pta_destination_station));
		LocalTime departure = LocalTime.parse(text(view, R.id.poi_detail_pta_departure_time));
		assertEquals(departure.plusMinutes(minutes), LocalTime.parse(text(view, R.id.poi_detail_pta_destination_time)));
		return details;
	}
}

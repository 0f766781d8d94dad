/*
 * Robolectric tests of tour handling, run through the OnTheMap helper `on`, which opens the main
 * map, follows started screens and returns to the map. Stations are added in one of two ways. add
 * fakes the result of the address management, and addByCoordinates goes through the hub and the
 * coordinate input as a user would. Tour files live in the bcr folder under the Kernel's SD card
 * path, and write and read handle them as UTF-8 text. row lays out a RecyclerView by hand before
 * looking up a row, and dialog buttons are pressed through OnTheMap.press.
 */
package com.garteren.navigation.app.activity;

import static com.garteren.navigation.AppTestSupport.tapLabelled;
import static com.garteren.navigation.AppTestSupport.tapItem;
import static com.garteren.navigation.AppTestSupport.tap;
import static com.garteren.navigation.app.activity.OnTheMap.KAISERSTRASSE;
import static com.garteren.navigation.app.activity.OnTheMap.LEOPOLDSTRASSE;
import static com.garteren.navigation.app.activity.OnTheMap.fix;
import static com.garteren.navigation.app.activity.OnTheMap.dialogView;
import static com.garteren.navigation.app.activity.OnTheMap.press;
import static com.garteren.navigation.app.activity.OnTheMap.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.StationAdapter;
import com.garteren.navigation.app.activity.preferences.PreferencesActivity;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.NavigationService;
import com.garteren.navigation.segin.SeginTour;
import com.garteren.navigation.segin.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The tour jobs from the main map: the current tour (its stations edited, saved as a .bcr file and
 * driven with skip and stop) and the saved tours of the bcr folder.
 */
@RunWith(RobolectricTestRunner.class)
public class TourJobsTest {

	/**
	 * Pairs in the order {longitude, latitude}, because add passes at[0] and then at[1] to
	 * Position.fromGeoDez.
	 */
	static final double[] ETTLINGER_STRASSE = { 8.40425, 49.00050 };
	static final double[] DURLACHER_ALLEE = { 8.42100, 49.00872 };

	/**
	 * JUnit makes a new test instance for each test, so every test gets a fresh helper.
	 */
	final OnTheMap on = new OnTheMap();

	@Test
	public void currentTourIsEditedSavedAndDriven() throws Exception {
		MainActivity main = on.openMap(new Intent());
		tap(main.findViewById(R.id.drawerOpener));
		ViewGroup drawer = (ViewGroup) main.findViewById(R.id.drawer);
		tap(drawer.getChildAt(drawer.getChildCount() - 1)); // "Current tour", below the assistants
		// The four stations added next get rows 0 to 3 in the order they are added; Kaiserstrasse
		// is row 3.
		ActivityController<StationsActivity> stations = on.open(main, StationsActivity.class);
		add(stations, "Ettlinger Strasse 5", ETTLINGER_STRASSE);
		add(stations, "Leopoldstrasse 5", LEOPOLDSTRASSE);
		add(stations, "Durlacher Allee 4", DURLACHER_ALLEE);
		add(stations, "Kaiserstrasse 5", KAISERSTRASSE);
		RecyclerView list = (RecyclerView) stations.get().findViewById(R.id.stationsListView);
		StationAdapter rows = (StationAdapter) list.getAdapter();
		// A tap on the row opens its context menu, and its delete item is then chosen and
		// confirmed.
		tap(row(list, 3));
		stations.get().onContextItemSelected(new RoboMenuItem(R.id.contextmenu_stations_delete));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, rows.getItemCount());

		// Durlacher Allee moves to the front, Ettlinger Strasse is visited, Leopoldstrasse renamed
		rows.moveItem(2, 0);
		// After the move the order is Durlacher Allee, Ettlinger Strasse, Leopoldstrasse. The
		// image on row 1 opens the state dialog, and item 1 of it marks Ettlinger Strasse visited.
		tap(row(list, 1).findViewById(R.id.list_address_image));
		tapItem((ListView) dialogView(R.id.stations_state_listview), 1);
		press(DialogInterface.BUTTON_POSITIVE);
		tap(row(list, 2));
		stations.get().onContextItemSelected(new RoboMenuItem(R.id.contextmenu_stations_rename));
		((EditText) dialogView(R.id.editText)).setText("Pizza at Leopold");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Pizza at Leopold", text(row(list, 2), R.id.list_address_city));
		// The station marked visited is not counted, so Durlacher Allee and the renamed station
		// remain.
		assertEquals(2, Kernel.getInstance().getNavigationService().getTour().countRemainingTargetStations());

		// the same place once more, by its coordinates: the start is refused (the leg from the
		// renamed station to it has no length), and the station is deleted again
		addByCoordinates(stations.get(), "48.94165", "8.4050");
		// The coordinates station comes last, as row 3.
		assertEquals(4, rows.getItemCount());
		tap(stations.get().findViewById(R.id.buttonStartNavigation));
		// The refusal message is the identical start and end string, formatted with 2.
		assertEquals(stations.get().getString(R.string.popup_activity_route_calc_failed_identical_start_and_end, 2),
				shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// The neutral button closes the refusal, and the extra station on row 3 is then deleted.
		press(DialogInterface.BUTTON_NEUTRAL);
		tap(row(list, 3));
		stations.get().onContextItemSelected(new RoboMenuItem(R.id.contextmenu_stations_delete));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, rows.getItemCount());

		// saved as week.bcr in the bcr folder
		tap(stations.get().findViewById(R.id.buttonSaveTour));
		((EditText) dialogView(R.id.editText)).setText("week");
		press(DialogInterface.BUTTON_POSITIVE);
		String saved = read(new File(Kernel.getInstance().getSdCardPath(), "bcr/week.bcr"));
		// The file lists the stations in the edited order, so Durlacher Allee comes before
		// Ettlinger Strasse.
		assertTrue(saved.indexOf("Durlacher Allee 4") < saved.indexOf("Ettlinger Strasse 5"));
		assertTrue(saved.contains("Name=Pizza at Leopold"));

		// started: the route runs over the two open stations
		tap(stations.get().findViewById(R.id.buttonStartNavigation));
		main = on.backToMap(stations);
		ActivityController<RouteOverviewActivity> overview = on.overview(main);
		NavigationService navigation = Kernel.getInstance().getNavigationService();
		// Two target stations remain: the visited one is not part of the route.
		assertEquals(2, navigation.getNumberOfRemainingTargetStations());
		tapLabelled(overview.get(), R.string.general_ok);
		main = on.backToMap(overview);

		// skip from the button bar: Leopoldstrasse is next; stop ends the guidance
		fix(KAISERSTRASSE);
		tap(main.findViewById(R.id.skipStation));
		press(DialogInterface.BUTTON_POSITIVE);
		// Skipping Durlacher Allee makes the renamed Leopoldstrasse station the current target.
		assertEquals("Pizza at Leopold", navigation.getCurrentTargetStation().getName());
		// After the skip the map is shown again, and a new route overview is confirmed.
		overview = on.overview(on.mapAgain());
		tapLabelled(overview.get(), R.string.general_ok);
		main = on.backToMap(overview);
		tap(main.findViewById(R.id.button_bar_stop_navigation));
		// Stop puts the navigation back into tracking mode.
		assertTrue(navigation.isTrackingMode());
	}

	@Test
	public void savedToursAreListedCreatedRenamedDeletedAndOpened() throws Exception {
		MainActivity main = on.openMap(new Intent());
		// The folder is created before the two tours are written, so the list sees them when it
		// opens.
		File bcr = new File(Kernel.getInstance().getSdCardPath(), "bcr");
		bcr.mkdirs();
		write(new File(bcr, "monday.bcr"), "[TOUR]\nName=Monday\n[STATION]\nName=Depot\nLongitude=8.4420\nLatitude=49.0010\n"
				+ "[STATION]\nName=Leopoldstrasse 5\nLongitude=8.4050\nLatitude=48.94165\n");
		write(new File(bcr, "friday.bcr"), "[TOUR]\nName=Friday\n[STATION]\nName=Depot\nLongitude=8.4420\nLatitude=49.0010\n");

		tap(main.findViewById(R.id.button_bar_menue));
		ActivityController<PreferencesActivity> menu = on.open(main, PreferencesActivity.class);
		tap(menu.get().findViewById(R.id.menueNavigation));
		ActivityController<AddressManagementActivity> destinations = on.open(menu.get(), AddressManagementActivity.class);
		tap(destinations.get().findViewById(R.id.addressManagementTour));
		ActivityController<TourActivity> tours = on.open(destinations.get(), TourActivity.class);
		ListView list = tours.get().getListView();
		assertEquals("Friday", ((SeginTour) list.getAdapter().getItem(0)).getName());
		assertEquals("Monday", ((SeginTour) list.getAdapter().getItem(1)).getName());

		// a new tour opens its (empty) station list
		tapLabelled(tours.get(), R.string.dlg_tour_newTour);
		// a character a file name can't hold is dropped, wherever it stands
		((EditText) dialogView(R.id.editText)).setText("tues/day");
		// The text field drops the slash as soon as the text is set, before anything is confirmed.
		assertEquals("tuesday", ((EditText) dialogView(R.id.editText)).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming creates tuesday.bcr and opens its station list.
		ActivityController<StationsActivity> tuesday = on.open(tours.get(), StationsActivity.class);
		assertEquals(0, ((RecyclerView) tuesday.get().findViewById(R.id.stationsListView)).getAdapter().getItemCount());
		assertTrue(new File(bcr, "tuesday.bcr").exists());
		// The tour list comes back to the front and shows the new tour as well.
		tours.pause().resume();

		// Friday renamed, Monday deleted, Tuesday and Friday left
		contextMenu(tours.get(), 0, R.id.contextmenu_tour_rename);
		((EditText) dialogView(R.id.editText)).setText("Late Friday");
		press(DialogInterface.BUTTON_POSITIVE);
		// After the rename, row 1 is Monday, the tour that gets deleted.
		contextMenu(tours.get(), 1, R.id.contextmenu_tour_delete);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(!new File(bcr, "monday.bcr").exists());
		assertEquals(2, list.getAdapter().getCount());
		// A rename changes the Name line inside the file, and the file name stays friday.bcr.
		assertTrue(read(new File(bcr, "friday.bcr")).contains("Name=Late Friday"));

		// opened: its stations
		tapItem(list, 0);
		ActivityController<StationsActivity> friday = on.open(tours.get(), StationsActivity.class);
		RecyclerView stations = (RecyclerView) friday.get().findViewById(R.id.stationsListView);
		assertEquals("Depot", text(row(stations, 0), R.id.list_address_city));
	}

	@Test
	public void tourFileOpenedFromOutsideIsKeptAndDriven() throws Exception {
		Intent intent = OnTheMap.behindGate();
		// The file is placed in the app's cache directory, so it starts outside the bcr folder.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "delivery.bcr");
		write(file, "[TOUR]\nName=Delivery\n[STATION]\nName=Depot\nLongitude=8.4420\nLatitude=49.0010\n"
				+ "[STATION]\nName=Leopoldstrasse 5\nLongitude=8.4050\nLatitude=48.94165\n");
		// The VIEW intent for the file travels as extras of the gate intent, wrapped by
		// OnTheMap.fromOutside.
		intent.putExtras(OnTheMap.fromOutside(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))));
		on.showMap(intent);
		// the file is not in the bcr folder: it is copied there first
		press(DialogInterface.BUTTON_POSITIVE);
		// The copy in the bcr folder has the same text as the file that was opened.
		assertEquals(read(file), read(new File(Kernel.getInstance().getSdCardPath(), "bcr/delivery.bcr")));
		on.overview(on.mapAgain());
		NavigationService navigation = Kernel.getInstance().getNavigationService();
		assertEquals(2, navigation.getNumberOfRemainingTargetStations());
		// The tour opened from outside is driven from its first station, Depot.
		assertEquals("Depot", navigation.getCurrentTargetStation().getName());
	}

	/** Adds a station the way the address management returns one in its add-station mode. */
	static void add(ActivityController<StationsActivity> stations, String name, double[] at) {
		tap(stations.get().findViewById(R.id.buttonAddStation));
		Intent request = shadowOf(stations.get()).getNextStartedActivity();
		// Pressing Add must start the address management in its add-destination mode.
		assertEquals(AddressManagementActivity.class.getName(), request.getComponent().getClassName());
		assertEquals(AddressSearchMode.routeAddDestination, request.getParcelableExtra("ADDRESS_SEARCH_MODE"));
		// The stations screen is resumed before the result arrives.
		stations.resume();
		// The result holds a Station with the given name and position, as the address management
		// would send it, so no address screens run.
		Intent result = new Intent().putExtra("Station", new Station(name, Position.fromGeoDez(at[0], at[1])));
		shadowOf(stations.get()).receiveResult(request, Activity.RESULT_OK, result);
	}

	/**
	 * Adds a station as a user does: Add, the coordinates row of the address management, the
	 * coordinates typed and added.
	 */
	static void addByCoordinates(StationsActivity stations, String latitude, String longitude) {
		tap(stations.findViewById(R.id.buttonAddStation));
		Intent hubRequest = shadowOf(stations).getNextStartedActivity();
		// Each screen is built from the request the screen before it started.
		AddressManagementActivity hub = Robolectric.buildActivity(AddressManagementActivity.class, hubRequest).setup().get();
		tap(hub.findViewById(R.id.addressManagementCoordInput));
		Intent inputRequest = shadowOf(hub).getNextStartedActivity();
		CoordinateInputActivity input = Robolectric.buildActivity(CoordinateInputActivity.class, inputRequest).setup().get();
		((EditText) input.findViewById(R.id.editTextCoordInputLatitude)).setText(latitude);
		((EditText) input.findViewById(R.id.editTextCoordInputLongitude)).setText(longitude);
		ViewGroup buttons = (ViewGroup) input.findViewById(R.id.ButtonBarAddStation);
		// Every button labelled "Add" in the add-station bar is tapped; the loop does not stop at
		// the first one.
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (((Button) buttons.getChildAt(i)).getText().toString().equals("Add"))
				tap(buttons.getChildAt(i));
		assertTrue(input.isFinishing());
		// Results are handed back innermost first, from the input to the hub and then from the hub
		// to the stations screen. Here no pause or resume surrounds them.
		shadowOf(hub).receiveResult(inputRequest, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		shadowOf(stations).receiveResult(hubRequest, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
	}

	/** Chooses an item of the context menu of a list's row. */
	static void contextMenu(TourActivity tours, int position, int item) {
		ListView list = tours.getListView();
		// Measuring and laying out at 480 by 800 creates the ListView's child views. getChildAt
		// takes a child index, which matches the adapter position while row 0 is the first one
		// shown.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.getChildAt(position).performLongClick();
		// The menu item carries only its id, and that is all the activity's handler gets.
		tours.onContextItemSelected(new RoboMenuItem(item));
	}

	static void write(File f, String text) throws IOException {
		// Creates the file, or replaces the contents of an existing one.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static View row(RecyclerView list, int i) {
		// The same forced layout lets the RecyclerView bind its rows. findViewByPosition returns
		// null for a row that has no view after that layout.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.getLayoutManager().findViewByPosition(i);
	}
}

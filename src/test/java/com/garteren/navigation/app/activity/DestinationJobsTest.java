/*
 * End-to-end Robolectric tests of the destination screens, run on the Karlsruhe map. Before every
 * test the main map is built behind the licence gate and given its first frame by hand. Each test
 * reaches the destination hub through openMenu and openDestinations. follow turns each intent a
 * screen started into the next screen, and choose fills the summary fields through the address
 * search. Every test checks the result with assertNavigatesTo, which reads the target from the
 * Kernel singleton. A result goes back to a screen in a fixed order: the screen is paused,
 * receiveResult is called, then the screen is resumed, as the system does when a started screen
 * returns.
 */
package com.garteren.navigation.app.activity;

import static com.garteren.navigation.AppTestSupport.tapItem;
import static com.garteren.navigation.AppTestSupport.tap;
import static com.garteren.navigation.AppTestSupport.tapLabelled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.preferences.PreferencesActivity;
import com.garteren.navigation.sdk.CoordinateSystem;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.MapView;
import com.garteren.navigation.segin.SeginTour;
import com.garteren.navigation.segin.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The destination jobs, each from the main map (menu, Navigation) on the Karlsruhe map;
 * the expected places are the map's (stubs/data/maps/karlsruhe/map.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class DestinationJobsTest {

	/** Kaiserstrasse 5, Karlsruhe (a house number of the map). */
	private static final Position KAISERSTRASSE_5 = Position.fromGeoDez(8.39950, 49.00935);

	/**
	 * The main map's controller, built anew for every test; openMenu and overview bring it back to
	 * the front with pause and resume, and the coordinates test opens its drawer.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void startBehindGate() {
		main = Robolectric.buildActivity(MainActivity.class, AppTestSupport.startBehindGate()).setup();
		// Without this frame the map has no surface size, and the later steps that start from the
		// main map would run against an undrawn map.
		drawFirstFrame(main.get().getMapView());
	}

	@Test
	public void addressSearchFillsTheSummaryAndNavigates() {
		// Only the activity is kept, not its controller, because this test never needs to bring
		// the hub back to the front.
		AddressManagementActivity hub = openDestinations().get();
		tap(hub.findViewById(R.id.addressManagementTargetInput));
		ActivityController<AddressSummaryActivity> summary = follow(hub, AddressSummaryActivity.class);

		// A typed prefix filters the search list, and choose takes its first row; here "Karl" puts
		// Karlsruhe first.
		assertEquals("Karlsruhe", choose(summary, R.id.townSection, "Karl"));
		assertEquals("Kaiserstrasse", choose(summary, R.id.streetSection, "Kaiser"));
		assertEquals("5", choose(summary, R.id.houseNrSection, "5"));
		// After the three results come back, the summary's own fields repeat the chosen rows.
		assertEquals("Karlsruhe", text(summary.get(), R.id.townInputTextView));
		assertEquals("Kaiserstrasse", text(summary.get(), R.id.streetInputTextView));
		assertEquals("5", text(summary.get(), R.id.houseNrInputTextView));

		// The Station extra's name joins town, street and house number with '#', behind
		// "address:".
		click(summary.get(), R.id.ButtonBarNavigation, "Map");
		Intent map = shadowOf(summary.get()).getNextStartedActivity();
		assertEquals(LocationOnMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("address:Karlsruhe#Kaiserstrasse#5", ((Station) map.getParcelableExtra("Station")).getName());

		// Brings the summary back to the front, as if the map screen had been closed, before its
		// Start button is used.
		summary.pause().resume();
		click(summary.get(), R.id.ButtonBarNavigation, "Start");
		// The target's position must match Kaiserstrasse 5 within 1 on each axis.
		assertNavigatesTo(summary.get(), "address:Karlsruhe#Kaiserstrasse#5", KAISERSTRASSE_5);
	}

	@Test
	public void homeIsDefinedThenItsRowNavigatesThere() {
		ActivityController<AddressManagementActivity> hub = openDestinations();
		// The same TextView is read again after the resume, because pause and resume keep the
		// activity and its views.
		TextView home = (TextView) hub.get().findViewById(R.id.addressManagementHome1);
		assertEquals("Define home address", home.getText().toString());
		tap(hub.get().findViewById(R.id.addressManagementHome));
		ActivityController<AddressSummaryActivity> summary = follow(hub.get(), AddressSummaryActivity.class);
		choose(summary, R.id.townSection, "Ett");
		choose(summary, R.id.streetSection, "Leo");
		choose(summary, R.id.houseNrSection, "3");
		click(summary.get(), R.id.ButtonBarHome, "Save");
		// Save in the home bar stores the address and finishes the summary; nothing has been
		// navigated to yet.
		assertTrue(summary.get().isFinishing());

		// The resume makes the hub read its rows again, so the label changes from the prompt to
		// "Home".
		hub.pause().resume();
		assertEquals("Home", home.getText().toString());
		// Once home is set, its row starts navigation directly, with no summary in between.
		tap(hub.get().findViewById(R.id.addressManagementHome));
		assertNavigatesTo(hub.get(), "address:Ettlingen#Leopoldstrasse#3", Position.fromGeoDez(8.40420, 48.94179));
	}

	@Test
	public void favouriteIsNamedNavigatedToSetAsHomeAndDeleted() {
		ActivityController<AddressManagementActivity> hub = openDestinations();
		assertEquals("Define favourite", text(hub.get(), R.id.addressManagementFavorite1));
		tap(hub.get().findViewById(R.id.addressManagementFavorites));
		ActivityController<AddressSummaryActivity> summary = follow(hub.get(), AddressSummaryActivity.class);
		choose(summary, R.id.townSection, "Ett");
		choose(summary, R.id.streetSection, "Leo");
		choose(summary, R.id.houseNrSection, "3");
		click(summary.get(), R.id.ButtonBarFavorite, "Save");
		// The dialog that Save opened asks for the favourite's name.
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.favorite_name)).setText("Pizza");
		yes(name);
		// Naming the favourite and confirming finishes the summary, just as Save does for home.
		assertTrue(summary.get().isFinishing());

		// saved, not navigated to: no last destination
		hub.pause().resume();
		tap(hub.get().findViewById(R.id.addressManagementLastDestinations));
		FavoritesActivity latest = follow(hub.get(), FavoritesActivity.class).get();
		// towns gives "[]" for an empty list.
		assertEquals("[]", towns((ListView) latest.findViewById(R.id.listViewLatestDestinations)));

		hub.pause().resume();
		assertEquals("Favourites", text(hub.get(), R.id.addressManagementFavorite1));
		tap(hub.get().findViewById(R.id.addressManagementFavorites));
		ActivityController<FavoritesActivity> favorites = follow(hub.get(), FavoritesActivity.class);
		ListView list = (ListView) favorites.get().findViewById(R.id.listViewLatestDestinations);
		// The favourite row shows "Pizza" where an address row would show its town.
		assertEquals("[Pizza]", towns(list));
		// A tap on row 0 starts the navigation; tapItem is given no row view.
		tapItem(list, null, 0);
		// The intent is kept because overview delivers it to the main map.
		Intent start = assertNavigatesTo(favorites.get(), "address:Ettlingen#Leopoldstrasse#3", Position.fromGeoDez(8.40420, 48.94179));

		// the route overview shows the destination, and its OK starts the guidance: now the
		// favourite is a last destination too
		RouteOverviewActivity overview = overview(start);
		// The overview writes street and house number, then a newline and a space, then the town.
		assertEquals("Leopoldstrasse 3\n Ettlingen", text(overview, R.id.RouteOverviewDestinationAddress));
		tapLabelled(overview, R.string.general_ok);
		// Tracking mode is off after OK, so the guidance is running.
		assertFalse(Kernel.getInstance().getNavigationService().isTrackingMode());

		// the last destinations: set as home, then all deleted (the favourite and home stay)
		favorites.pause().resume();
		ActionBar bar = favorites.get().getSupportActionBar();
		// Tab 0 holds the last destinations; tab 1, used further down, holds the favourites.
		bar.selectTab(bar.getTabAt(0));
		list = (ListView) favorites.get().findViewById(R.id.listViewLatestDestinations);
		assertEquals("[Pizza]", towns(list));
		// The home set from the context menu is stored in the user data, under the favourite's
		// address name.
		contextItem(favorites.get(), list, 0, R.id.contextmenu_search_setHome);
		assertEquals("address:Ettlingen#Leopoldstrasse#3", Kernel.getInstance().getUserDataAccess().getHomeDestination().getName());
		contextItem(favorites.get(), list, 0, R.id.contextmenu_search_deleteAll);
		yes((AlertDialog) ShadowDialog.getLatestDialog());
		// The same ListView is checked again, so its adapter empties in place once the dialog is
		// confirmed.
		assertEquals("[]", towns(list));

		bar.selectTab(bar.getTabAt(1));
		// The list is looked up again after the tab change and now shows the favourites.
		list = (ListView) favorites.get().findViewById(R.id.listViewLatestDestinations);
		assertEquals("[Pizza]", towns(list));
		contextItem(favorites.get(), list, 0, R.id.contextmenu_search_addFavorites);
		yes((AlertDialog) ShadowDialog.getLatestDialog());
		// The item contextmenu_search_addFavorites, once confirmed, leaves the favourites tab
		// empty.
		assertEquals("[]", towns(list));
	}

	@Test
	public void poiAroundTheTownWithinTheChosenDistanceBecomesTheDestination() {
		AddressManagementActivity hub = openDestinations().get();
		tap(hub.findViewById(R.id.addressManagementTargetInput));
		ActivityController<AddressSummaryActivity> summary = follow(hub, AddressSummaryActivity.class);
		// Only the town is chosen, so the POI search runs around Karlsruhe.
		choose(summary, R.id.townSection, "Karl");

		tap(summary.get().findViewById(R.id.poiSection));
		Intent categoryRequest = shadowOf(summary.get()).getNextStartedActivity();
		// The category screen is built from a parcelled copy of the request, not from the request
		// itself; see delivered.
		POICategorySearchActivity categories = Robolectric.buildActivity(POICategorySearchActivity.class, delivered(categoryRequest)).setup().get();
		ListView layers = (ListView) categories.findViewById(R.id.poiCategories);
		// The first layer row is made through the adapter and is the petrol layer.
		View petrol = layers.getAdapter().getView(0, null, layers);
		assertEquals("Petrol station", ((TextView) petrol.findViewById(R.id.poiLayerText)).getText().toString());
		// A tap on the layer starts the results screen, again from a parcelled copy.
		tapItem(layers, petrol, 0);

		Intent resultRequest = shadowOf(categories).getNextStartedActivity();
		POIResultsSearchActivity results = Robolectric.buildActivity(POIResultsSearchActivity.class, delivered(resultRequest)).setup().get();
		ListView list = (ListView) results.findViewById(R.id.poiResults);
		// 1 km around the town centre: one petrol station; 5 km: three, the nearest first
		assertEquals("[Fuel Kaiserstrasse 671m]", rows(list));
		((Spinner) results.findViewById(R.id.poiCategoriesRadius)).setSelection(1);
		// Idling lets the spinner's selection reach its listener and run the search again with the
		// larger radius.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Fuel Kaiserstrasse 671m, Fuel Durlach 2523m, Fuel Ettlingen North 4106m]", rows(list));
		// Row 1 is Fuel Durlach at 2523 m, the second nearest.
		tapItem(list, null, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(results.isFinishing());

		// Results go back innermost first: the result code from the results screen reaches the
		// categories screen, which finishes. That screen's result code then reaches the summary,
		// with null data both times.
		shadowOf(categories).receiveResult(resultRequest, shadowOf(results).getResultCode(), null);
		assertTrue(categories.isFinishing());
		summary.pause();
		shadowOf(summary.get()).receiveResult(categoryRequest, shadowOf(categories).getResultCode(), null);
		summary.resume();
		// The POI field shows the station's name without its distance.
		assertEquals("Fuel Durlach", text(summary.get(), R.id.poiInputTextView));
		click(summary.get(), R.id.ButtonBarNavigation, "Start");
		// A POI target is named by name parts joined with '|', then '#' and the postcode with the
		// town.
		assertNavigatesTo(summary.get(), "address:Fuel|Durlach#76133 Karlsruhe", Position.fromGeoDez(8.4380, 49.0040));
	}

	@Test
	public void pinMovedOnTheMapShowsItsAddressAndBecomesTheOffice() {
		ActivityController<AddressManagementActivity> hub = openDestinations();
		// While no office is set, the office row opens the summary in its office mode.
		tap(hub.get().findViewById(R.id.addressManagementOffice));
		ActivityController<AddressSummaryActivity> summary = follow(hub.get(), AddressSummaryActivity.class);
		choose(summary, R.id.townSection, "Karl");
		click(summary.get(), R.id.ButtonBarOffice, "Map");
		Intent request = shadowOf(summary.get()).getNextStartedActivity();
		LocationOnMapActivity location = Robolectric.buildActivity(LocationOnMapActivity.class, request).setup().get();
		MapView map = location.getMapView();
		// The location screen has its own map view, and it needs its own surface and frame before
		// a position can be turned into pixels.
		drawFirstFrame(map);

		// Kaiserstrasse 5 in Mercator, turned into the pixel of the drawn map.
		Position pixel = map.transformCoordinates(CoordinateSystem.MERCATOR, KAISERSTRASSE_5, CoordinateSystem.PIXEL);
		tapAt(map, pixel.getX(), pixel.getY());
		// The pin's info shows the street and the postcode with the town, without a house number.
		assertEquals("Kaiserstrasse\n76133 Karlsruhe", text(location, R.id.stationInfoText));
		tap(location.findViewById(R.id.buttonShowInMapOffice));
		assertTrue(location.isFinishing());
		// the summary gets the map's result, finishes, and still comes back to the front once
		summary.pause();
		// The result intent is passed along here, unlike in the POI test, because it carries the
		// chosen place.
		shadowOf(summary.get()).receiveResult(request, shadowOf(location).getResultCode(), shadowOf(location).getResultIntent());
		summary.resume();
		assertTrue(summary.get().isFinishing());

		hub.pause().resume();
		assertEquals("Office", text(hub.get(), R.id.addressManagementOffice1));
		tap(hub.get().findViewById(R.id.addressManagementOffice));
		// The office gets its name from the address shown for the pin, so its name has no house
		// number.
		assertNavigatesTo(hub.get(), "address:D 76133 Karlsruhe#Kaiserstrasse", KAISERSTRASSE_5);
	}

	@Test
	public void coordinatesAreCheckedThenNavigatedToShownOnTheMapOrAddedToTheTour() {
		AddressManagementActivity hub = openDestinations().get();
		tap(hub.findViewById(R.id.addressManagementCoordInput));
		ActivityController<CoordinateInputActivity> screen = follow(hub, CoordinateInputActivity.class);
		CoordinateInputActivity input = screen.get();
		EditText latitude = (EditText) input.findViewById(R.id.editTextCoordInputLatitude);
		EditText longitude = (EditText) input.findViewById(R.id.editTextCoordInputLongitude);

		latitude.setText("");
		// An empty latitude gets the format error dialog; dialogMessage dismisses it, so the next
		// check sees a new dialog.
		click(input, R.id.ButtonBarNavigation, "Start");
		assertEquals(input.getString(R.string.dlg_coord_input_invalid_format), dialogMessage());
		latitude.setText("52.5200");
		longitude.setText("13.4050");
		click(input, R.id.ButtonBarNavigation, "Start");
		// Numbers in the right format but outside the loaded map get a different message.
		assertEquals(input.getString(R.string.dlg_coord_input_no_map), dialogMessage());

		latitude.setText("49.00935");
		longitude.setText("8.3995");
		// These coordinates are Kaiserstrasse 5; Map opens the location screen with them.
		click(input, R.id.ButtonBarNavigation, "Map");
		Intent map = shadowOf(input).getNextStartedActivity();
		assertEquals(LocationOnMapActivity.class.getName(), map.getComponent().getClassName());
		screen.pause().resume();
		click(input, R.id.ButtonBarNavigation, "Start");
		// A coordinate target is named by the latitude and longitude just as they were typed,
		// joined by a comma.
		assertNavigatesTo(input, "49.00935,8.3995", KAISERSTRASSE_5);

		// the current tour (drawer) and its "Add": the hub and the coordinates give it a station
		main.pause().resume();
		ViewGroup drawer = (ViewGroup) main.get().findViewById(R.id.drawer);
		// The drawer's last child is the current tour entry.
		tap(drawer.getChildAt(drawer.getChildCount() - 1));
		StationsActivity stations = follow(main.get(), StationsActivity.class).get();
		TourJobsTest.addByCoordinates(stations, "48.94179", "8.4042");
		SeginTour tour = Kernel.getInstance().getNavigationService().getTour();
		// The new station comes last in the tour and keeps the typed text as its name.
		assertEquals("48.94179,8.4042", tour.at(tour.count() - 1).getName());
	}

	@Test
	public void contactsPostalAddressIsGeocodedAndNavigatedTo() {
		// The provider is registered under the contacts authority, so the queries of the contacts
		// screen reach Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ActivityController<AddressManagementActivity> hub = openDestinations();

		// A street with a house number: the house
		TargetOfContactsActivity contacts = pickContact(hub.get(), "1");
		// The postcode goes into the town field, and "Leopoldstrasse 2" is split into street and
		// house number.
		assertEquals("76275 Ettlingen", text(contacts, R.id.townInputTextView));
		assertEquals("Leopoldstrasse", text(contacts, R.id.streetInputTextView));
		assertEquals("2", text(contacts, R.id.houseNrInputTextView));
		tap(contacts.findViewById(R.id.buttonStartNavigation));
		assertNavigatesTo(contacts, "address:Ettlingen#Leopoldstrasse#2", Position.fromGeoDez(8.40380, 48.94186));

		// A street without one: the middle of the street
		hub.pause().resume();
		contacts = pickContact(hub.get(), "2");
		assertEquals("Karlsruhe", text(contacts, R.id.townInputTextView));
		assertEquals("Adenauerring", text(contacts, R.id.streetInputTextView));
		// With no postcode the town field holds only the town, and with no number the house number
		// stays empty.
		assertEquals("", text(contacts, R.id.houseNrInputTextView));
		tap(contacts.findViewById(R.id.buttonStartNavigation));
		assertNavigatesTo(contacts, "address:Karlsruhe#Adenauerring", Position.fromGeoDez(8.415246, 49.015926));

		// A house number with a letter: the letter stays with the number, not with the street
		hub.pause().resume();
		contacts = pickContact(hub.get(), "3");
		assertEquals("Kaiserstrasse", text(contacts, R.id.streetInputTextView));
		assertEquals("5a", text(contacts, R.id.houseNrInputTextView));
	}

	/** The hub's contacts row, then the contact chosen in the contacts app. */
	private static TargetOfContactsActivity pickContact(AddressManagementActivity hub, String id) {
		// The contacts screen starts an ACTION_PICK request as soon as it is set up.
		tap(hub.findViewById(R.id.addressManagementContacts));
		TargetOfContactsActivity contacts = follow(hub, TargetOfContactsActivity.class).get();
		Intent pick = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked contact comes back as a contacts URI that ends in its id.
		shadowOf(contacts).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
		// Idling lets the screen's work run, so its fields are filled before the caller reads
		// them.
		shadowOf(Looper.getMainLooper()).idle();
		return contacts;
	}

	/**
	 * Three contacts: 1 at Leopoldstrasse 2 in 76275 Ettlingen, 2 at Adenauerring in Karlsruhe (no
	 * house number, no postal code), 3 at Kaiserstrasse 5a in 76133 Karlsruhe.
	 */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI.toString())) {
				MatrixCursor postal = new MatrixCursor(new String[] {
						ContactsContract.CommonDataKinds.StructuredPostal.STREET,
						ContactsContract.CommonDataKinds.StructuredPostal.CITY,
						ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE });
				// Ids 1 and 3 have their own rows; any other id gets the Adenauerring row with a
				// null postcode.
				if ("1".equals(args[0]))
					postal.addRow(new Object[] { "Leopoldstrasse 2", "Ettlingen", "76275" });
				else if ("3".equals(args[0]))
					postal.addRow(new Object[] { "Kaiserstrasse 5a", "Karlsruhe", "76133" });
				else
					postal.addRow(new Object[] { "Adenauerring", "Karlsruhe", null });
				return postal;
			}
			MatrixCursor contact = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
			// The id is parsed from the URI's last path segment, so the picked URI must end in a
			// number.
			contact.addRow(new Object[] { Integer.valueOf(uri.getLastPathSegment()) });
			return contact;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes change nothing: insert returns null, and delete and update report zero rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Menu, then Navigation: the destination hub. */
	private ActivityController<AddressManagementActivity> openDestinations() {
		PreferencesActivity menu = openMenu();
		// The Navigation entry of the menu starts the destination hub.
		tap(menu.findViewById(R.id.menueNavigation));
		return follow(menu, AddressManagementActivity.class);
	}

	/** The main map's menu button (the map back in front first). */
	private PreferencesActivity openMenu() {
		// The main map has to be in front again before its menu button can start the menu.
		main.pause().resume();
		tap(main.get().findViewById(R.id.button_bar_menue));
		return follow(main.get(), PreferencesActivity.class).get();
	}

	/** The screen the activity started last, shown. */
	/**
	 * The intent as the started screen gets it: through a parcel, as the system hands it on (the
	 * search position in it is then the screen's own, not a view into the sender's station).
	 */
	private static Intent delivered(Intent sent) {
		// A Parcel taken from the pool; it is written, rewound with setDataPosition(0) so the read
		// starts at the beginning, read back, and recycled.
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return received;
	}

	/**
	 * Asserts that the intent started last by the given screen names the expected class, then
	 * builds that screen and runs it through setup. The controller is returned so that callers can
	 * pause and resume the screen later.
	 */
	private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/**
	 * Opens a summary field's search list, types the text and picks the first row; returns the
	 * row's text. The summary then gets the list's result and comes back to the front.
	 */
	private static String choose(ActivityController<? extends Activity> summary, int section, String text) {
		// Tapping the section starts AddressSearchActivity, which is built from that request.
		tap(summary.get().findViewById(section));
		Intent request = shadowOf(summary.get()).getNextStartedActivity();
		AddressSearchActivity search = Robolectric.buildActivity(AddressSearchActivity.class, request).setup().get();
		((EditText) search.findViewById(R.id.adr_searchText)).setText(text);
		// Idling lets the typed text filter the list before the first row is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = search.getListView();
		// The row is made through the adapter, because the list itself is never laid out.
		View row = list.getAdapter().getView(0, null, list);
		tapItem(list, row, 0);
		assertTrue(search.isFinishing());
		// The pause, the result and the resume come in the order the system uses when the search
		// screen returns.
		summary.pause();
		shadowOf(summary.get()).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		summary.resume();
		return ((TextView) row.findViewById(R.id.searchResultItem)).getText().toString();
	}

	/**
	 * The navigation start: the target the screen set, and the main map it asked for to start it;
	 * returns the main map's intent.
	 */
	private static Intent assertNavigatesTo(Activity from, String name, Position position) {
		Intent start = shadowOf(from).getNextStartedActivity();
		// The screen that starts navigation hands over to MainActivity with the start action in
		// the Kernel's extra.
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		assertEquals(MainActivity.ACTION_START_NAVIGATION, start.getStringExtra(Kernel.ACTION_EXTRA_ID));
		Station target = Kernel.getInstance().getNavigationService().getCurrentTargetStation();
		assertEquals(name, target.getName());
		// Both axes are compared within 1; the expected position is built with the same
		// Position.fromGeoDez as the target.
		assertEquals(position.getX(), target.getPosition().getX(), 1);
		assertEquals(position.getY(), target.getPosition().getY(), 1);
		return start;
	}

	/**
	 * The main map gets the navigation's start (the car at Kaiserstrasse 5) and, drawn again,
	 * calculates the route and shows the route overview.
	 */
	private RouteOverviewActivity overview(Intent start) {
		// The car is fixed at Kaiserstrasse before the frame that calculates the route.
		OnTheMap.fix(OnTheMap.KAISERSTRASSE);
		// The start intent is delivered between pause and resume, as onNewIntent is.
		main.pause().newIntent(start).resume();
		drawFirstFrame(main.get().getMapView());
		return follow(main.get(), RouteOverviewActivity.class).get();
	}

	/** The GL thread's part (no GL thread runs here): a surface for the map, then one frame. */
	private static void drawFirstFrame(MapView map) {
		// The renderer is read from the view's private "renderer" field.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(map, "renderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, map.getWidth(), map.getHeight());
		// Idling between the surface size and the frame lets work posted on the surface change run
		// before drawing; the second idle runs work posted by the frame.
		shadowOf(Looper.getMainLooper()).idle();
		renderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tapAt(View view, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make one tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The 400 ms idle lets tap handling that waits a while run before the caller checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** A long press on a row, then the item of its context menu. */
	private static void contextItem(Activity activity, ListView list, int position, int item) {
		View row = list.getAdapter().getView(position, null, list);
		// The long-click listener is called directly, with the position used as the id.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The list fills the menu builder through its context menu listener. findItem finds only
		// the items added there, and the activity then handles the chosen one.
		list.createContextMenu(menu);
		activity.onContextItemSelected(menu.findItem(item));
	}

	private static void yes(AlertDialog dialog) {
		// The looper is idled after the tap, so the dialog's click handler has run before the
		// caller checks.
		tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The town column of each row of a destination list (a favourite shows its name there). */
	private static String towns(ListView list) {
		StringBuilder s = new StringBuilder();
		// Rows are made through the adapter, because the list is never laid out.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			s.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.list_address_city)).getText());
		}
		return "[" + s + "]";
	}

	private static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each row is its name, a space, then its distance, for example "Fuel Kaiserstrasse
			// 671m".
			s.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.poiResultText)).getText())
					.append(' ').append(((TextView) row.findViewById(R.id.poiResultDistance)).getText());
		}
		return "[" + s + "]";
	}

	private static void click(Activity activity, int bar, String label) {
		ViewGroup buttons = (ViewGroup) activity.findViewById(bar);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			// Buttons are found by their label, and the first match is tapped; with no match the
			// test fails and names the label.
			if (((Button) buttons.getChildAt(i)).getText().toString().equals(label)) {
				tap(buttons.getChildAt(i));
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// The dialog is dismissed, so the next check of the latest dialog cannot find this one.
		dialog.dismiss();
		return message;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}

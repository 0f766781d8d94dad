/*
 * Walks the route settings' profile list to create, edit, delete and switch vehicle profiles. It
 * then checks the outcome on the list, on the stored preference or on a route the navigation
 * service calculates. openProfiles starts a fresh main map and walks to the list. open finds a
 * profile's row by its file name in the list adapter and builds the edit screen that tap started.
 * routeDuration calculates one fixed route, so driving times before and after a change can be
 * compared.
 */
package com.garteren.navigation.app.activity.preferences;

import static com.garteren.navigation.AppTestSupport.tapItem;
import static com.garteren.navigation.AppTestSupport.tap;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.choose;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.click;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.confirm;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.dialog;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.next;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.openMap;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.openMenu;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.NavigationService;
import com.garteren.navigation.segin.ProfileManager;
import com.garteren.navigation.segin.Station;
import com.garteren.navigation.segin.preferences.EditTextPreference;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 17: the route settings and the vehicle profiles (new, edit, delete, the active one).
 */
@RunWith(RobolectricTestRunner.class)
public class RouteSettingsTest {

	@Test
	public void newProfileIsListedAndOpenedForEditing() {
		ProfilesOverviewActivity profiles = openProfiles();
		// The dialog the "new" button shows (Robolectric's showDialog prepares a dialog before its
		// content exists, so the test shows it itself)
		AlertDialog name = profiles.createNewProfileDialog();
		// Once shown, this is the latest dialog, so the name field is looked up in it and confirm
		// taps its positive button.
		name.show();
		((EditText) name.findViewById(ProfilesOverviewActivity.NEW_PROFILE_NAME_EDIT_TEXT_ID)).setText("Tipper");
		confirm();

		// Creating the profile must start its edit screen from the overview; next builds that
		// screen from the started intent, or returns null if none was started.
		ProfileEditActivity edit = next(profiles);
		assertEquals("Tipper", edit.findPreference("routing_profile_name").getTitle());
		// The list holds profile file names, so the new profile appears with the .dat suffix.
		assertTrue(shown(profiles).contains("Tipper.dat"));
	}

	@Test
	public void truckWidthEditedIsKeptAcrossARestart() {
		ProfileEditActivity edit = openTruck(openProfiles());
		click(edit, "routing_profile_width");
		((EditText) dialog().findViewById(android.R.id.edit)).setText("2.5");
		confirm();
		edit.onBackPressed();

		// A restart: the installation is prepared anew and reads its files
		edit = openTruck(openProfiles());
		assertEquals("2.5", ((EditTextPreference) edit.findPreference("routing_profile_width")).getText());
	}

	@Test
	public void profileDeletedOnItsEditScreenLeavesTheList() {
		ProfilesOverviewActivity profiles = openProfiles();
		ProfileEditActivity edit = openTruck(profiles);
		// The first child of the button bar is taken as the delete button; confirm answers the
		// dialog it shows.
		tap(((ViewGroup) edit.findViewById(R.id.main_button_bar)).getChildAt(0)); // "delete"
		confirm();

		assertTrue(edit.isFinishing());
		// Called by hand so the overview reads its list again after the deletion.
		profiles.onResume();
		assertFalse(shown(profiles).contains("Truck.dat"));
	}

	@Test
	public void activeProfileMadeATruckIsTheTruckProfileTheGuidanceUses() {
		ProfilesOverviewActivity profiles = openProfiles();
		ProfileManager manager = Kernel.getInstance().getProfileManager();
		// Duration with the active profile before the change, the reference the truck's duration
		// must exceed.
		long asCar = routeDuration();
		ProfileEditActivity edit = open(profiles, manager.getCurrentProfile());
		// The lorry options are absent while the vehicle type is not a truck.
		assertNull(edit.findPreference("routing_profile_category_lorry_options"));

		click(edit, "routing_profile_vehicle_type");
		// Item 2 is the third entry of the vehicle-type list; choose asserts the item is enabled
		// before clicking it.
		choose(2); // "Truck"
		assertNotNull(edit.findPreference("routing_profile_category_lorry_options"));
		edit.onBackPressed();

		assertTrue(manager.isTruckProfile()); // the speed limits and the route overview ask it
		// Only the active profile was edited, so a longer route here shows that the route
		// calculation follows the changed profile.
		assertTrue(routeDuration() > asCar); // a truck is slower on country roads
	}

	@Test
	public void profileOnlyLookedAtLeavesTheRouteToTheActiveProfile() {
		ProfilesOverviewActivity profiles = openProfiles();
		long asCar = routeDuration();
		// Opens another profile's edit screen and leaves it unchanged, which must not switch the
		// profile the route uses.
		open(profiles, "Pedestrian.dat").onBackPressed();

		assertEquals(asCar, routeDuration());
	}

	/** @return the driving time of the route from Karlsruhe's centre to Ettlingen */
	private static long routeDuration() {
		// Clears the earlier targets first, so every call calculates the same single-target route.
		// Idling the main looper lets work posted during the calculation run before the duration
		// to target 0 is read.
		NavigationService navigation = Kernel.getInstance().getNavigationService();
		navigation.clearTargetStations();
		Station start = new Station();
		start.setPosition(Position.fromGeoDez(8.4037, 49.0069));
		navigation.setStartStation(start);
		Station target = new Station();
		target.setPosition(Position.fromGeoDez(8.4070, 48.9413));
		navigation.addTargetStation(target);
		navigation.calculateRoute();
		ShadowLooper.idleMainLooper();
		return navigation.getTotalDurationToTarget(0);
	}

	private static ProfilesOverviewActivity openProfiles() {
		RoutePreferencesActivity route = tap(openMenu(openMap()), R.id.menueRoute);
		return tap(route, "routing_profiles");
	}

	private static ProfileEditActivity openTruck(ProfilesOverviewActivity profiles) {
		return open(profiles, "Truck.dat");
	}

	private static ProfileEditActivity open(ProfilesOverviewActivity profiles, String profile) {
		ListView list = (ListView) profiles.findViewById(R.id.listViewProfiles);
		// The row index is the position of the file name in the adapter, so the tap hits the row
		// that shows that profile.
		tapItem(list, shown(profiles).indexOf(profile));
		return next(profiles);
	}

	/** The profiles the list shows. */
	private static List<String> shown(ProfilesOverviewActivity profiles) {
		// Each adapter item is cast to String, so the rows must hold the profile names as plain
		// strings.
		ListAdapter rows = ((ListView) profiles.findViewById(R.id.listViewProfiles)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			names.add((String) rows.getItem(i));
		}
		return names;
	}
}

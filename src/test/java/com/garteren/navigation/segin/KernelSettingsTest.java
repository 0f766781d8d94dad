/*
 * Checks engine state the app relies on, all reached through the Kernel singleton: profiles that
 * outlast a new preparation of the kernel, the record that lets a guidance cut short by a restart
 * be resumed, the back stack of screen states, and unit formatting. Since the kernel and the unit
 * setting are shared, each step sees what the previous one left.
 */
package com.garteren.navigation.segin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.util.MetricFormatter;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.exception.ProfileAlreadyExistsException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the engine keeps for the app: profiles, the guidance to resume, screen states, units.
 */
@RunWith(RobolectricTestRunner.class)
public class KernelSettingsTest {

	/** Prepares the kernel on the app's installation folder, as the intro does at each start. */
	private static Kernel start() {
		Application app = Application.getInstance();
		Kernel kernel = Kernel.getInstance();
		// A second call on the same two folders stands in for a restart, so later reads come
		// through a new preparation rather than the objects used before.
		kernel.prepare("device-A", app.getExternalFilesDir(null).getPath(), app.getFilesDir().getPath(), false, "");
		return kernel;
	}

	@Test
	public void profilesAreKeptAcrossARestart() throws Exception {
		ProfileManager profiles = start().getProfileManager();
		profiles.readProfiles();
		// Bundled profiles are listed sorted by file name, and Car.dat is active before anything
		// is changed.
		assertArrayEquals(new String[] { "Bicycle.dat", "Car.dat", "Pedestrian.dat", "Truck.dat", "Van.dat" },
				profiles.getAvailableProfiles());
		assertEquals("Car.dat", profiles.getCurrentProfile());

		// New profile from the truck, edited as ProfileEditActivity does (through the settings)
		profiles.activateProfile("Truck.dat");
		// The copy is taken from the active Truck.dat, so the vehicle type read from the
		// preferences below is the one it inherited.
		profiles.duplicate("Lorry");
		profiles.openProfileForEditing("Lorry.dat");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
		assertEquals("2", prefs.getString("routing_profile_vehicle_type", ""));
		prefs.edit().putString("routing_profile_toll_type", "1").commit();
		// Saving writes the edited preferences back into Lorry.dat; the toll type 1 set here is
		// read back after the restart.
		profiles.saveCurrentEditedProfile();
		// Activated by a lower-case name, yet reported as Lorry.dat after the restart, so names
		// are matched without regard to case.
		profiles.activateProfile("lorry.dat");
		profiles.deleteProfile("Van.dat");

		profiles = start().getProfileManager();
		profiles.readProfiles();
		assertArrayEquals(new String[] { "Bicycle.dat", "Car.dat", "Lorry.dat", "Pedestrian.dat", "Truck.dat" },
				profiles.getAvailableProfiles());
		assertEquals("Lorry.dat", profiles.getCurrentProfile());
		assertTrue(profiles.isTruckProfile());
		assertEquals(1, profiles.getTollTypeFromCurrentProfile());
		try {
			// A name already taken throws ProfileAlreadyExistsException carrying
			// ERR_PROFILE_ALREADY_EXISTS.
			profiles.duplicate("Lorry");
			fail("a second profile of the same name");
		} catch (ProfileAlreadyExistsException e) {
			assertEquals(ErrorCode.ERR_PROFILE_ALREADY_EXISTS.getId(), e.getError().getId());
		}
	}

	@Test
	public void aGuidanceCutOffByARestartCanBeResumed() {
		AppTestSupport.startBehindGate();
		Kernel kernel = Kernel.getInstance();
		NavigationService navigation = kernel.getNavigationService();
		navigation.setStartStation(new Station("Kaiserstrasse", Position.fromGeoDez(8.3990, 49.0094)));
		navigation.addTargetStation(new Station("Ettlingen", Position.fromGeoDez(8.4070, 48.9413)));
		navigation.calculateRoute();
		kernel.update();
		// In the run that started the guidance nothing is resumable yet; only the next start
		// offers it.
		assertFalse(kernel.getCrashBootService().isNavigationResumeable());

		AppTestSupport.startBehindGate(); // the process ended during the guidance
		assertTrue(kernel.getCrashBootService().isNavigationResumeable());
		kernel.getCrashBootService().resumeNavigation();
		assertEquals("Ettlingen", navigation.getCurrentTargetStation().getName());
		kernel.getCrashBootService().reset();
		assertFalse(kernel.getCrashBootService().isNavigationResumeable());
	}

	@Test
	public void screenStatesFormABackStack() {
		StateController states = Kernel.getInstance().getStateController();
		states.reset();
		assertEquals(StateID.StateMapView, states.getCurrentState());
		// Each successful switch returns true and pushes the new state; goBack then pops one
		// level.
		assertTrue(states.switchState(StateID.StatePreferences));
		assertTrue(states.switchState(StateID.StateSystemPreferences));
		assertEquals(StateID.StateSystemPreferences, states.getCurrentState());
		states.goBack();
		assertEquals(StateID.StatePreferences, states.getCurrentState());
		states.reset();
		assertEquals(StateID.StateMapView, states.getCurrentState());
	}

	@Test
	public void unitsFollowTheUnitSystem() throws Exception {
		NavigationSDK.setMetric(0); // "Km"
		// With the comma as separator, 6400 m becomes 6,4 km, while 23400 m is shown as 23 km
		// without a decimal.
		assertEquals("450 m", NavigationSDK.getLocalizedDistanceString(450, false, false, "", ','));
		assertEquals("6,4 km", NavigationSDK.getLocalizedDistanceString(6400, false, false, "", ','));
		assertEquals("23 km", NavigationSDK.getLocalizedDistanceString(23400, false, false, "", ','));
		assertEquals(8.0, NavigationSDK.getLocalizedUnitValue(1, false, 8.0), 1e-9);

		NavigationSDK.setMetric(1); // "MiEng": miles and yards
		// 100 m / 0.9144 = 109.4, shown as 109 yd; 5000 m / 1609.344 = 3.107, shown as 3.1 mi.
		assertEquals("109 yd", NavigationSDK.getLocalizedDistanceString(100, false, false, "", '.'));
		assertEquals("3.1 mi", NavigationSDK.getLocalizedDistanceString(5000, false, false, "", '.'));

		NavigationSDK.setMetric(2); // "MiUs": miles and feet
		// 100 m / 0.3048 = 328.1 ft, shown as 330 ft; at 1 m the text passed in, Now, replaces the
		// distance.
		assertEquals("330 ft", NavigationSDK.getLocalizedDistanceString(100, true, true, "Now", '.'));
		assertEquals("Now", NavigationSDK.getLocalizedDistanceString(1, true, true, "Now", '.'));
		assertEquals("ft", NavigationSDK.getLocalizedUnitName(1, false));
		assertEquals(26.25, NavigationSDK.getLocalizedUnitValue(1, false, 8.0), 0.01);
		// 8.0 / 0.3048 = 26.25; 80.0 becomes about 176370, a factor of about 2204.6; 100 at about
		// 0.621 is 62.1, which the cast to int cuts to 62.
		assertEquals(176370, NavigationSDK.getLocalizedUnitValue(3, false, 80.0), 1);
		assertEquals(62, (int) MetricFormatter.localizedVelocity(100));
		// Set back to kilometres, since the unit system is shared with whatever runs next.
		NavigationSDK.setMetric(0);
	}
}

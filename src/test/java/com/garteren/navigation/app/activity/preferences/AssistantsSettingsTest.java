/*
 * Checks that the assistants list opens a settings screen for each installed assistant. It also
 * checks that the tolerance set in the speedcam warner changes the colour of the shown speed. Both
 * tests start the main map and walk the menus with SettingsMenu, where each tap builds the next
 * activity from the intent the previous screen started. The first test integrates its three
 * features into the kernel's download folder and copies the traffic data into the SD-card path
 * before the menu is opened.
 */
package com.garteren.navigation.app.activity.preferences;

import static com.garteren.navigation.app.activity.preferences.SettingsMenu.click;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.confirm;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.dialogView;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.install;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.openMap;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.openMenu;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.BaseActivity;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.controls.SpeedLimitControl;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.segin.Kernel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 18: the assistants' settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistantsSettingsTest {

	@Test
	public void poiWarnerTrafficAndFuelCardAssistantsOnceInstalledOpenTheirSettings() throws IOException {
		MainActivity main = openMap();
		// Installed as feature 11, so SettingsMenu.install writes this tab-separated map text as
		// map.txt into the version folder 11 × 100 + 1 = 1101 of the POI-warner type before
		// integrating it.
		install(main, Feature.Type.POIWarner, 11, "L\t1\tSafetyLayer\tpoi_safety\n"
				+ "P\t1\tSpeed camera Kriegsstrasse\t8.3980\t49.0060\t50\n");
		install(main, Feature.Type.POI, 12, "L\t1\tTankstellenIncs\tpoi_petrol_incs\n"
				+ "P\t1\tFuel Durlacher Tor\t8.4170\t49.0090\tFuel Durlacher Tor#1100000000\n");
		// A null map text leaves the traffic feature's folder without a map.txt; the traffic data
		// comes from the file copied below.
		install(main, Feature.Type.Traffic, 13, null);
		// What the traffic service delivers (read by the engine from the installation folder)
		Files.copy(new File("stubs/data/traffic.txt").toPath(),
				new File(Kernel.getInstance().getSdCardPath(), "traffic.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);

		AssistantsPreferencesActivity assistants = tap(openMenu(main), R.id.menueAssistants);
		// Each check taps one entry, compares the class of the screen that tap started and
		// re-enables the assistants list before the next entry is tapped.
		assertOpens(assistants, "assistants_poi_warner", POIWarnerActivity.class);
		assertOpens(assistants, "assistants_traffic", TrafficAssistantPreferencesActivity.class);
		assertOpens(assistants, "assistants_petrol_filtered", PetrolFilteredPreferencesActivity.class);
	}

	@Test
	public void speedToleranceSetIsAllowedBeforeTheSpeedIsShownAsTooFast() {
		MainActivity main = openMap();
		AssistantsPreferencesActivity assistants = tap(openMenu(main), R.id.menueAssistants);
		SpeedcamWarnerPreferencesActivity speedcam = tap(assistants, "assistants_speedcam_warner");
		click(speedcam, "speedcam_warner_set_speed");
		// The first SeekBar found depth-first in the latest dialog's decor view; confirm then taps
		// that dialog's positive button to keep the value.
		dialogView(SeekBar.class).setProgress(10);
		confirm();

		// What the guidance reports in a 50 zone at 55 and at 65 km/h
		SpeedLimitControl speedLimit = new SpeedLimitControl(main);
		TextView speed = (TextView) main.findViewById(R.id.POIWarner_Speed);
		// The same call is made twice with only the last argument changed, 55 and then 65; the
		// colour at 55 is kept as the reference the colour at 65 must differ from.
		speedLimit.onSpeedLimit(50, 50, false, false, 0, 0, 0, 0, 0, 0, 55);
		int withinTolerance = speed.getCurrentTextColor();
		speedLimit.onSpeedLimit(50, 50, false, false, 0, 0, 0, 0, 0, 0, 65);
		assertNotEquals(withinTolerance, speed.getCurrentTextColor());
	}

	/**
	 * Fails if the entry is missing or disabled, because SettingsMenu.click asserts both. It also
	 * fails if the tap starts a screen of another class. A tap that starts nothing makes next
	 * return null, and getClass then fails.
	 */
	private static void assertOpens(AssistantsPreferencesActivity assistants, String key, Class<? extends Activity> screen) {
		Activity opened = tap(assistants, key);
		assertEquals(screen, opened.getClass());
		BaseActivity.enableDisableActivity(assistants, true); // back on the assistants' list
	}
}

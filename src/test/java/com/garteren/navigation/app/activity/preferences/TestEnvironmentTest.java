/*
 * Checks that an environment exported from the developer settings can be loaded back. The test
 * sets Night, exports, and reads the zip through the stream of the share intent. It unpacks the
 * zip into tests/evening and then changes the setting and the active profile. Loading that folder
 * must restore Night and Car.dat, and because a target station is waiting, it must also start
 * navigation again.
 */
package com.garteren.navigation.app.activity.preferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.dialog.ChooseFolderDialog;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Test environments for developers: the system settings' developer options export
 * the environment (data folder and settings) as test_environment.zip and load one from a folder of
 * the shared storage's "tests" folder.
 */
@RunWith(RobolectricTestRunner.class)
public class TestEnvironmentTest {

	@Test
	public void exportedEnvironmentIsSharedAndLoadsBack() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit() writes synchronously, so developer_mode and Night are stored before the
		// settings screen is built and before the export reads them.
		prefs.edit().putBoolean("developer_mode", true).putString("map_day_night", "Night").commit();
		MainActivity main = SettingsMenu.openMap();
		SystemPreferencesActivity system = SettingsMenu.tap(SettingsMenu.openMenu(main), R.id.menueSystem);

		SettingsMenu.click(system, "system_export_environment");
		// The export starts a chooser, so the real ACTION_SEND intent is the one wrapped in its
		// EXTRA_INTENT extra.
		Intent send = shadowOf(system).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream Uri is opened by its path as a local file, which works only while the export
		// hands out a file-path Uri.
		ZipFile zip = new ZipFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// A developer unpacks it into the tests folder, then the settings and the profile change
		File folder = new File(Environment.getExternalStorageDirectory(), "tests/evening");
		for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
			ZipEntry entry = entries.nextElement();
			File to = new File(folder, entry.getName());
			// Entries may sit in subfolders, so parent folders are made first; Files.copy throws
			// if the target file already exists.
			to.getParentFile().mkdirs();
			Files.copy(zip.getInputStream(entry), to.toPath());
		}
		// The setting and the profile change after the export, so the load has something visible
		// to restore.
		prefs.edit().putString("map_day_night", "Day").commit();
		Kernel.getInstance().getProfileManager().activateProfile("Truck.dat");

		// Loading it brings both back; with a destination left the navigation starts again
		Kernel.getInstance().getNavigationService().addTargetStation(new Station("Leopoldstrasse 5", Position.fromGeoDez(8.4050, 48.94165)));
		SettingsMenu.click(system, "system_load_test_environment");
		// The folder chooser is expected to preselect evening, the only folder unpacked under
		// tests.
		assertEquals("evening", ((ChooseFolderDialog) SettingsMenu.dialog()).getSelectedFolder().getName());
		SettingsMenu.confirm();
		assertEquals("Night", prefs.getString("map_day_night", null));
		assertEquals("Car.dat", Kernel.getInstance().getProfileManager().getCurrentProfile());
		// Because a target station is still set, the load starts MainActivity with
		// ACTION_START_NAVIGATION in its action extra.
		Intent navigate = shadowOf(system).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), navigate.getComponent().getClassName());
		assertEquals(MainActivity.ACTION_START_NAVIGATION, navigate.getStringExtra("action"));
	}
}

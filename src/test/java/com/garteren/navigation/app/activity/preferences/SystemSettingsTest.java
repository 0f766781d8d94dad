/*
 * Checks the system settings through the same menu walk: exporting settings and getting them back
 * after a new setup, and the developer mode toggled by taps on the version. It also covers the GPS
 * info dialog, sharing the device id by mail, the information dialogs and the mobile-data limit.
 * Most tests open the system screen with openSystem and tap entries with SettingsMenu.click, which
 * asserts the entry is enabled. Results are read from the latest AlertDialog, from the intent a
 * screen started, or from kernel services.
 */
package com.garteren.navigation.app.activity.preferences;

import static com.garteren.navigation.app.activity.preferences.SettingsMenu.click;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.confirm;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.dialog;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.install;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.openMap;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.openMenu;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.segin.Kernel;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 21 to 23: the system settings, their information and support entries, the mobile-data
 * budget.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingsTest {

	@Test
	public void exportedSettingsComeBackWithANewInstallation() {
		SystemPreferencesActivity system = openSystem();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(system);
		prefs.edit().putInt("speedcam_warner_set_speed", 10).commit(); // a setting the user made
		// The value is committed before the export, so the export holds 10; the removal below then
		// leaves startBehindGate as the only way the value can return.
		click(system, "system_export");

		// A new installation into the same folder: the app's setting is gone, the folder stays
		prefs.edit().remove("speedcam_warner_set_speed").commit();
		AppTestSupport.startBehindGate();
		assertEquals(10, prefs.getInt("speedcam_warner_set_speed", 0));
	}

	@Test
	public void sevenTapsOnTheVersionToggleTheDeveloperMode() {
		SystemPreferencesActivity system = openSystem();
		// Six taps must leave the mode off and the seventh must switch it on, so the checks on
		// both sides of tap seven pin the count.
		for (int i = 0; i < 6; i++) {
			click(system, "system_version");
		}
		assertNull(system.findPreference("navigation_gps_mode"));
		assertFalse(Application.isTrunkOrDeveloperMode(system));

		click(system, "system_version");
		// The developer entry appears on the same screen, so findPreference finds it without
		// reopening.
		assertNotNull(system.findPreference("navigation_gps_mode"));
		assertTrue(Application.isTrunkOrDeveloperMode(system));
	}

	@Test
	public void gpsInfoShowsThePositionTheDeviceReceives() {
		// Fine-location permission is granted before the screen opens, so the GPS info can receive
		// the simulated fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SystemPreferencesActivity system = openSystem();
		click(system, "system_gps_info");

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(8.4037);
		fix.setLatitude(49.0069);
		// The current time gives the fix a fresh timestamp.
		fix.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) system.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(fix);
		// Idling one second lets the updates reach the dialog before its text is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the navigation loop's updates

		// The longitude 8.4037 set above must show as the X position of the GPS info dialog.
		assertEquals("8.4037", ((TextView) dialog().findViewById(R.id.gps_info_pos_X)).getText().toString());
	}

	@Test
	public void deviceIdIsSharedByMail() {
		SystemPreferencesActivity system = openSystem();
		String deviceId = system.findPreference("system_device_id").getSummary().toString();
		click(system, "system_device_id");
		// Confirming starts a chooser whose EXTRA_INTENT holds the mail intent read below.
		confirm();

		Intent chooser = shadowOf(system).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(deviceId));
		// A non-empty id means the endsWith check above tests more than an empty suffix.
		assertFalse(deviceId.isEmpty());
	}

	@Test
	public void informationEntriesShowTheirDialogs() {
		SystemPreferencesActivity system = openSystem();
		assertShows(system, "system_copyright", R.string.dlg_settings_copyright);
		assertShows(system, "system_legal", R.string.dlg_settings_legal_title);
		assertShows(system, "system_privacy", R.string.dlg_settings_privacy_title);
		assertShows(system, "system_faq", R.string.dlg_settings_faq);
		// After the four assertShows calls, the latest dialog is the FAQ one, whose text view must
		// hold popup_faq.
		assertEquals(system.getString(R.string.popup_faq),
				((TextView) dialog().findViewById(R.id.faqTextView)).getText().toString());
	}

	@Test
	public void mobileDataLimitSetIsTheLimitTheDataServiceCounts() {
		MainActivity main = openMap();
		// Traffic goes into version folder 13 × 100 + 1 = 1301 and is switched on in the
		// preferences before the menus are opened.
		install(main, Feature.Type.Traffic, 13, null);
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("traffic_enable", true).commit();
		SystemPreferencesActivity system = tap(openMenu(main), R.id.menueSystem);
		MobileDataPreferencesActivity mobileData = tap(system, "system_mobile_data");

		click(mobileData, "mobile_data_do_limit");
		// Checking the limit switch enables the limit field; click would fail on a disabled entry.
		assertTrue(mobileData.findPreference("mobile_data_limit_text").isEnabled());
		click(mobileData, "mobile_data_limit_text");
		((EditText) dialog().findViewById(android.R.id.edit)).setText("2");
		confirm();
		// The 2 typed in is counted by the data service as 2 × 1024 = 2048.
		assertEquals(2048, Kernel.getInstance().getMobileDataService().getDataVolumeLimit());
	}

	/**
	 * The title comes from the latest dialog, so each call checks the dialog that its own click
	 * opened.
	 */
	private static void assertShows(SystemPreferencesActivity system, String key, int title) {
		click(system, key);
		assertEquals(system.getString(title), shadowOf(dialog()).getTitle().toString());
	}

	/**
	 * Starts a fresh main map on each call, so each test reaches the system screen from the main
	 * menu.
	 */
	private static SystemPreferencesActivity openSystem() {
		return tap(openMenu(openMap()), R.id.menueSystem);
	}
}

/*
 * Drives the app's screens under Robolectric by tapping the views or preference rows that ask for
 * them, then building the activity that was asked for and checking its content. The first test
 * walks the settings tree from the map's menu: assistants, map design and POI layers, and
 * downloads, which end at the account screen when there is no account. The second test sets up
 * traffic data and a calculated route. It then lets one navigation-loop tick pass so the guidance
 * posts its foreground notification, and follows that notification and the traffic bar. A screen
 * that opened a sub-screen is paused and resumed before its next entry is clicked, so each tap
 * lands on a resumed screen.
 */
package com.garteren.navigation.app;

import static com.garteren.navigation.AppTestSupport.tapItem;
import static com.garteren.navigation.AppTestSupport.tap;
import static com.garteren.navigation.app.MainMapTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.app.activity.BringNavigatorToFrontActivity;
import com.garteren.navigation.app.activity.ChooseAccountActivity;
import com.garteren.navigation.app.activity.DownloadBaseActivity;
import com.garteren.navigation.app.activity.DownloadListActivity;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.activity.TrafficActivity;
import com.garteren.navigation.app.activity.TrafficDetailsActivity;
import com.garteren.navigation.app.activity.preferences.AssistantsPreferencesActivity;
import com.garteren.navigation.app.activity.preferences.MapDesignSelectActivity;
import com.garteren.navigation.app.activity.preferences.MapPoiSettingsActivity;
import com.garteren.navigation.app.activity.preferences.MapPreferencesActivity;
import com.garteren.navigation.app.activity.preferences.PreferencesActivity;
import com.garteren.navigation.app.activity.preferences.SpeedcamWarnerPreferencesActivity;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.NavigationService;
import com.garteren.navigation.segin.Station;
import com.garteren.navigation.segin.addons.arrivalboard.ArrivalBoardPreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The screens added to the app open from where the app starts them and show their content
 * (RoutePreferencesActivity and AssistantsPreferencesActivity open from the menu in MainMapTest).
 */
@RunWith(RobolectricTestRunner.class)
public class StartedScreensTest {

	@Test
	public void settingsScreensOpenFromTheirEntries() {
		// startBehindGate supplies the map's intent, and setup() runs the lifecycle up to resumed,
		// so the map's views exist for the taps below.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, AppTestSupport.startBehindGate()).setup().get();
		tap(main.findViewById(R.id.button_bar_menue));
		// start, from MainMapTest, takes the screen that asked and the class it must have asked
		// for, and returns the controller of the new screen.
		ActivityController<PreferencesActivity> settings = start(main, PreferencesActivity.class);

		tap(settings.get().findViewById(R.id.menueAssistants));
		ActivityController<AssistantsPreferencesActivity> assistants = start(settings.get(), AssistantsPreferencesActivity.class);
		clickEntry(assistants.get(), "assistants_speedcam_warner");
		start(assistants.get(), SpeedcamWarnerPreferencesActivity.class);
		// Pausing and resuming brings the assistants screen back to the front after its
		// sub-screen, as going back would, before the next row is clicked.
		assistants.pause().resume();
		clickEntry(assistants.get(), "assistants_arrivalboard");
		start(assistants.get(), ArrivalBoardPreferencesActivity.class);

		settings.pause().resume();
		tap(settings.get().findViewById(R.id.menueMap));
		ActivityController<MapPreferencesActivity> map = start(settings.get(), MapPreferencesActivity.class);
		clickEntry(map.get(), "map_design_settings");
		// The two designs of the installation (assets extract/external/renderer).
		Activity designs = start(map.get(), MapDesignSelectActivity.class).get();
		ListView designList = (ListView) designs.findViewById(R.id.map_design_list);
		// The design list's adapter holds exactly two entries.
		assertEquals(2, designList.getAdapter().getCount());
		// The night design chosen for the day: the map takes its colours.
		tap(designList.getAdapter().getView(1, null, designList).findViewById(R.id.map_design_button_day));
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// The dialog's confirmation takes effect through tasks on the main looper, and idling runs
		// them before the map's colour is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0xFF102040, main.getMapView().getBackgroundColor());
		map.pause().resume();
		clickEntry(map.get(), "map_poi_settings");
		Activity pois = start(map.get(), MapPoiSettingsActivity.class).get();
		// Any positive count passes, so the exact number of POI layers is not pinned here.
		assertTrue(((ListView) pois.findViewById(R.id.poiLayerList)).getAdapter().getCount() > 0);

		// Without an account the map downloads ask for one.
		settings.pause().resume();
		tap(settings.get().findViewById(R.id.menueDownload));
		Activity downloads = start(settings.get(), DownloadBaseActivity.class).get();
		tap(downloads.findViewById(R.id.downloadBaseMenueMaps));
		Activity mapDownloads = start(downloads, DownloadListActivity.class).get();
		// The account screen is asked for straight from the map download list, with no tap in
		// between.
		Activity accounts = start(mapDownloads, ChooseAccountActivity.class).get();
		// isShown is true only when the username field and all its ancestors are visible.
		assertTrue(accounts.findViewById(R.id.chooseAccountUsername).isShown());
	}

	@Test
	public void guidanceScreensOpenFromTheNotificationAndTheTrafficBar() throws IOException {
		// The traffic information ticked in the traffic assistant's settings
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("traffic_enable", true).commit();
		Intent mainIntent = AppTestSupport.startBehindGate();
		// A traffic message on the way from Karlsruhe to Ettlingen (stubs/data/traffic.txt), and the
		// traffic service on, as the integration of a traffic feature switches it on.
		Kernel kernel = Kernel.getInstance();
		// Files.copy without options throws if traffic.txt already exists in the SD card folder.
		Files.copy(new File("stubs/data/traffic.txt").toPath(), new File(kernel.getSdCardPath(), "traffic.txt").toPath());
		kernel.getTrafficInfoService().enable();
		// The map is built only after the traffic file and the traffic service are in place.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
		NavigationService navigation = kernel.getNavigationService();
		Station start = new Station();
		start.setPosition(Position.fromGeoDez(8.4037, 49.0069));
		navigation.setStartStation(start);
		Station target = new Station();
		target.setPosition(Position.fromGeoDez(8.4070, 48.9413));
		navigation.addTargetStation(target);
		// The route from start to target is calculated before route selection mode is left below.
		navigation.calculateRoute();
		// The route is chosen (the route overview's start): the guidance starts with its notification.
		navigation.setRouteSelectionMode(false);
		// This advances the main looper's clock by NavigationLoop.TIMER_DELAY_MAX, so one
		// navigation-loop tick runs and the guidance posts its notification.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NavigationLoop.TIMER_DELAY_MAX));

		// The navigation loop is read through its service shadow, and its last foreground
		// notification carries the content intent a tap would send.
		Notification notification = shadowOf(kernel.getNavigationLoop()).getLastForegroundNotification();
		// getSavedIntent unwraps the notification's PendingIntent, so the trampoline is built from
		// that exact intent; create() alone is enough for it to finish.
		ActivityController<BringNavigatorToFrontActivity> front = Robolectric.buildActivity(
				BringNavigatorToFrontActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).create();
		// The trampoline shows nothing: it finishes and brings the map up.
		assertTrue(front.get().isFinishing());
		// The trampoline's next started activity must be the map.
		assertEquals(MainActivity.class.getName(), shadowOf(front.get()).getNextStartedActivity().getComponent().getClassName());

		tap(main.findViewById(R.id.assistantTrafficStackedBar));
		Activity traffic = start(main, TrafficActivity.class).get();
		ListView messages = (ListView) traffic.findViewById(R.id.trafficList);
		// traffic.txt yields the one message the list shows.
		assertEquals(1, messages.getAdapter().getCount());
		tapItem(messages, 0);
		// Tapping row 0 asks for the details of that message.
		Activity details = start(traffic, TrafficDetailsActivity.class).get();
		assertEquals("Karlsruhe - Ettlingen: stationary traffic",
				((TextView) details.findViewById(R.id.trafficDetailsDescription)).getText().toString());
	}

	/** Clicks the entry of a preference screen as a tap on its row does. */
	private static void clickEntry(PreferenceActivity activity, String key) {
		ListView list = activity.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are matched by identity with the Preference for the key, because a
			// PreferenceActivity's list adapter returns the Preference objects themselves.
			if (rows.getItem(i) == activity.findPreference(key)) {
				tapItem(list, null, i);
				return;
			}
		}
		// This is reached only when no row holds the key's preference, for example a misspelt key
		// or a key on another screen.
		fail("no entry " + key);
	}
}

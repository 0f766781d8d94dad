/*
 * Drives the remote-interface service the way a client app does: each test binds RIService, sends
 * Messenger messages whose Bundle is built from key/value pairs, runs the main looper, and reads
 * the last reply with the same message code. Every reply lands in one shared list through a reply
 * handler on the main looper, so each send must be followed by idling that looper before its
 * answer can be read. Most tests first open MainActivity behind the gate with the map drawn,
 * because navigation, hints, dialogs and the map position need the activity; the licence test
 * binds without it to check the state before the kernel runs.
 */
package com.garteren.navigation.ri;

import static com.garteren.navigation.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.app.NavigationLoop;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.FeatureDBAccess;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The remote interface: another app binds RIService and sends its messages; each
 * answer comes back through the reply messenger, its result code in arg1.
 */
@RunWith(RobolectricTestRunner.class)
public class RIServiceTest {

	/**
	 * Every reply in arrival order; lastAnswer searches it from the end, so earlier answers to the
	 * same code stay but are never returned.
	 */
	private final List<Message> replies = new ArrayList<Message>();
	/**
	 * The handler runs on the main looper, so replies only arrive while the test idles that
	 * looper.
	 */
	private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Copied because the looper recycles the delivered message once handleMessage returns,
			// which would wipe its what, arg1 and data.
			replies.add(Message.obtain(msg));
		}
	});
	private RIService service;
	private Messenger ri;
	private ActivityController<MainActivity> main;

	/** Gets behind the licence gate with the map on screen and binds the service as a client app does. */
	private void bindBehindGate() {
		// Kept so tests can reach the activity's map view and pass it the intents the service
		// starts.
		main = Robolectric.buildActivity(MainActivity.class, AppTestSupport.startBehindGate()).setup();
		main.get().onFirstTimeDrawn(); // the GL thread's part: the map was drawn
		bind();
	}

	/**
	 * Creates the service without an activity, so the client side works before or after the gate.
	 */
	private void bind() {
		service = Robolectric.buildService(RIService.class).create().get();
		ri = new Messenger(service.onBind(new Intent()));
	}

	/** Sends a message with the given key / value pairs and returns the last answer to it. */
	private Message send(int what, Object... data) throws Exception {
		Bundle bundle = new Bundle();
		// Arguments alternate key, value; an odd count would fail on data[i + 1].
		for (int i = 0; i < data.length; i += 2) {
			String key = (String) data[i];
			Object value = data[i + 1];
			// Any value that is not a String, Integer or Double is cast to Boolean, so other types
			// fail with a ClassCastException.
			if (value instanceof String) bundle.putString(key, (String) value);
			else if (value instanceof Integer) bundle.putInt(key, (Integer) value);
			else if (value instanceof Double) bundle.putDouble(key, (Double) value);
			else bundle.putBoolean(key, (Boolean) value);
		}
		Message msg = Message.obtain(null, what);
		msg.replyTo = replyTo;
		msg.setData(bundle);
		ri.send(msg);
		// Lets the service handle the message and its reply reach the reply handler before the
		// answer is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return lastAnswer(what);
	}

	/**
	 * Returns null when no reply with that code came, so a caller reading arg1 then fails with a
	 * NullPointerException.
	 */
	private Message lastAnswer(int what) {
		for (int i = replies.size() - 1; i >= 0; i--) {
			if (replies.get(i).what == what) return replies.get(i);
		}
		return null;
	}

	@Test
	public void stationsTourFileAndNavigation() throws Exception {
		bindBehindGate();
		// The first station is given in geographic degrees, the second below in Mercator
		// coordinates derived from degrees, so both input forms are covered.
		send(RIService.MSG_RI_ADD_STATION, "Name", "Depot", "GeoDezPosX", 8.3995, "GeoDezPosY", 49.00935);
		Position customer = Position.fromGeoDez(8.4176, 48.9419);
		assertEquals(RIService.RI_ERROR_NONE, send(RIService.MSG_RI_ADD_STATION, "Name", "Customer",
				"MercPosX", customer.getX(), "MercPosY", customer.getY()).arg1);
		// The tour holds both stations in the order they were added, the customer last.
		Parcelable[] tour = send(service.MSG_RI_GET_CURRENT_TOUR).getData().getParcelableArray("TourStations");
		assertEquals(2, tour.length);
		assertEquals("Customer", ((Station) tour[1]).getName());

		// A tour file replaces the stations
		File bcr = new File(Kernel.getInstance().getSdCardPath(), "bcr/ettlingen.bcr");
		bcr.getParentFile().mkdirs();
		// The service reads tour files from the bcr folder under the kernel's storage path, so the
		// file is copied there first.
		Files.copy(new File("stubs/data/download/tours/ettlingen.bcr").toPath(), bcr.toPath());
		assertEquals(RIService.RI_ERROR_NONE, send(RIService.MSG_RI_LOAD_BCR, "FileName", "ettlingen.bcr").arg1);
		tour = send(service.MSG_RI_GET_CURRENT_TOUR).getData().getParcelableArray("TourStations");
		assertEquals(2, tour.length);
		assertEquals("Leopoldstrasse 5", ((Station) tour[0]).getName());

		// Navigation from the market square: the answer comes once the route is calculated
		send(RIService.MSG_RI_START_NAVIGATION, "ShowRouteOverview", false, "PosX", "8.4037", "PosY", "49.0069");
		// While the route is calculated, a geocoding request gets the busy answer and nothing else
		int before = replies.size();
		assertEquals(RIService.RI_ERROR_LONGTIME_OPERATION_IN_PROGRESS, send(RIService.MSG_RI_GEOCODE, "CC", "D",
				"TownName", "Karlsruhe", "StreetName", "Kaiserstrasse", "HNr", "5").arg1);
		// Exactly one new reply: the busy answer, with no later geocoding result behind it.
		assertEquals(before + 1, replies.size());
		// The service asked for the activity to start navigation; handing that intent to the
		// activity starts the route calculation.
		main.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		// Once the route is ready, the pending start-navigation request gets its answer.
		assertEquals(RIService.RI_ERROR_NONE, lastAnswer(RIService.MSG_RI_START_NAVIGATION).arg1);
		// Positions alternate latitude and longitude: the first pair is the start at the market
		// square, the last pair the route's end ahead.
		double[] trace = send(service.MSG_RI_GET_ROUTE_TRACE_AHEAD).getData().getDoubleArray("Positions");
		assertEquals(49.0069, trace[0], 1e-4);
		assertEquals(8.4037, trace[1], 1e-4);
		assertEquals(48.98250, trace[trace.length - 2], 1e-4);
		assertEquals(8.40510, trace[trace.length - 1], 1e-4);

		assertEquals(RIService.RI_ERROR_NONE, send(RIService.MSG_RI_SKIP_STATION).arg1);
		assertEquals(RIService.RI_ERROR_NONE, send(RIService.MSG_RI_STOP_NAVIGATION).arg1);
		// Stopping the navigation leaves the service in tracking mode rather than idle.
		assertTrue(Kernel.getInstance().getNavigationService().isTrackingMode());
		assertEquals(RIService.RI_ERROR_NONE, send(RIService.MSG_RI_DELETE_ALL_STATIONS).arg1);
		// With no stations left, the answer carries no TourStations key at all.
		assertFalse(send(service.MSG_RI_GET_CURRENT_TOUR).getData().containsKey("TourStations"));
	}

	@Test
	public void keyValuesProfilesPositionsAndDeviceData() throws Exception {
		bindBehindGate();
		send(RIService.MSG_RI_ADD_VALUE_BY_KEY, "Key", "order", "Value", "4711", "Priority", 2);
		Bundle value = send(RIService.MSG_RI_GET_VALUE_BY_KEY, "Key", "order", "Priority", 2).getData();
		assertEquals("4711", value.getString("Value"));

		assertEquals(RIService.RI_ERROR_NONE, send(RIService.MSG_RI_SET_CURRENT_PROFILE, "Profile", "truck.dat").arg1);
		// The profile is answered with a capital first letter even though it was set in lower
		// case.
		assertEquals("Truck.dat", send(RIService.MSG_RI_GET_CURRENT_PROFILE).getData().getString("Profile"));

		Message geocoded = send(RIService.MSG_RI_GEOCODE, "CC", "D", "TownName", "Karlsruhe", "StreetName", "Kaiserstrasse", "HNr", "5");
		assertEquals(RIService.RI_ERROR_NONE, geocoded.arg1);
		Position house = Position.fromGeoDez(8.39950, 49.00935);
		// The geocoded position is whole Mercator units, so a difference of up to 2 units from the
		// converted degrees is allowed.
		assertEquals(house.getX(), geocoded.getData().getInt("PosX"), 2);
		assertEquals(house.getY(), geocoded.getData().getInt("PosY"), 2);
		Bundle address = send(RIService.MSG_RI_INVGEOCODE, "GeoDezPosX", 8.40425, "GeoDezPosY", 49.0005).getData();
		assertEquals("Ettlinger Strasse", address.getString("StreetName"));
		assertEquals("76133", address.getString("Postcode"));

		// The map as the user left it
		Position center = Position.fromGeoDez(8.4150, 49.0092);
		// Set on the map directly, as a user's panning would, so the query must return this centre
		// unchanged.
		main.get().getMapView().setCenter(center);
		Bundle map = send(RIService.MSG_RI_QUERY_MAP_POSITION).getData();
		assertEquals(center.getX(), map.getInt("PositionMercX"));
		assertEquals(center.getY(), map.getInt("PositionMercY"));

		assertEquals(Utils.getDeviceId(), send(RIService.MSG_RI_GET_DEVICE_ID).getData().getString("DeviceId"));
		send(RIService.MSG_RI_SET_WLAN_USAGE_ALLOWED, "AllowWLAN", true);
		// The external app bar's settings are not answered back; they are checked below in the
		// default shared preferences.
		send(RIService.MSG_RI_SET_EXTAPP_BAR_PARAMS, "PackageName", "org.example.bar", "ClassName", "org.example.bar.BarService",
				"Height", 120, "Width", 200);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals("org.example.bar.BarService", preferences.getString("extappbar_classname", null));
		assertEquals(120, preferences.getInt("extappbar_height", 0));
		assertEquals(200, preferences.getInt("extappbar_width", 0));
	}

	@Test
	public void hintsAndModalDialog() throws Exception {
		bindBehindGate();
		// Neither the hint nor the dialog appears on sending; the map screen shows them when it
		// handles the next position.
		send(RIService.MSG_RI_SET_USERHINT_BIG_SIGN, "Text", "Gate 4", "Icon", "buttonbar_station", "Duration", 5000);
		send(RIService.MSG_RI_SHOW_MODAL, "Title", "Delivery", "Message", "Unload at ramp 3?", "PositiveText", "Yes",
				"NegativeText", "No");
		// The map screen shows both with the next position
		Kernel.getInstance().getNavigationLoop().getGpsListener().sendMockLocation(location(8.4037, 49.0069));
		// One loop cycle with the longest timer delay lets the navigation loop handle the mock
		// position.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(NavigationLoop.TIMER_DELAY_MAX));
		android.widget.TextView hint = main.get().findViewById(com.garteren.navigation.app.R.id.UserHint_Text);
		assertEquals("Gate 4", hint.getText().toString());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button is reported as 1 in the modal's answer, which comes only once the
		// dialog is closed.
		assertEquals(1, lastAnswer(RIService.MSG_RI_SHOW_MODAL).getData().getInt("Button"));
	}

	private static android.location.Location location(double lon, double lat) {
		android.location.Location l = new android.location.Location("test");
		l.setLongitude(lon);
		l.setLatitude(lat);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void licenceCheckStaysInForceBeforeTheKernelRuns() throws Exception {
		// A store build with the remote-interface feature downloaded, the kernel not started
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		FeatureDBAccess db = new FeatureDBAccess();
		Feature.FeatureAttributes feature = new Feature.FeatureAttributes(8, "Remote interface", "", "", false, Feature.Type.RI);
		db.persistFeature(feature);
		FeatureVersion version = new FeatureVersion(801, 0, FeatureVersion.DownloadStatus.Installed, 1, "1.0", 1);
		version.setFeatureAttributes(feature);
		db.persistFeatureVersion(version);
		// Bound without an activity, so the kernel has not started and the licence check runs
		// without it.
		bind();
		Message answer = send(RIService.MSG_RI_GET_DEVICE_ID);
		// Even with the feature stored as installed, the service answers as disabled, withholds
		// the data and shows a toast asking to buy it.
		assertEquals(RIService.RI_ERROR_RI_DISABLED, answer.arg1);
		assertFalse(answer.getData().containsKey("DeviceId"));
		assertFalse(Kernel.getInstance().isRILicensed());
		assertEquals(RuntimeEnvironment.getApplication().getString(com.garteren.navigator.app.R.string.ri_not_enabled_please_buy),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messagesWithoutTheirDataAnswerWithErrorCodes() throws Exception {
		bindBehindGate();
		// Without a priority, a key that was never added has no value.
		assertEquals(RIService.RI_ERROR_NO_SUCH_KEY, send(RIService.MSG_RI_GET_VALUE_BY_KEY, "Key", "unknown").arg1);
		// Without its Profile key the request is invalid, while an unknown profile name gets its
		// own code.
		assertEquals(RIService.RI_ERROR_INVALID_PARAMETER, send(RIService.MSG_RI_SET_CURRENT_PROFILE).arg1);
		assertEquals(RIService.RI_ERROR_NO_SUCH_PROFILE, send(RIService.MSG_RI_SET_CURRENT_PROFILE, "Profile", "Tractor").arg1);
		// Registering without an event type is answered as an unsupported event type.
		assertEquals(RIService.RI_ERROR_UNSUPPORTED_EVENT_TYPE, send(RIService.MSG_RI_REGISTER_EVENT_LISTENER).arg1);
		// A tour file missing from the bcr folder is reported as a tour-file error.
		assertEquals(RIService.RI_ERROR_BCR, send(RIService.MSG_RI_LOAD_BCR, "FileName", "missing.bcr").arg1);
		// A street unknown in the town fails as no street found, before any house number is
		// considered.
		assertEquals(RIService.RI_ERROR_NO_STREET_FOUND, send(RIService.MSG_RI_GEOCODE, "CC", "D", "TownName", "Karlsruhe",
				"StreetName", "Nowhere").arg1);
		// Small signs only during a navigation
		assertEquals(RIService.RI_ERROR_OPERATION_NOT_ALLOWED, send(RIService.MSG_RI_SET_USERHINT_SMALL_SIGN, "Text", "x").arg1);
		// No navigation runs, so there is no route for the trace ahead.
		assertEquals(RIService.RI_ERROR_NO_ROUTE_FOUND, send(service.MSG_RI_GET_ROUTE_TRACE_AHEAD).arg1);
	}
}

/*
 * Robolectric tests start the map screen under one value of the navigation_gps_mode preference and
 * check which positions reach the GPS service's last valid position. startMap writes the mode,
 * developer mode and a tenfold simulation speed before MainActivity is built, so each test picks
 * its position source up front. Positions come from a replayed location log, a route simulation,
 * the shadow LocationManager or a loopback socket. tick advances the main looper so the engine
 * takes them. Tests that wait on other threads poll with short sleeps and a bounded number of
 * ticks.
 */
package com.garteren.navigation.debug;

import static com.garteren.navigation.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.app.NavigationLoop;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.sdk.GeoPosition;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.NavigationService;
import com.garteren.navigation.segin.Station;
import com.garteren.navigator.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * GPS log replay and simulation for developers: the GPS mode setting
 * navigation_gps_mode decides where the positions come from; they move the map and the guidance.
 */
@RunWith(RobolectricTestRunner.class)
public class GPSSimulationTest {

	/** One tick of the navigation loop: the engine takes the positions pushed since the last. */
	private static void tick() {
		// idleFor moves the paused main looper clock by the loop's maximal delay, so a loop task
		// posted with any delay up to that runs within one call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NavigationLoop.TIMER_DELAY_MAX));
	}

	private static ActivityController<MainActivity> startMap(String gpsMode) {
		// commit writes synchronously, so the values are in place before the activity reads them
		// during setup; the speed factor 10 makes the replay wait a tenth of each logged time gap.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("navigation_gps_mode", gpsMode).putBoolean("developer_mode", true)
				.putFloat("debug_gps_simulation_speed_factor", 10).commit();
		Intent start = AppTestSupport.startBehindGate();
		// Runs the tasks already posted on the main looper before the activity is built.
		tick();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, start).setup();
		// Called directly, so the work that waits for the first drawing runs inside the test.
		main.get().onFirstTimeDrawn();
		return main;
	}

	private static GeoPosition lastValid() {
		return Kernel.getInstance().getGPSService().getLastValidGPSPos().getGPSPosition();
	}

	/** Writes the location log that the replay reads. */
	private static void writeLocationLog(String lines) throws Exception {
		// Simulation_File_Location mode replays this file under the kernel's SD card path; mkdirs
		// creates the debug folders when they do not exist yet.
		File log = new File(Kernel.getInstance().getSdCardPath(), "debug/gpsSim/location.log");
		log.getParentFile().mkdirs();
		Files.write(log.toPath(), lines.getBytes("UTF-8"));
	}

	@Test
	public void locationLogIsReplayedFromTheDebugBar() throws Exception {
		// The log is written after start but before the reset tap, so the replay started by reset
		// reads these three lines.
		ActivityController<MainActivity> main = startMap("Simulation_File_Location");
		writeLocationLog("Location(lon:8.39590,lat:49.00939,acc:5,speed:10,head:90,time:1000)\n"
				+ "Location(lon:8.39770,lat:49.00937,acc:5,speed:10,head:90,time:2000)\n"
				+ "Location(lon:8.39950,lat:49.00935,acc:5,speed:10,head:90,time:3000)\n");

		View gpsButton = main.get().findViewById(R.id.gpsDebugOptionButton);
		// The button shows here because startMap turned developer_mode on.
		assertEquals(View.VISIBLE, gpsButton.getVisibility());
		tap(gpsButton);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.gps_debug_option_buttonReset));
		for (int i = 0; i < 40 && lastValid().getLongitudeDouble() != 8.3995; i++) {
			Thread.sleep(25); // the replay waits 100 ms a line at ten times the speed
			tick();
		}
		assertEquals(8.39950, lastValid().getLongitudeDouble(), 1e-6);
		assertEquals(49.00935, lastValid().getLatitudeDouble(), 1e-6);

		// The next frame the GL thread draws follows the vehicle
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(main.get().getMapView(), "renderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		renderer.onDrawFrame(null);
		// The map centre, converted back to degrees, must sit on the last replayed longitude.
		assertEquals(8.39950, main.get().getMapView().getCenter().toGeoPosition().getLongitudeDouble(), 1e-5);
	}

	@Test
	public void resetDuringALongGapOfTheLogRestartsTheReplayAtOnce() throws Exception {
		// The two fixes lie 1,000,000 ms apart, so at factor 10 the replay waits 100,000 ms after
		// the first.
		ActivityController<MainActivity> main = startMap("Simulation_File_Location");
		// 1000 s between the two fixes, 100 s at ten times the speed
		writeLocationLog("Location(lon:8.39590,lat:49.00939,acc:5,speed:10,head:90,time:1000)\n"
				+ "Location(lon:8.39770,lat:49.00937,acc:5,speed:10,head:90,time:1001000)\n");
		tap(main.get().findViewById(R.id.gpsDebugOptionButton));
		View reset = ShadowDialog.getLatestDialog().findViewById(R.id.gps_debug_option_buttonReset);
		tap(reset);
		// Only the first fix is awaited; the replay is then inside its long wait.
		for (int i = 0; i < 40 && lastValid().getLongitudeDouble() != 8.3959; i++) {
			Thread.sleep(25);
			tick();
		}
		assertEquals(8.39590, lastValid().getLongitudeDouble(), 1e-6);

		long start = System.currentTimeMillis();
		// A second reset during that wait must return within 5000 ms, far below the 100,000 ms
		// still pending.
		tap(reset);
		assertTrue(System.currentTimeMillis() - start < 5000);
		// Stops the replay, so its pending wait does not outlast the test.
		LocationMockProvider.getInstance().stopSimulation();
	}

	@Test
	public void aFixJustAfterLocalMidnightEastOfUtcKeepsTheUtcDate() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is global to the JVM; the finally block restores it so later tests keep
		// their own zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			startMap("Real_Gps_Location");
			// 1 June 2024, 00:30 in Tokyo is 31 May 2024, 15:30 UTC
			fix(8.4165, 49.00908, 1717169400000L);
			GPSData data = Kernel.getInstance().getGPSService().getLastGPSData();
			// The time of day comes out as UTC, 15:30, not the local 00:30.
			assertEquals("15:30:00", data.getTime().toString());
			// The expected date is built in the default zone, Tokyo here, so getDate must give the
			// UTC day, one day before the local one.
			assertEquals(new GregorianCalendar(2024, Calendar.MAY, 31).getTime(), data.getDate());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void routeSimulationFromTheMapSettingsDrivesTheGuidance() throws Exception {
		ActivityController<MainActivity> main = startMap("Real_Gps_Location");
		NavigationService navigation = Kernel.getInstance().getNavigationService();
		Station from = new Station();
		from.setPosition(Position.fromGeoDez(8.4037, 49.0069));
		// The start and target stations are set before the start intent, so navigation starts with
		// this route.
		navigation.setStartStation(from);
		navigation.addTargetStation(new Station("Leopoldstrasse 5", Position.fromGeoDez(8.4050, 48.94165)));
		main.newIntent(new Intent(main.get(), MainActivity.class).putExtra("action", MainActivity.ACTION_START_NAVIGATION_NO_OVERVIEW));
		// Lets the navigation start that newIntent posted run.
		tick();

		// The map button opens the settings dialog; its simulation entry switches the mode to
		// Simulation_File_Nmea, as asserted below.
		tap(main.get().findViewById(R.id.button_bar_map));
		View simulation = ShadowDialog.getLatestDialog().findViewById(R.id.map_settings_menu_simulation);
		assertEquals(View.VISIBLE, simulation.getVisibility());
		tap(simulation);
		assertEquals("Simulation_File_Nmea", PreferenceManager.getDefaultSharedPreferences(main.get())
				.getString("navigation_gps_mode", null));
		for (int i = 0; i < 5; i++) tick();
		long early = Kernel.getInstance().getGuidanceInfoService().getNavigationInformation().getDistToDestination();
		for (int i = 0; i < 20; i++) tick();
		long later = Kernel.getInstance().getGuidanceInfoService().getNavigationInformation().getDistToDestination();
		// After 5 ticks and then 20 more, the distance to the destination must have shrunk but
		// stay above zero: the simulated vehicle moves and has not arrived.
		assertTrue(early + " then " + later, later < early && later > 0);
		// Down Ettlinger Strasse, southwards from the start
		assertEquals(8.4040, lastValid().getLongitudeDouble(), 0.001);
		assertTrue(lastValid().getLatitudeDouble() < 49.0069);
	}

	@Test
	public void deviceFixesCountOnlyInARealGpsMode() throws Exception {
		ActivityController<MainActivity> main = startMap("Real_Gps_Location");
		// In a real GPS mode the debug bar is hidden.
		assertEquals(View.GONE, main.get().findViewById(R.id.debugBar).getVisibility());
		fix(8.4165, 49.00908);
		assertEquals(8.4165, lastValid().getLongitudeDouble(), 1e-6);

		PreferenceManager.getDefaultSharedPreferences(main.get()).edit()
				.putString("navigation_gps_mode", "Simulation_File_Location").commit();
		fix(8.4285, 49.00812);
		assertEquals(8.4165, lastValid().getLongitudeDouble(), 1e-6);
	}

	@Test
	public void remoteSimulationTakesTheSentencesOfTheDebugSocket() throws Exception {
		ActivityController<MainActivity> main = startMap("Simulation_Remote");
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.debugBar).getVisibility());
		SocketHandler socket = SocketHandler.getInstance();
		// Waits up to one second for the debug socket to open before connecting.
		for (int i = 0; i < 40 && !socket.isOpened(); i++) Thread.sleep(25);
		// Port 38300 on loopback; the sentence ends with CR LF, and the client is closed once its
		// position has arrived.
		try (Socket client = new Socket(InetAddress.getLoopbackAddress(), 38300)) {
			client.getOutputStream().write("$GPRMC,120000.00,A,4900.5448,N,00824.9900,E,0.0,0.0,010624,,,A*52\r\n".getBytes("US-ASCII"));
			for (int i = 0; i < 40 && lastValid().getLongitudeDouble() != 8.4165; i++) {
				Thread.sleep(25);
				tick();
			}
		}
		assertEquals(8.4165, lastValid().getLongitudeDouble(), 1e-6);
		assertEquals(49.00908, lastValid().getLatitudeDouble(), 1e-6);

		// Another GPS mode closes the socket
		PreferenceManager.getDefaultSharedPreferences(main.get()).edit()
				.putString("navigation_gps_mode", "Real_Gps_Location").commit();
		// Up to 80 rounds of 25 ms, two seconds, for the socket to close after the mode change.
		for (int i = 0; i < 80 && socket.isOpened(); i++) Thread.sleep(25);
		assertFalse(socket.isOpened());
	}

	/** The device's GPS reports a position. */
	private static void fix(double lon, double lat) {
		// Stamps the fix with the current wall clock time.
		fix(lon, lat, System.currentTimeMillis());
	}

	/** The device's GPS reports a position taken at the time given. */
	private static void fix(double lon, double lat, long time) {
		// A GPS_PROVIDER location with 5 m accuracy; the shadow manager delivers it to the
		// registered listeners, and the tick lets the engine take it.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(lon);
		location.setLatitude(lat);
		location.setAccuracy(5);
		location.setTime(time);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		tick();
	}
}

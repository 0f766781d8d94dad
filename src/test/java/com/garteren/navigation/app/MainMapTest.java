package com.garteren.navigation.app;

import static com.garteren.navigation.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.app.activity.AddressManagementActivity;
import com.garteren.navigation.app.activity.DownloadBaseActivity;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.activity.preferences.AssistantsPreferencesActivity;
import com.garteren.navigation.app.activity.preferences.MapPreferencesActivity;
import com.garteren.navigation.app.activity.preferences.PreferencesActivity;
import com.garteren.navigation.app.activity.preferences.RoutePreferencesActivity;
import com.garteren.navigation.app.activity.preferences.SystemPreferencesActivity;
import com.garteren.navigation.sdk.CoordinateSystem;
import com.garteren.navigation.sdk.MapViewRenderer;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.sdk.view.RotateGestureDetector;
import com.garteren.navigation.segin.MapViewNavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The map screen behind the licence gate: the map the engine draws, the button bar, the
 * drawer, and the menu with its entries.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMapTest {

	@Test
	public void mapScreenShowsTheMapButtonBarDrawerAndMenu() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, AppTestSupport.startBehindGate()).setup().get();
		MapViewNavigation map = main.getMapView();
		drawFrame(map);

		// The day background, and Kaiserstrasse of the Karlsruhe map where the engine puts it.
		Position street = map.transformCoordinates(CoordinateSystem.MERCATOR, Position.fromGeoDez(8.4040, 49.0093),
				CoordinateSystem.PIXEL);
		assertEquals(map.getBackgroundColor(), map.map.getPixel(0, 0));
		assertNotEquals(map.getBackgroundColor(), map.map.getPixel(street.getX(), street.getY()));

		assertTrue(main.findViewById(R.id.main_button_bar).isShown());
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		tap(main.findViewById(R.id.drawerOpener));
		// The drawer slides in frame by frame; Robolectric draws no frames, so the test scrolls it.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drawer.computeScroll();
		}
		assertTrue(drawer.isDrawerOpen(main.findViewById(R.id.drawer)));
		assertTrue(((ListView) main.findViewById(R.id.drawerlist)).getAdapter().getCount() > 0);

		tap(main.findViewById(R.id.button_bar_menue));
		ActivityController<PreferencesActivity> settings = start(main, PreferencesActivity.class);
		// Without a route the app only follows the car: no current route to show.
		assertEquals(View.GONE, settings.get().findViewById(R.id.menueCurrentRoute).getVisibility());
		int[] entries = { R.id.menueNavigation, R.id.menueMap, R.id.menueRoute, R.id.menueAssistants,
				R.id.menueSystem, R.id.menueDownload };
		List<Class<? extends Activity>> targets = Arrays.asList(AddressManagementActivity.class,
				MapPreferencesActivity.class, RoutePreferencesActivity.class, AssistantsPreferencesActivity.class,
				SystemPreferencesActivity.class, DownloadBaseActivity.class);
		for (int i = 0; i < entries.length; i++) {
			assertTrue(settings.get().findViewById(entries[i]).isShown());
			tap(settings.get().findViewById(entries[i]));
			start(settings.get(), targets.get(i));
			// Back on the settings screen.
			settings.pause().resume();
		}
	}

	@Test
	public void slowTwoFingerRotationCountsEachDegreeOnce() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, AppTestSupport.startBehindGate()).setup().get();
		MapViewNavigation map = main.getMapView();
		// Both fingers 200 pixels off the centre, turned in steps of 3 degrees up to 30
		long time = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_DOWN, 1, 0));
		map.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 0));
		for (int degrees = 3; degrees <= 30; degrees += 3) {
			map.dispatchTouchEvent(fingers(time + degrees, MotionEvent.ACTION_MOVE, 2, degrees));
		}
		// Steps are reported from 7 degrees on: at 9, 18 and 27, so 27 degrees in all
		RotateGestureDetector rotation = ReflectionHelpers.getField(map, "rotateDetector");
		assertEquals(-27, rotation.getTotalAngle());
	}

	private static MotionEvent fingers(long time, int action, int count, double degrees) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			double sign = i == 0 ? 1 : -1;
			coords[i].x = (float) (240 + sign * 200 * Math.cos(Math.toRadians(degrees)));
			coords[i].y = (float) (400 + sign * 200 * Math.sin(Math.toRadians(degrees)));
		}
		return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * The host's part of the GL thread, which never runs under Robolectric (no surface comes): the
	 * surface of the view's size, then one frame, drawn by the view's own renderer.
	 */
	static void drawFrame(MapViewNavigation map) {
		MapViewRenderer renderer = ReflectionHelpers.getField(map, "renderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, map.getWidth(), map.getHeight());
		shadowOf(Looper.getMainLooper()).idle();
		renderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the activity the given one asked for, which must be of the expected class, and checks
	 * that it shows its content.
	 */
	static <T extends Activity> ActivityController<T> start(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
		Activity activity = controller.get();
		assertFalse(activity.isFinishing());
		if (activity instanceof PreferenceActivity) {
			assertTrue(((PreferenceActivity) activity).getPreferenceScreen().getPreferenceCount() > 0);
		} else {
			assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
		}
		return controller;
	}
}

package com.garteren.navigation.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.NavigationService;
import com.garteren.navigation.segin.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map view's rules between pixels and map positions. No GL thread renders under Robolectric
 * (the surface never comes), so the test does the GL thread's part: it hands the renderer a
 * 480 x 800 surface, and the renderer gives the engine its bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

	private MapView view;
	private Position center;

	@Before
	public void setUp() {
		view = new MapView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 480, 800);
		view.renderer.onSurfaceCreated(null, null);
		view.renderer.onSurfaceChanged(null, 480, 800);
		center = Position.fromGeoDez(8.4037, 49.0069);
		view.setCenter(center);
		view.setScale(1000); // 10 Mercator meters per pixel
	}

	@Test
	public void pixelsAndMercatorRoundTripWithOrientation() {
		view.setOrientation(90); // east up
		Position mid = view.transformCoordinates(CoordinateSystem.MERCATOR, center, CoordinateSystem.PIXEL);
		assertEquals(240, mid.getX());
		assertEquals(400, mid.getY());
		// 100 m east lies 10 pixels above the centre, 100 m north 10 pixels to its left.
		Position east = view.transformCoordinates(CoordinateSystem.MERCATOR,
				new Position(center.getX() + 100, center.getY()), CoordinateSystem.PIXEL);
		assertEquals(240, east.getX());
		assertEquals(390, east.getY());
		Position north = view.transformCoordinates(CoordinateSystem.MERCATOR,
				new Position(center.getX(), center.getY() + 100), CoordinateSystem.PIXEL);
		assertEquals(230, north.getX());
		assertEquals(400, north.getY());

		view.setOrientation(-30);
		Position map = view.transformCoordinates(CoordinateSystem.PIXEL, new Position(100, 700), CoordinateSystem.MERCATOR);
		Position back = view.transformCoordinates(CoordinateSystem.MERCATOR, map, CoordinateSystem.PIXEL);
		assertEquals(100, back.getX());
		assertEquals(700, back.getY());
	}

	@Test
	public void dragAndZoomKeepThePointUnderTheFinger() {
		view.setOrientation(45);
		Position grabbed = view.transformCoordinates(CoordinateSystem.PIXEL, new Position(100, 200), CoordinateSystem.MERCATOR);
		// Drag pixels have their origin at the bottom left, as the drag listeners pass them.
		view.translateMapByPixelPos(100, 800 - 200, 300, 800 - 500);
		Position dropped = view.transformCoordinates(CoordinateSystem.MERCATOR, grabbed, CoordinateSystem.PIXEL);
		assertEquals(300, dropped.getX(), 1);
		assertEquals(500, dropped.getY(), 1);

		// Zooming around the pinch focus keeps the point under it.
		view.setScalePosition(new Position(300, 500));
		view.setScale(view.getScale() / 2);
		assertEquals(500, view.getScale());
		Position still = view.transformCoordinates(CoordinateSystem.MERCATOR, grabbed, CoordinateSystem.PIXEL);
		assertEquals(300, still.getX(), 1);
		assertEquals(500, still.getY(), 1);
	}

	@Test
	public void zoom2RouteFitsTheDrawnRouteNorthUpBelowTheTopBar() {
		AppTestSupport.startBehindGate();
		NavigationService navigation = Kernel.getInstance().getNavigationService();
		Station start = new Station();
		start.setPosition(Position.fromGeoDez(8.3950, 49.0094));
		navigation.setStartStation(start);
		Station target = new Station();
		target.setPosition(Position.fromGeoDez(8.4300, 48.9350));
		navigation.addTargetStation(target);
		navigation.calculateRoute();

		view.setOrientation(30);
		view.zoom2Route(100, 0, 0);
		assertEquals(0, view.getOrientation());
		Position from = view.transformCoordinates(CoordinateSystem.MERCATOR, start.getPosition(), CoordinateSystem.PIXEL);
		Position to = view.transformCoordinates(CoordinateSystem.MERCATOR, target.getPosition(), CoordinateSystem.PIXEL);
		// North up: the start (north-west) above and left of the target; both in the free area,
		// which the route, running mostly north-south, nearly fills.
		assertTrue(from.getX() < to.getX() && from.getY() < to.getY());
		assertTrue(from.getX() >= 0 && from.getY() >= 100 && to.getX() < 480 && to.getY() < 800);
		assertTrue(to.getY() - from.getY() > 500);

		// The frame shows the route: its start looks different once the navigation stopped.
		view.renderer.onDrawFrame(null);
		int withRoute = view.map.getPixel(from.getX(), from.getY());
		navigation.stopNavigation();
		view.renderer.onDrawFrame(null);
		assertNotEquals(withRoute, view.map.getPixel(from.getX(), from.getY()));
	}
}

package com.garteren.navigation.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Degrees to map positions and back through the engine, as the coordinate input does. */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {

	@Test
	public void geoDegreesRoundTripThroughMercator() {
		Position pos = Position.fromGeoDez(8.4037, 49.0069);
		// Spherical Mercator in meters: x grows with the longitude, y faster than the latitude.
		assertEquals(934449, pos.getX(), 2);
		assertEquals(6269010, pos.getY(), 2);

		GeoPosition geo = pos.toGeoPosition();
		assertEquals(8.4037, geo.getLongitudeDouble(), 1e-5);
		assertEquals(49.0069, geo.getLatitudeDouble(), 1e-5);
	}

	@Test
	public void positionsWithTheSameCoordinatesAreEqual() {
		Position a = Position.fromGeoDez(8.4050, 48.94165);
		Position b = new Position(a.getX(), a.getY());
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(a, new Position(a.getX() + 1, a.getY()));
		assertNotEquals(a, new Position(a.getX(), a.getY() + 1));
	}

}

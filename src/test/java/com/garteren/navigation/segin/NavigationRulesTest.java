package com.garteren.navigation.segin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.controls.NavigationControl;
import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.sdk.GeoPosition;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.sdk.RouteInformation;
import com.garteren.navigation.segin.models.TourModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of the navigation: the route from the coordinates, its errors, the manoeuvres from the
 * bearing changes, the arrival, the tour files and the user data kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {

	static final double[] KAISERSTRASSE = { 8.3995, 49.00935 };
	static final double[] ETTLINGER_STRASSE = { 8.40425, 49.00050 };
	static final double[] LEOPOLDSTRASSE = { 8.4050, 48.94165 };

	NavigationService navigation;
	final List<String> events = new ArrayList<String>();
	final int[] finished = { -1, -1 };

	@Before
	public void behindTheGate() {
		AppTestSupport.startBehindGate();
		navigation = Kernel.getInstance().getNavigationService();
		navigation.registerProcessObserver(new ProcessObserver() {
			@Override
			public void onFinished(ErrorCode error, int n) {
				finished[0] = error.getId();
				finished[1] = n;
			}
		});
		Kernel.getInstance().getGuidanceInfoService().addNavigationListener(new NavigationControl(null) {
			@Override
			public void onManoever(ManoeverArrow arrow, int distance, ManoeverArrow next) {
				events.add(arrow.name());
			}

			@Override
			public void onDestinationReached() {
				events.add("reached");
			}
		});
	}

	@Test
	public void routeLegsAreTheStraightDistancesDrivenAtTheRoadSpeeds() {
		route(KAISERSTRASSE, ETTLINGER_STRASSE, LEOPOLDSTRASSE);
		assertEquals(ErrorCode.ERR_NONE.getId(), finished[0]);
		long first = navigation.getRouteInformation(0).getLength(), second = navigation.getRouteInformation(1).getLength();
		assertEquals(distance(KAISERSTRASSE, ETTLINGER_STRASSE), first, first * 0.005);
		assertEquals(distance(ETTLINGER_STRASSE, LEOPOLDSTRASSE), second, second * 0.005);
		assertEquals(first + second, navigation.getRouteInformation(-1).getLength(), 1);
		for (int leg = 0; leg < 2; leg++) {
			RouteInformation info = navigation.getRouteInformation(leg);
			// town roads at 50 km/h, country roads at 100 km/h
			assertTrue(info.getDuration() >= info.getLength() / (100 / 3.6) - 1);
			assertTrue(info.getDuration() <= info.getLength() / (50 / 3.6) + 1);
		}
		// the alternatives leave the straight line: longer
		for (int alternative = 1; alternative < navigation.getAlternativeRouteCount(); alternative++)
			assertTrue(navigation.getAlternativeRouteInformation(-1, alternative).getLength() > first + second);
	}

	@Test
	public void routeErrorsNameTheirLeg() {
		route(KAISERSTRASSE, ETTLINGER_STRASSE, ETTLINGER_STRASSE);
		assertEquals(ErrorCode.ERR_CALC_ROUTE_IDENTICAL_START_AND_END.getId(), finished[0]);
		assertEquals(2, finished[1]);
		assertTrue(navigation.isTrackingMode());
		route(KAISERSTRASSE, ETTLINGER_STRASSE, new double[] { 13.4050, 52.5200 }); // Berlin: beyond the map
		assertEquals(ErrorCode.ERR_CALC_ROUTE_TARGETSTATION_LINKING.getId(), finished[0]);
		assertEquals(2, finished[1]);
		route(KAISERSTRASSE);
		assertEquals(ErrorCode.ERR_CALC_ROUTE_TARGET_LIST_TO_SMALL.getId(), finished[0]);
	}

	@Test
	public void manoeuvreDirectionFollowsTheBearingChangeAndTheArrivalIsWithinThirtyMetres() {
		// the second route leaves the straight line to the right and turns back slightly left,
		// the third leaves it further to the left and turns back half right
		String[] turns = { "WeakLeft", "FowardRight" };
		for (int alternative = 1; alternative <= 2; alternative++) {
			route(KAISERSTRASSE, LEOPOLDSTRASSE);
			navigation.setAlternativeRouteActive(alternative);
			navigation.setRouteSelectionMode(false);
			events.clear();
			drive(KAISERSTRASSE);
			assertEquals(turns[alternative - 1], events.get(0));
		}

		navigation.setAlternativeRouteActive(0);
		double[] before = { LEOPOLDSTRASSE[0], LEOPOLDSTRASSE[1] + 40 / 111200.0 };
		drive(before);
		assertEquals("Destination", events.get(events.size() - 1));
		assertFalse(navigation.isTrackingMode());
		double[] close = { LEOPOLDSTRASSE[0], LEOPOLDSTRASSE[1] + 25 / 111200.0 };
		drive(close);
		assertEquals("reached", events.get(events.size() - 1));
		assertTrue(navigation.isTrackingMode());
		assertTrue(navigation.allDestinationsReached());
	}

	@Test
	public void tourFileKeepsItsStationsAndTheirStates() {
		TourModel tours = Kernel.getInstance().getTourModel();
		String file = tours.getBcrPath("round.bcr");
		SeginTour tour = new SeginTour(file);
		tour.setName("Round trip");
		tour.add(station("Depot Süd", ETTLINGER_STRASSE));
		tour.add(station("Leopoldstrasse 5", LEOPOLDSTRASSE));
		tour.add(station("Kaiserstrasse 5", KAISERSTRASSE));
		tour.at(0).setVisited(true);
		tour.at(1).setSkipped(true);
		tour.save(true);

		tours.reload();
		SeginTour read = tours.at(tours.getPositionByFileName(file));
		assertEquals("Round trip", read.getName());
		assertEquals(3, read.count());
		assertEquals("Depot Süd", read.at(0).getName());
		assertTrue(read.at(0).isVisited());
		assertTrue(read.at(1).isSkipped());
		assertEquals(1, read.countRemainingTargetStations());
		GeoPosition at = read.at(2).getPosition().toGeoPosition();
		assertEquals(KAISERSTRASSE[0], at.getLongitudeDouble(), 1e-5);
		assertEquals(KAISERSTRASSE[1], at.getLatitudeDouble(), 1e-5);

		// the file as the current tour: its open station is the target
		navigation.clearTargetStations();
		assertTrue(navigation.addBCRStations("round.bcr", true));
		assertEquals(3, navigation.getNumberOfTargetStations());
		assertEquals("Kaiserstrasse 5", navigation.getCurrentTargetStation().getName());
	}

	@Test
	public void favouritesHomeAndKeyValuesSurviveARestart() {
		UserDataAccess data = Kernel.getInstance().getUserDataAccess();
		Station favourite = station("Leopoldstrasse 5", LEOPOLDSTRASSE);
		favourite.setIsFavorite(true);
		favourite.setFavoriteName("Pizza");
		data.addDestination(favourite);
		data.modifyDestinationState(favourite);
		Station home = station("Kaiserstrasse 5", KAISERSTRASSE);
		home.setIsHome(true);
		data.addDestination(home);
		data.modifyDestinationState(home);
		KeyValue soc = new KeyValue();
		soc.setKey("EV_BatteryCapacitySOC");
		soc.setValue("80.0");
		soc.setPriority(5);
		data.addValueByKey(soc);

		// the engine starts on another installation, then on this one again
		String folder = Kernel.getInstance().getSdCardPath();
		prepare(new File(Application.getContext().getCacheDir(), "other").getPath());
		assertEquals(0, Kernel.getInstance().getUserDataAccess().getFavoriteDestinationCount());
		prepare(folder);
		data = Kernel.getInstance().getUserDataAccess();
		assertEquals(1, data.getFavoriteDestinationCount());
		assertEquals("Pizza", data.getFavoriteDestination(0).getFavoriteName());
		assertEquals("Kaiserstrasse 5", data.getHomeDestination().getName());
		assertEquals(2, data.getDestinationCount());
		assertEquals("Kaiserstrasse 5", data.getDestination(0).getName());
		assertEquals("80.0", data.getValueByKey("EV_BatteryCapacitySOC", 0).getValue());
	}

	@Test
	public void isochroneIsTheReachableDistanceAroundThePosition() {
		UserDataAccess data = Kernel.getInstance().getUserDataAccess();
		value(data, "EV_BatteryCapacityFull", "40");        // kWh
		value(data, "EV_BatteryCapacitySOC", "50");         // %
		value(data, "EV_CurrentEngineConsumption", "16");   // kWh per 100 km
		value(data, "EV_CurrentStaticConsumption", "4");
		IsochroneService isochrones = new IsochroneService();
		final ErrorCode[] result = { null };
		isochrones.addObserver(new ProcessObserver() {
			@Override
			public void onFinished(ErrorCode error, int n) {
				result[0] = error;
			}
		});
		isochrones.fetchIsochrones(Position.fromGeoDez(KAISERSTRASSE[0], KAISERSTRASSE[1]));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ErrorCode.ERR_NONE, result[0]);
		// 40 kWh * 50 % / 20 kWh per 100 km = 100 km all around
		for (Position p : isochrones.getCurrentTrace().getPoints()) {
			GeoPosition g = p.toGeoPosition();
			assertEquals(100000, distance(KAISERSTRASSE, new double[] { g.getLongitudeDouble(), g.getLatitudeDouble() }), 500);
		}
	}

	void route(double[] from, double[]... to) {
		navigation.stopTour();
		navigation.setStartStation(station("", from));
		for (double[] t : to)
			navigation.addTargetStation(station("", t));
		navigation.calculateRoute();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The car at a position: a GPS fix and the navigation loop's tick. */
	static void drive(double[] at) {
		GPSData data = new GPSData();
		data.setGPSPosition(new GeoPosition(at[0], at[1]));
		data.setFix((short) 1);
		Kernel.getInstance().getGPSService().pushGPSData(data);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static void value(UserDataAccess data, String key, String value) {
		KeyValue kv = new KeyValue();
		kv.setKey(key);
		kv.setValue(value);
		kv.setPriority(5);
		data.addValueByKey(kv);
	}

	static void prepare(String folder) {
		Application.prepareKernel(null, Application.getInstance(), folder, false);
	}

	static Station station(String name, double[] at) {
		return new Station(name, Position.fromGeoDez(at[0], at[1]));
	}

	static long distance(double[] a, double[] b) {
		float[] d = new float[1];
		Location.distanceBetween(a[1], a[0], b[1], b[0], d);
		return Math.round(d[0]);
	}
}

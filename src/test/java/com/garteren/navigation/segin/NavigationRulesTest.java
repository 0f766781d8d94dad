/*
 * Tests route errors, tour files and stored user data through the navigation service and the
 * Kernel singleton, started fresh by startBehindGate before each test. A process observer
 * registered in setup copies the error id and the number n of each finished calculation into
 * finished, which route() drives by setting the stations, calculating and draining the main
 * looper. The user-data test prepares the kernel on another folder and then on the original one to
 * show the data stays with its folder.
 */
package com.garteren.navigation.segin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.app.Application;
import com.garteren.navigation.sdk.GeoPosition;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.models.TourModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The rules of the navigation: the route's errors, the tour files and the user data kept across a
 * restart.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {

	/**
	 * Each point is {longitude, latitude} in degrees, the order station() hands to
	 * Position.fromGeoDez.
	 */
	static final double[] KAISERSTRASSE = { 8.3995, 49.00935 };
	static final double[] ETTLINGER_STRASSE = { 8.40425, 49.00050 };
	static final double[] LEOPOLDSTRASSE = { 8.4050, 48.94165 };

	NavigationService navigation;
	/**
	 * Overwritten by every finished calculation, so assertions read the latest error id and n.
	 */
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
	}

	@Test
	public void routeErrorsNameTheirLeg() {
		route(KAISERSTRASSE, ETTLINGER_STRASSE, ETTLINGER_STRASSE);
		assertEquals(ErrorCode.ERR_CALC_ROUTE_IDENTICAL_START_AND_END.getId(), finished[0]);
		// The failing second leg, from the first Ettlinger Strasse target to the identical second
		// one, is reported with n = 2.
		assertEquals(2, finished[1]);
		// After the failed calculation the service is left in tracking mode.
		assertTrue(navigation.isTrackingMode());
		route(KAISERSTRASSE, ETTLINGER_STRASSE, new double[] { 13.4050, 52.5200 }); // Berlin: beyond the map
		assertEquals(ErrorCode.ERR_CALC_ROUTE_TARGETSTATION_LINKING.getId(), finished[0]);
		assertEquals(2, finished[1]);
		// A start with no target at all fails on the target list itself.
		route(KAISERSTRASSE);
		assertEquals(ErrorCode.ERR_CALC_ROUTE_TARGET_LIST_TO_SMALL.getId(), finished[0]);
	}

	@Test
	public void tourFileKeepsItsStationsAndTheirStates() {
		TourModel tours = Kernel.getInstance().getTourModel();
		// The tour is written under the full path from getBcrPath, while addBCRStations later
		// takes only the file name.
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
		// With the first station visited and the second skipped, only the third still counts as
		// remaining.
		assertEquals(1, read.countRemainingTargetStations());
		GeoPosition at = read.at(2).getPosition().toGeoPosition();
		assertEquals(KAISERSTRASSE[0], at.getLongitudeDouble(), 1e-5);
		assertEquals(KAISERSTRASSE[1], at.getLatitudeDouble(), 1e-5);

		// the file as the current tour: its open station is the target
		navigation.clearTargetStations();
		assertTrue(navigation.addBCRStations("round.bcr", true));
		// All three stations are loaded, the visited and skipped ones included.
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
		// Under a fresh folder in the cache directory the engine finds no favourites, so the
		// stored data belongs to its folder.
		prepare(new File(Application.getContext().getCacheDir(), "other").getPath());
		assertEquals(0, Kernel.getInstance().getUserDataAccess().getFavoriteDestinationCount());
		prepare(folder);
		data = Kernel.getInstance().getUserDataAccess();
		assertEquals(1, data.getFavoriteDestinationCount());
		assertEquals("Pizza", data.getFavoriteDestination(0).getFavoriteName());
		assertEquals("Kaiserstrasse 5", data.getHomeDestination().getName());
		// stored, never navigated to: neither is a last destination
		assertEquals(0, data.getDestinationCount());
		assertEquals("80.0", data.getValueByKey("EV_BatteryCapacitySOC", 0).getValue());
	}

	void route(double[] from, double[]... to) {
		navigation.stopTour();
		navigation.setStartStation(station("", from));
		for (double[] t : to)
			navigation.addTargetStation(station("", t));
		navigation.calculateRoute();
		// Draining the main looper before returning is what lets the assertions after route() see
		// the observer's values.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void prepare(String folder) {
		Application.prepareKernel(null, Application.getInstance(), folder, false);
	}

	static Station station(String name, double[] at) {
		return new Station(name, Position.fromGeoDez(at[0], at[1]));
	}
}

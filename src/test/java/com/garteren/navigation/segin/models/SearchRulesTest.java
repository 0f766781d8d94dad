package com.garteren.navigation.segin.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.sdk.Address;
import com.garteren.navigation.sdk.GeoCodeResult;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.sdk.POISearchKind;
import com.garteren.navigation.sdk.POISearchRequest;
import com.garteren.navigation.sdk.POISearchResults;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.sdk.SDKErrorCode;
import com.garteren.navigation.sdk.SearchKind;
import com.garteren.navigation.sdk.SearchResult;
import com.garteren.navigation.segin.ErrorCode;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.ProcessObserver;
import com.garteren.navigation.segin.addons.arrivalboard.ArrivalBoardModel;
import com.garteren.navigation.segin.addons.arrivalboard.ArrivalBoardService;
import com.garteren.navigation.segin.addons.arrivalboard.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine's search rules over the Karlsruhe map (stubs/data/maps/karlsruhe/map.txt): address
 * search, geocoding both ways, POIs around a position and arrival boards.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

	private final ProcessObserver observer = new ProcessObserver() {
		@Override
		public void onFinished(ErrorCode error, int count) {
		}
	};

	@Before
	public void startBehindGate() {
		AppTestSupport.startBehindGate();
	}

	@Test
	public void addressStepsMatchWordPrefixesInTheirOrder() throws Exception {
		AddressModelFactory factory = Kernel.getInstance().getAddressModelFactory();
		SearchResult germany = new SearchResult();
		germany.setCC(49);
		germany.setKind(SearchKind.ERROR);
		factory.reset();
		factory.getSearchHistory().add(germany);

		SearchModel towns = factory.getSearchModelOfType(SearchModelType.TOWN);
		assertEquals("[Ettlingen, Karlsruhe]", search(towns, "", factory));
		assertEquals("[Ettlingen]", search(towns, "762", factory));
		assertEquals("[Karlsruhe]", search(towns, "karl", factory));
		// a chosen town comes first from then on
		towns.setSelectedIndex(0);
		factory.getSearchHistory().add(towns.getResult(0));
		towns.writeSelection(factory.getSearchHistory());
		assertEquals("[Karlsruhe, Ettlingen]", search(towns, "", factory));
		assertEquals(SearchModelType.STREET, factory.getNextModel().get(0).getType());

		// streets of the town: a word of the name starts with the text; by distance from the town
		// centre, or by name as the setting asks
		SearchModel streets = factory.getSearchModelOfType(SearchModelType.STREET);
		assertEquals("[Ettlinger Strasse]", search(streets, "strasse", factory));
		assertEquals("[Ettlinger Strasse, Kaiserstrasse, Karlstrasse, Adenauerring, Durlacher Allee]",
				search(streets, "", factory));
		assertEquals(SearchKind.SDK_SK_STREETBYNAME_SORTED, streets.getResult(0).getKind());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("address_search_sort_street_by_distance", false).commit();
		assertEquals("[Adenauerring, Durlacher Allee, Ettlinger Strasse, Kaiserstrasse, Karlstrasse]",
				search(streets, "", factory));
		assertEquals(SearchKind.SDK_SK_STREETBYNAME, streets.getResult(0).getKind());

		factory.getSearchHistory().add(streets.getResult(3));
		SearchModel numbers = factory.getSearchModelOfType(SearchModelType.HNR);
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9]", search(numbers, "", factory));
		assertEquals("[]", search(numbers, "12", factory));
		// a new town drops the street chosen for the old one
		factory.getSearchHistory().add(towns.getResult(1));
		assertEquals(2, factory.getSearchHistory().size());
		assertEquals("[]", search(numbers, "", factory));
	}

	@Test
	public void inverseGeocodingTakesTheNearestStreetAndHouseNumberInReach() throws Exception {
		assertEquals("D, 76133, Karlsruhe, Kaiserstrasse, 5", address(NavigationSDK.inverseGeoCode(Position.fromGeoDez(8.3996, 49.0095))));
		// 190 m from the street, no house number within 100 m
		assertEquals("D, 76133, Karlsruhe, Kaiserstrasse, ", address(NavigationSDK.inverseGeoCode(Position.fromGeoDez(8.4095, 49.0110))));
		// no street within 250 m: the nearest town
		assertEquals("D, 76133, Karlsruhe, , ", address(NavigationSDK.inverseGeoCode(Position.fromGeoDez(8.3800, 48.9900))));
		assertEquals(SDKErrorCode.NoResultFound, NavigationSDK.inverseGeoCode(Position.fromGeoDez(13.4050, 52.5200)).getError());
	}

	@Test
	public void geocodingFindsTheAddressByItsParts() throws Exception {
		GeoCodeResult house = NavigationSDK.geoCode(new Address("D", "Karlsruhe", "Kaiserstr", "5"));
		assertEquals("D, 76133, Karlsruhe, Kaiserstrasse, 5", address(house));
		Position house5 = Position.fromGeoDez(8.39950, 49.00935);
		assertEquals(house5.getX(), house.getPosition().getX(), 1);
		assertEquals(house5.getY(), house.getPosition().getY(), 1);

		Address byPostcode = new Address("DE", "", "Leopoldstrasse", "");
		byPostcode.setPostcode("76275");
		assertEquals("D, 76275, Ettlingen, Leopoldstrasse, ", address(NavigationSDK.geoCode(byPostcode)));
		assertEquals(SDKErrorCode.NoResultFound, NavigationSDK.geoCode(new Address("D", "Berlin", "", "")).getError());
	}

	@Test
	public void stopsOfALayerAreFoundNearestFirstWithinTheRange() throws Exception {
		// the public-transport assistant's search: the nearest rm_vrn stop gives its station id
		int stops = NavigationSDK.getPOILayerByName("rm_vrn");
		Position southOfCentre = Position.fromGeoDez(8.4020, 48.9950);
		POISearchResults nearest = NavigationSDK.searchPOI(stops, new POISearchRequest("", southOfCentre, 3000, POISearchKind.NEAREST), 1);
		assertEquals(1, nearest.size());
		assertEquals("7000003", nearest.get(0).getDescription());
		assertEquals(2, NavigationSDK.searchPOI(stops, new POISearchRequest("", southOfCentre, 3000, POISearchKind.NEAREST), 5).size());
		assertEquals(0, NavigationSDK.searchPOI(stops, new POISearchRequest("", southOfCentre, 100, POISearchKind.NEAREST), 5).size());
		assertEquals("Ettlingen Stadt", NavigationSDK.searchPOI(stops, new POISearchRequest("ettlingen", southOfCentre, 0,
				POISearchKind.NEAREST), 5).get(0).getName());
		assertEquals(-1, NavigationSDK.getPOILayerByName("Airports"));
	}

	@Test
	public void arrivalBoardsNearTheDestinationKeepTheirCustomDataPerLocation() {
		ArrivalBoardService service = Kernel.getInstance().getArrivalBoardService();
		ArrivalBoardModel boards = Kernel.getInstance().getArrivalBoardModel();
		assertTrue(service.isEnabled());
		boards.search(Position.fromGeoDez(8.4400, 49.0000), observer);
		assertEquals(1, boards.count());
		Location depot = boards.getResult(0);
		assertEquals("Depot Karlsruhe Ost", depot.getName());
		assertEquals("AB-7001", depot.getLocationId());
		assertEquals("Durlacher Allee", depot.getAddress().getStreet());
		assertEquals("Trailer", depot.getCustomDataField(0).getName());

		depot.getCustomDataField(1).setValue("4");
		depot.getCustomDataField(0).setValue("KA 12");
		assertFalse(depot.validate());
		depot.getCustomDataField(0).setValue("KA-12");
		assertTrue(depot.validate());
		boards.search(Position.fromGeoDez(8.4400, 49.0000), observer);
		assertEquals("KA-12", boards.getResult(0).getCustomDataField(0).getValue());

		service.addLocationForStation(17, depot);
		assertEquals("AB-7001", service.getLocation(17).getLocationId());
		boards.search(Position.fromGeoDez(13.4050, 52.5200), observer);
		assertEquals(0, boards.count());
	}

	private String search(SearchModel model, String text, AddressModelFactory factory) {
		model.search(text, factory.getSearchHistory(), observer);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < model.count(); i++)
			names.append(i == 0 ? "" : ", ").append(model.getResult(i).getName());
		return "[" + names + "]";
	}

	private static String address(GeoCodeResult result) {
		assertEquals(SDKErrorCode.Ok, result.getError());
		return result.getAddress().toString();
	}
}

package com.garteren.navigation.sdk;

import android.graphics.Bitmap;

import java.io.File;
import java.text.DecimalFormat;

/**
 * The main class for performing route calculations. Provides access to maps.
 * Please call {@link #initialize(File, String, File, File)} before using any
 * other method.<br />
 * After SDK usage {@link #finalizeSDK()} should be called.
 *
 * Die Hauptklasse für Streckenberechnungen und kartographische Darstellungen.
 * Bitte vor Benutzung dieser Klasse, {@link #initialize(File, String, File, File)}
 * aufrufen.
 * Nach Verwendung der SDK sollte {@link #finalizeSDK()} aufgerufen werden.
 */
public class NavigationSDK extends SDKLoader {
	public static int SDK_GEOCONVERSION_FACTOR = 1000000;

	/**
	 * All members are static, so the private constructor keeps the class from being instantiated.
	 */
	private NavigationSDK() {}

	/**
	 * Each File is turned into its absolute path before it reaches native code, so relative paths
	 * are resolved against the process working directory and not by the SDK. Passing a null File
	 * throws a NullPointerException here, before any native call runs.
	 */
	public static void initialize(File dataPath, String serial, File resourcePath, File cachePath) throws NavigationException {
		initialize(dataPath.getAbsolutePath(), serial, resourcePath.getAbsolutePath(), cachePath.getAbsolutePath());
	}

   public static native void initialize(String dataPath, String serial, String resourcePath, String cachePath) throws NavigationException;

   public static native void finalizeSDK() throws NavigationException;

   /**
	 * Initializes the necessary resources for drawing the map.
	 * Initialisiert alle notwendigen Hilfsmittel für die kartographische
	 * Darstellung.
	 *
	 * @param bitmap
	 *            the SDK will use this bitmap as render target (buffer) for all
	 *            cartographic graphics.
	 *
	 *            Die SDK wird das übergebene Bitmap nutzen, um darin den
	 *            aktuellen Bildschirminhalt abzuspeichern.
	 * @return {@link SDKErrorCode}
	 */
	public static native int initMapView(Bitmap bitmap) throws NavigationException;

  /**
   * The count comes straight from getMapCount, so a negative value, which is an SDK error code, is
   * passed into MapInformationResults as it is and is not checked here.
   */
  public static MapInformationResults getAvailableMaps() {
		return new MapInformationResults(0, getMapCount(), 0);
	}

   /**
	 * Reads the number of available map folders.
	 *
	 * @return Number of maps or a SDK Error Code when negative.
	 */
	public static native int getMapCount() throws NavigationRuntimeException;

	/**
	 * Switches to the map with the given index.
	 */
	public static native void changeMap(int mapIndex) throws NavigationRuntimeException;

	/**
	 * This follows the same pattern as the other Result getters: native code returns a handle, the
	 * handle is turned into the address of the result struct, and both are wrapped. A zero at
	 * either step throws a NullPointerException, so callers never receive a wrapper around a zero
	 * address.
	 */
	public static Result<MapInformation> getMapInformation(int position) throws NavigationRuntimeException {
		long handle = SDKGetMapInformationJNI(position);

		if (handle == 0) {
			throw new NullPointerException("SDKGetMapInformation returned 0!");
		}

		// The struct address is derived from the handle, so the handle must already be known to be
		// non-zero.
		long addressOfResultStruct = Result.getAddressOfResultStruct(handle);
		if (addressOfResultStruct == 0) {
			throw new NullPointerException("getAddressOfResultStruct returned 0!");
		}

		// The wrapper keeps the handle as well as the struct address, and both are created with
		// the flag set to true.
		return new Result<MapInformation>(handle, true, new MapInformation(addressOfResultStruct, true));
	}

	private static native long SDKGetMapInformationJNI(int position) throws NavigationRuntimeException;

	/**
	 * Returns the map identifier for an geographical coordinate.
	 *
	 * @param position
	 *            geographic position
	 * @return map identifier
	 */
	public static int getMapByPosition(Position position) throws NavigationException {
		// A zero pointer from getCPtr is rejected here so native code never receives a zero
		// position pointer.
		long posPtr = Position.getCPtr(position);
		if (posPtr == 0)
			throw new NullPointerException("SDKGetMapByPosition returned 0!");

		long result = SDKGetMapByPositionJNI(posPtr);
		// The native value is widened to long and then narrowed back to int, so the returned map
		// identifier is the same int value.
		return (int)result;
	}

	private static native int SDKGetMapByPositionJNI(long position) throws NavigationException;

	/**
	 * Calculates the route based on the given way points.
	 *
	 * @param wayPoints
	 *            Array containing the destination and, if required, multiple
	 *            waypoints (intermediate points). The maximum number of
	 *            waypoints allowed can be queried in environment.ini: maxStops
	 * @param basePositions
	 *            Base positions can be used for intermediate way points to avoid
	 *            the way point to be snapped to an alternative location. For
	 *            example, intermediate way point might be placed close to a
	 *            motorway and needs to be passed via the exit while the displayed
	 *            position is still on the motorway.
	 * @param basePositionIndices
	 *            Assigns the base positions to the way points. The elements in
	 *            this array describe the index+1 of the way point the base
	 *            position should be applied to. 0 = no base position to way point
	 *            <br />
	 *            e.g. a basePositionIndices array with 0,1,2,0 will set the
	 *            second base position to the first way point, and the third base
	 *            position to the second way point, while the first and last are
	 *            not affected.
	 *
	 * @return routes with the way points including the matched positions and
	 *         roads
	 */
	public static Result<MatchedWayPointArray> calculateViaRoute(NativeArray<WayPoint> wayPoints, NativeArray<Position> basePositions, int[] basePositionIndices) throws NavigationException {
		// Delegates with a null observer. Observer.getCPtr then receives null and supplies
		// whatever handle it yields for that case.
		return calculateViaRoute(wayPoints, basePositions, basePositionIndices, null);
	}

	/**
	 * Provides the same functionality as
	 * {@link #calculateViaRoute(NativeArray, NativeArray, int[])}, with an
	 * additional observer that allows to interrupt route calculation.
	 *
	 * @param observer
	 *          Observer that will be notified about the progress of route calculation
	 */
	public static Result<MatchedWayPointArray> calculateViaRoute(NativeArray<WayPoint> wayPoints,
			NativeArray<Position> basePositions, int[] basePositionIndices, Observer observer) throws NavigationException {
		// A route needs at least two way points. Fewer than two, a null array, or a null first
		// element makes the method return null without calling native code.
		if ((wayPoints != null) && (wayPoints.size() >= 2)) {
			WayPoint wayPoint = wayPoints.get(0);
			if (wayPoint != null) {
				// Native code receives the pointer of the first element and walks the rest of the
				// array from there. basePositions is optional: when it is null or empty, a zero
				// pointer and a count of 0 are sent, otherwise its size is sent as the number of base positions.
				// basePositionIndices is passed unchanged and keeps the index+1 convention
				// described above, where 0 means no base position.
				boolean hasBasePositions = (basePositions != null) && (basePositions.size() > 0);
				long handle = calculateViaRouteJNI(WayPoint.getCPtr(wayPoint),
						hasBasePositions ? Position.getCPtr(basePositions.get(0)) : 0,
						hasBasePositions ? basePositions.size() : 0, basePositionIndices, Observer.getCPtr(observer));
				// A zero handle means that no result struct was produced, and this is reported as
				// a NullPointerException, not as a NavigationException.
				if (handle == 0) {
					throw new NullPointerException("calculateRouteJNI returned 0!");
				}

				long addressOfResultStruct = Result.getAddressOfResultStruct(handle);
				if (addressOfResultStruct == 0) {
					throw new NullPointerException("getAddressOfResultStruct returned 0!");
				}

				return new Result<MatchedWayPointArray>(handle, true,
						new MatchedWayPointArray(addressOfResultStruct, true));
			}
		}
		// Reached only when the way point checks above fail. Callers must handle null as well as
		// exceptions.
		return null;
	}

	private static native long calculateViaRouteJNI(long me, long basePositions, long arrayLen, int[] indexArray, long observerHandle) throws NavigationException;

	/**
	 * Create a route from the given SVPWayPoints.<br />
	 * <br />
	 * Due to the missing informations within the SVPWayPoints about which
	 * maps are necessary to calculate the routes, a complete route
	 * calculation in the buffered way is not possible here.
	 * This means, the affected maps need to be loaded by the application first.
	 *
	 * @param calculationMode
	 *      {@link SVPWayPoint#getRoutingMode()}
	 * @param wayPoints
	 *      See the SVPWayPoint-Array within {@link SVPFile}
	 * @param hService
	 *      DIRECT connection to calculating service. The handle gets returned by
	 *      {@link com.garteren.navigation.segment.SegmentSDK#connectCalculatingService(String, String, String, boolean)}.
	 *      The connection MUST be disconnected at the end with the correspondent
	 *      method {@link com.garteren.navigation.segment.SegmentSDK#disconnectCalculatingService(long)}.
	 * @param sessionHandle
	 *      Session handle of the map
	 */
	public static void createRouteFromSVPPoints(int calculationMode, SVPWayPointArray wayPoints,
			long hService, long sessionHandle) throws NavigationException {
		// Uses the same rule as calculateViaRoute: at least two way points and a non-null first
		// element, otherwise nothing happens and no error is reported. Native code receives only
		// the first element's pointer and reads the array from it.
		if ((wayPoints != null) && (wayPoints.size() >= 2)) {
			SVPWayPoint wayPoint = wayPoints.get(0);
			if (wayPoint != null) {
				createRouteFromSVPPointsJNI(calculationMode, SVPWayPoint.getCPtr(wayPoint),
					hService, sessionHandle);
			}
		}
	}

	private static native void createRouteFromSVPPointsJNI(int calculationMode, long wayPoints,
			long hService, long sessionHandle) throws NavigationException;

	/**
	 * Searches for a town.
	 *
	 * @param request
	 *      containing the town and optional postcode
	 * @param mapParBits
	 *      If the corresponding bit is set, this map will be searched
	 *
	 * @return search results
	 */
	public static SearchResults searchTown(SearchRequest request, int mapParBits) throws NavigationException {
		// By default the search also covers neighbouring maps, because searchInNeighbours is true.
		return searchTown(request, mapParBits, true);
	}

	public static native SearchResults searchTown(SearchRequest request, int mapParBits, boolean searchInNeighbours) throws NavigationException;

	/**
	 * Searches for a street within the given town result.
	 */
	public static native SearchResults searchStreet(SearchRequest request, int mapParBits, SearchResult town) throws NavigationException;

	/**
	 * Searches for a crossing of the given street result.
	 */
	public static native SearchResults searchCrossing(SearchRequest request, int mapParBits, SearchResult street) throws NavigationException;

	/**
	 * Searches for a house number within the given town and street results.
	 */
	public static native SearchResults searchHouseNr(SearchRequest request, int mapParBits, SearchResult town, SearchResult street) throws NavigationException;

	/**
	 * Searches postcode sequences via the SDK. <br />
	 * The SDK restricts the length of the searched postcode sequence to a maximum
	 * digit number from 1 to 6. For <b>example</b> the postcode sequence for
	 * Karlsruhe is 76100 while the postcode sequence for Waldbronn is 76157. So
	 * searching "Karlsruhe" or "Waldbronn" would return either 76100 or 76157
	 * as result. These two postcode sequences represent .1 digit postcode
	 * sequences area's that match "Karlsruhe" or "Waldbronn". With a .2 digit
	 * result the postcode sequence for Karlsruhe is "76" and the sequence for
	 * "Waldbronn" is "76". So searching for "Karlsruhe" or "Waldbronn" would
	 * return both "76". If the length of the searched postcode sequence is set
	 * to 6 digit, the result will be the 6- or shorter digit postcode sequence.
	 * The digit length restriction starts to count from the first digit of the
	 * postcode sequence. <br />
	 * <br />
	 *
	 * @param request
	 *            specifing the search for postcode sequence with or without town
	 * @param candidateOffset
	 *            offset in the result list
	 * @param onlyEqualDigits
	 *            Search flag
	 * @param searchTownCode
	 *            Search for internal town codes instead of real postcode
	 *            sequences.
	 * @param maxDigits
	 *            restricting the search name length to the desired digit number.
	 *            <br />
	 *            For example the postcode sequence for postcode search result
	 *            "Karlsruhe" is 76100 and for "Waldbronn" is 76157. The number
	 *            of digits that match the areas of postcode candidates is 1,
	 *            because the "7" of the postcode sequence "76xxx". So searching
	 *            "Waldbronn" or "Karlsruhe" would both return result with postal
	 *            code "76". The result of the search "Waldbronn" would still
	 *            also return candidate "Waldbronn", but only for searching
	 *            postcode sequence 76157 which is a sequence of 5 digits. Set
	 *            this parameter to -1 for unspecified, always the longest
	 *            possible search term.
	 */
   public static native SearchResults searchPostcode(SearchRequest request, int candidateOffset, boolean onlyEqualDigits, boolean searchTownCode, int maxDigits) throws NavigationException;

	/**
	 * Searches postcodes. Via flag you get results at other countries.
	 *
	 * @param request
	 *            Search request including search name and starting position
	 * @param mapParBits
	 *            Bit field for maps to be searched
	 * @param onlyEqualDigits
	 *            Search flag
	 * @param searchTownCode
	 *            Signals that its not normal search for real postcodes, but for internal town codes.
	 */
	public static SearchResults searchPostcode(SearchRequest request, int mapParBits, boolean onlyEqualDigits, boolean searchTownCode)
			throws NavigationException {
		// A maxDigits of -1 asks for the longest possible postcode sequence and places no limit on
		// the number of digits.
		return searchPostcode(request, mapParBits, onlyEqualDigits, searchTownCode, -1);
	}

	/**
	 * Returns a search result item.
	 * A result handle is returned by e.g. {@link #searchTown(SearchRequest, int)}.
	 *
	 * @param resultHandle
	 *            the result handle returned by a search method
	 * @param itemOffset
	 *            offset for the values within the result set
	 */
	public static Result<SearchResult> getResult(int resultHandle, int itemOffset, boolean releaseHandle) throws NavigationRuntimeException {
		// releaseHandle is passed through as the native "translated" argument. The Java name and
		// the native name differ, but the value is the same boolean.
		long handle = getResultJNI(resultHandle, itemOffset, releaseHandle);

		if (handle == 0) {
			throw new NullPointerException("getResultJNI returned 0!");
		}

		long addressOfResultStruct = Result.getAddressOfResultStruct(handle);
		if (addressOfResultStruct == 0) {
			throw new NullPointerException("getAddressOfResultStruct returned 0!");
		}

		return new Result<SearchResult>(handle, true, new SearchResult(addressOfResultStruct, true));
	}

   private static native long getResultJNI(int resultHandle, int itemOffset, boolean translated) throws NavigationRuntimeException;

	/**
	 * Returns the distance with the appropriate unit (km or miles) and the local
	 * decimal separator. This system procedure makes it easier to display units
	 * of distance, see {@link #getMetric()} and {@link #setMetric(int)}.
	 *
	 * @param distanceInMeters
	 *            distance in [m] to be formatted, negative values for feet
	 */
	public static String getLocalizedDistanceString(long distanceInMeters, boolean showUnit) {
		// Always formats meters, because inKilometers is false, and always uses an empty language
		// string.
		return getLocalizedDistanceString(distanceInMeters, showUnit, false, "");
	}

	/**
	 * Returns the distance with the appropriate unit (km or miles) and the local
	 * decimal separator. This system procedure makes it easier to display units
	 * of distance, see {@link #getMetric()} and {@link #setMetric(int)}.
	 *
	 * @param distance
	 *            distance to be formatted, negative values for feet
	 * @param inKilometers
	 *            <code>true</code> if <id>distance</id> is given in kilometes, otherwise meters
	 */
	public static String getLocalizedDistanceString(long distance, boolean showUnit, boolean inKilometers, String language) {
		// The decimal separator is taken from the default-locale DecimalFormat on each call, so a
		// locale change takes effect on the next call. The cast assumes the default NumberFormat
		// instance is a DecimalFormat.
		char decimalSeparator = ((DecimalFormat)DecimalFormat.getInstance()).getDecimalFormatSymbols().getDecimalSeparator();
		// Narrowing to int keeps only the low 32 bits. Distances beyond the int range, about ±2.1
		// billion, wrap around, and negative values keep their feet meaning.
		int distanceInMeters = (int)distance;
		try {
			// showUnit fills the usefloatformat slot and inKilometers fills the distfilled slot of
			// the native method, in that order.
			return getLocalizedDistanceString(distanceInMeters, showUnit, inKilometers, language, decimalSeparator);
		} catch (NavigationException e) {
			// A formatting failure is swallowed and produces an empty string, so callers cannot
			// tell an error apart from an empty result.
			return "";
		}
	}

	 /**
	 *  Converts a provided distance to the language or country dependent string format of the currently active profile. This includes the number of decimal places, languages and the country-dependent decimal separator (period or comma) or the metric or imperial unit.<br />
	 *<ul>
	 *<li>{@link #setLanguage(String)} and {@link #setMetric(int)} needs to be set.</li>
	 *<li>The currently set decimal separator (.,) will be used for conversion.  The setting needs to be retrieved by an earlier call of {@link DecimalFormatSymbols#getDecimalSeparator()}.</li>
	 *<li>String and float formats:
	 *	<ul><li>Imperial units (1 mile, 7 feet): Set Parameter distFilled = 1</li>
	 *	<li>Metric units (1 kilometre,  950 meters): Set Parameter distFilled = 0</li>
	 *	</ul>
	 *</li>
	 *</ul>
	 *
	 * @param distance
	 *            given distance in meters
	 * @param usefloatformat
	 *            <code>true</code> if format should be float e.g. (1,7 km)
	 * @param distfilled
	 *            <code>true</code> if orignal format and not float format is requested
	 * <br/>
	 * @param language
	 * 			  Language to be used
	 * <br/>
	 * @param decimalsep
	 * 		      Decimal seperator to be used
	 *
	 * @return Returns a dynamic result. That means the call of this function
	 * 		   returns the formated distance with only one decimal.<br /><br/>
	 * 		   
	 * Examples<br/>
	 * <ul>
	 * <li> distance 123 m   = 123 m   / no float format </li> 
	 * <li> distance 1501 m  = 1.501 m / float format</li> 
	 * <li> distance 2834931 m = 2.835 km / float format </li>
	 * </ul>
	 */
	public static native String getLocalizedDistanceString(int distance, boolean usefloatformat, boolean distfilled, String language, char decimalsep) throws NavigationException;

	/**
	 * Returns the localized name of the unit used for the given unit category.
	 *
	 * @param unitCategory
	 *            id of a {@link UnitCategory}
	 */
	public static native String getLocalizedUnitName(int unitCategory, boolean metric) throws NavigationException;

	/**
	 * Converts a value into the localized unit of the given unit category.
	 *
	 * @param unitCategory
	 *            id of a {@link UnitCategory}
	 */
	public static native double getLocalizedUnitValue(int unitCategory, boolean metric, double value) throws NavigationException;

	/**
	 * Returns a readable description of the given error code.
	 */
	public static native String getErrorDescription(SDKErrorCode errorCode) throws NavigationException;

	/**
	 * Returns the structure with further information about the current routing
	 * options.
	 */
	public static Result<RouteOptions> getRoutingOptions() throws NullPointerException, NavigationException {
		// This getter follows the handle, then struct address, then wrapper pattern. A zero at
		// either step throws a NullPointerException.
		long handle = SDKGetRoutingOptionsJNI();

		if (handle == 0) {
			throw new NullPointerException("SDKGetRoutingOptions returned 0!");
		}

		long addressOfResultStruct = Result.getAddressOfResultStruct(handle);
		if (addressOfResultStruct == 0) {
			throw new NullPointerException("getAddressOfResultStruct returned 0!");
		}

		return new Result<RouteOptions>(handle, true, new RouteOptions(addressOfResultStruct, true));
	}

	private static native long SDKGetRoutingOptionsJNI() throws NavigationException;

	/**
	 * Sets the structure with the current routing options. If routing paramters are
	 * changed a route calculation needs to be started again. The routing
	 * parameters based on XServer can be queried.
	 *
	 * @param routingOptions
	 *            routing options structure that will be transfered
	 *            into internal structures.
	 */
	public static void setRoutingOptions(RouteOptions routingOptions) throws NavigationException {
		// The options are passed by native pointer. A route must be recalculated before changed
		// options apply to it.
		SDKSetRoutingOptionsJNI(RouteOptions.getCPtr(routingOptions));
	}

	private static native void SDKSetRoutingOptionsJNI(long routingOptions) throws NavigationException;

	/**
	 * Returns the structure with further information about the current lorry routing options.
	 */
	public static Result<LorryOptions> getLorryOptions() throws NullPointerException, NavigationException {
		// Uses the same handle and struct address pattern as getRoutingOptions, with the same
		// NullPointerException for a zero at either step.
		long handle = SDKGetLorryOptionsJNI();

		if (handle == 0) {
			throw new NullPointerException("SDKGetLorryOptions returned 0!");
		}

		long addressOfResultStruct = Result.getAddressOfResultStruct(handle);
		if (addressOfResultStruct == 0) {
			throw new NullPointerException("getAddressOfResultStruct returned 0!");
		}

		return new Result<LorryOptions>(handle, true, new LorryOptions(addressOfResultStruct, true));
	}

	private static native long SDKGetLorryOptionsJNI() throws NavigationException;

	/**
	 * Sets the structure with the current lorry options
	 *
	 * @param lorryOptions
	 *            structure with the current lorry options that will be transfered
	 *            into internal structures.
	 */
	public static void setLorryOptions(LorryOptions lorryOptions) throws NavigationException {
		// Passed by native pointer. Unlike setNavigationSettings, a zero pointer is not checked on
		// the Java side.
		SDKSetLorryOptionsJNI(LorryOptions.getCPtr(lorryOptions));
	}

	private static native void SDKSetLorryOptionsJNI(long lorryparam) throws NavigationException;

	/**
	 * Reads in the given route cal file data, information are extracted and
	 * internal structures for route guiding are set up. The route is only loaded,
	 * but not displayed on map, no POIs will be searched and no navigation is
	 * triggered.
	 *
	 * @param calFileData
	 *            'cal' file as xml string
	 * @param target
	 *            target position how the route should be handled internally, the
	 *            poi is really to be navigated to
	 */
	public static void loadRoute(String calFileData, TargetDescription target) throws NavigationException {
		// The target is passed as a native pointer next to the XML text.
		SDKLoadRouteJNI(calFileData, TargetDescription.getCPtr(target));
	}

	private static native void SDKLoadRouteJNI(String calFileData, long target) throws NavigationException;

	/**
	 * This function delivers the description of the maneuver point for the
	 * supplied point index and matched route index.
	 *
	 * @param matchedRouteIndex
	 *            index of row in the RoutePointArray of the maneuver point
	 * @param maneuverIndex
	 *            maneuver point index within the RoutePointArray of the supplied
	 *            matchedRouteIndex
	 * @return maneuver point description
	 */
	public static Result<ManeuverDescription> getManeuverPoint(int matchedRouteIndex, int maneuverIndex) throws NullPointerException,
			NavigationException {
		// A zero handle, for example for an index that has no maneuver, is reported as a
		// NullPointerException.
		long handle = SDKGetManeuverPointJNI(matchedRouteIndex, maneuverIndex);

		if (handle == 0)
			throw new NullPointerException("SDKManeuverPointJNI returned 0!");

		long addressOfResultStruct = Result.getAddressOfResultStruct(handle);
		if (addressOfResultStruct == 0) {
			throw new NullPointerException("getAddressOfResultStruct returned 0!");
		}

		return new Result<ManeuverDescription>(handle, true, new ManeuverDescription(addressOfResultStruct, true));
	}

	private static native long SDKGetManeuverPointJNI(int matchedRouteIndex, int maneuverIndex) throws NavigationException;

	/**
	 * Creates a fixed simulation file, the guidance simulation is used for
	 * simulation and testing purpose only (no time restrictions). The simulation
	 * file is created with fixed travel speeds depending on the previously loaded
	 * road parameters file.<br />
	 *
	 * @param newSimFile
	 *            filename for the simulation file
	 */
	public static void createGPSSimulation(File newSimFile) throws NavigationException {
		// The path is made absolute before the native call, and a null File throws a
		// NullPointerException.
		createGPSSimulation(newSimFile.getAbsolutePath());
	}

	public static native void createGPSSimulation(String newSimFile) throws NavigationException;

	/**
	 * Gets the current settings for navigation - guidance.<br />
	 * <br />
	 *
	 * @return the current {@link NavigationSettings}
	 */
	public static Result<NavigationSettings> getNavigationSettings() throws NullPointerException, NavigationException {
		// Uses the same handle and struct address pattern as the other Result getters.
		long handle = SDKGetNavigationSettingsJNI();

		if (handle == 0) {
			throw new NullPointerException("GetNavigationSettingsJNI returned 0!");
		}

		long addressOfResultStruct = Result.getAddressOfResultStruct(handle);
		if (addressOfResultStruct == 0) {
			throw new NullPointerException("getAddressOfResultStruct returned 0!");
		}

		return new Result<NavigationSettings>(handle, true, new NavigationSettings(addressOfResultStruct, true));
	}

	private static native long SDKGetNavigationSettingsJNI() throws NavigationException;

	/**
	 * Set the current settings for navigation - guidance. This call should happen
	 * after a route was loaded or calculated.
	 *
	 * @param navigationSettings
	 *            Parameters
	 */
	public static void setNavigationSettings(NavigationSettings navigationSettings) throws NavigationException {
		// A zero pointer is rejected before the native call, so the settings object must still be
		// backed by native memory.
		long navigationSettingsPtr = NavigationSettings.getCPtr(navigationSettings);

		if(navigationSettingsPtr == 0)
			throw new NullPointerException("NavigationSettings.getCPtr returned 0!");

		SDKSetNavigationSettingsJNI(navigationSettingsPtr);
	}

	private static native void SDKSetNavigationSettingsJNI(long currentSettings) throws NavigationException;

	/**
	 * Gets the guidance information to a given GPS position. An input gps position is map matching if triggered in the map settings.
	 * @param gpsData
	 *            the current GPS data
	 * @return The guidance information
	 */
	public static Result<NavigationInformation> getGuidanceInformation(GPSData gpsData)
			throws NavigationException, NullPointerException {
		// A GPSData without a native pointer is rejected before any native work is done.
		long nativeGpsData = GPSData.getCPtr(gpsData);
		if(nativeGpsData == 0)
			throw new NullPointerException("GPSData.getCPtr returned 0!");

		// The second argument, dataAreGPS, is always 0 from this method.
		long handle = SDKGetGuidanceInformationJNI(nativeGpsData, 0);
		if (handle == 0) {
			throw new NullPointerException("SDKGetGuidanceInformationJNI returned 0!");
		}

		long addressOfResultStruct = Result.getAddressOfResultStruct(handle);
		if (addressOfResultStruct == 0) {
			throw new NullPointerException("getAddressOfResultStruct returned 0!");
		}

		return new Result<NavigationInformation>(handle, true, new NavigationInformation(addressOfResultStruct, true));
	}

	private static native long SDKGetGuidanceInformationJNI(long addressOfGpsData, int dataAreGPS) throws NavigationException;

	/**
	 * Function to check if it is a tunnel
	 * @param navigationInformation
	 * @param gpsData
	 * @return True if it is a tunnel, else false
	 * @throws NavigationException
	 */
	public static boolean checkIfTunnel(NavigationInformation navigationInformation,
			GPSData gpsData) throws NavigationException, NullPointerException {
		// Both native pointers are checked for zero before the native call, the guidance
		// information first and the GPS data second.
		long navinfo = NavigationInformation.getCPtr(navigationInformation);
		if(navinfo == 0)
			throw new NullPointerException("NavigationInformation.getCPtr returned 0!");

		long gps = GPSData.getCPtr(gpsData);
		if(gps == 0)
			throw new NullPointerException("GPSData.getCPtr returned 0!");

		return SDKCheckIfTunnelJNI(navinfo, gps);
	}

	private static native boolean SDKCheckIfTunnelJNI(long navigationInformation, long gpsData) throws NavigationException;

	/**
	 * Provides the route from the current guidance position to the destination,
	 * it is in the native format of the XServer. This function is similar wo
	 * {@link #getRouteTraceAhead(boolean)} but without delayed route data.
	 * <br />
	 * <br />
	 *
	 * @return handle to a result structure containing the requested trace.
	 */
	public static Result<Trace> getRouteTrace() throws NavigationException, NullPointerException {
		// A zero handle or struct address throws a NullPointerException. The returned Trace can be
		// released with freeRouteTrace.
		long handle = SDKGetRouteTraceJNI();

		if (handle == 0) {
			throw new NullPointerException("SDKGetRouteTraceJNI.getCPtr returned 0!");
		}

		long addressOfResultStruct = Result.getAddressOfResultStruct(handle);
		if (addressOfResultStruct == 0) {
			throw new NullPointerException("getAddressOfResultStruct returned 0!");
		}

		return new Result<Trace>(handle, true, new Trace(addressOfResultStruct, true));
	}

	private static native long SDKGetRouteTraceJNI() throws NavigationException;

	/**
	 * Provides the route from the current guidance position to the destination,
	 * it is in the native format of the XServer. This is similar wo
	 * <code>getRouteTrace</code> but also provides a way to request a delayed
	 * route (useful for path highlights). <br />
	 * <br />
	 *
	 * @param delayed
	 *            {@code false} for the current situation<br />
	 *            {@code true} for a trace behind the route point therefore the
	 *            starting point of the trace can be a couple of seconds behind the
	 *            current position (determined by the guidance engine). This can
	 *            be used for highlighting the route up to a certain point (use
	 *            this one!)
	 *
	 * @return handle to a result structure containing the requested trace.
	 */
	public static Result<Trace> getRouteTraceAhead(boolean delayed) throws NavigationException, NullPointerException {
		// The delayed flag selects a trace that starts a few seconds behind the current position,
		// which is meant for highlighting the route already driven.
		long handle = SDKGetRouteTraceAheadJNI(delayed);

		if (handle == 0) {
			throw new NullPointerException("SDKGetRouteTraceJNI.getCPtr returned 0!");
		}

		long addressOfResultStruct = Result.getAddressOfResultStruct(handle);
		if (addressOfResultStruct == 0) {
			throw new NullPointerException("getAddressOfResultStruct returned 0!");
		}

		return new Result<Trace>(handle, true, new Trace(addressOfResultStruct, true));
	}

	private static native long SDKGetRouteTraceAheadJNI(boolean delayed) throws NavigationException;

	/**
	 * Release the trace resource internally to free the memory.
	 *
	 * @param routeTrace
	 *            Trace (to be released)
	 */
	public static void freeRouteTrace(Trace routeTrace) throws NavigationException, NullPointerException {
		// Only a trace that is still backed by a non-zero native pointer can be released.
		long tracePtr = Trace.getCPtr(routeTrace);

		if(tracePtr == 0)
			throw new NullPointerException("Trace.getCPtr returned 0!");

		SDKFreeRouteTraceJNI(tracePtr);
	}

	private static native void SDKFreeRouteTraceJNI(long traceHandle) throws NavigationException;

	/**
	 * Provides the current route in an internal format, the calculation scenario
	 * information is lost. This is also similar to <code>getRouteTrace</code> but
	 * in an internal format, ready to be stored.
	 *
	 * @return handle to a result structure containing the requested trace.
	 */
	public static Result<RouteTraces> getRouteTraces() throws NavigationException {
		// Uses the same handle and struct address pattern as getRouteTrace, but returns the
		// internal storable format.
		long handle = SDKGetRouteTracesJNI();

		if (handle == 0) {
			throw new NullPointerException("SDKGetRouteTracesJNI.getCPtr returned 0!");
		}

		long addressOfResultStruct = Result.getAddressOfResultStruct(handle);
		if (addressOfResultStruct == 0) {
			throw new NullPointerException("getAddressOfResultStruct returned 0!");
		}

		return new Result<RouteTraces>(handle, true, new RouteTraces(addressOfResultStruct, true));
	}

	private static native long SDKGetRouteTracesJNI() throws NavigationException;

	/**
	 * Parse into a town name.
	 *
	 * @param townName
	 *            town name
	 *
	 * @return The town name parts it is parsed in, see
	 *         <code>STOCKMAL_TOWN_TYPE</code> for more information about the
	 *         parts.
	 *
	 */
	public static ParseTownNameResult parseTownName(String townName) throws NavigationException {
		// Native code returns a plain Object. A null result becomes a NullPointerException, and
		// anything else is cast, so a result of the wrong type would fail with a
		// ClassCastException.
		Object result = SDKParseTownNameJNI(townName);

		if (result == null) {
			throw new NullPointerException("SDKParseTownNameJNI NULL!");
		}

		return (ParseTownNameResult)result;
	}

	private static native Object SDKParseTownNameJNI(String townName) throws NavigationException;


	/**
	 * Get the position of an exact address.
	 *
	 * @param address
	 *            target address description
	 *
	 * @return The exact position and corresponding roadmatched one.
	 */
	public static GeoCodeResult geoCode(Address address) throws NavigationException {
		// The address must be backed by a non-zero native pointer. The native result handle is
		// then unpacked by getGeoCodeResult.
		long lAddress = Address.getCPtr(address);
		if(lAddress == 0)
			throw new NullPointerException("Address.getCPtr returned 0!");

		return getGeoCodeResult(SDKGeoCodeJNI(lAddress));
	}

   private static native long SDKGeoCodeJNI(long address) throws NavigationException;


   /**
	 * Gets the address to a position.
	 *
	 * @param position
	 *            position where geocoding is wanted
	 *
	 * @return The address of this position.
	 */
	public static GeoCodeResult inverseGeoCode(Position position) throws NavigationException, NullPointerException {
		// The position must be backed by a non-zero native pointer before inverse geocoding is
		// started.
		long positionPtr = Position.getCPtr(position);
		if(positionPtr == 0)
			throw new NullPointerException("Position.getCPtr returned 0!");

		return getGeoCodeResult(SDKInverseGeoCodeJNI(positionPtr));
	}

	private static native long SDKInverseGeoCodeJNI(long position) throws NavigationException;

	/**
	 * The native call returns at least three values: element 0 is the address pointer, element 1
	 * is the position pointer, and element 2 is an int code. Both pointers are wrapped with the
	 * flag set to true. The handle hResult is kept in the result so that it can later be passed to
	 * destroyGeoCodeResult.
	 */
	public static GeoCodeResult getGeoCodeResult(long hResult) throws NavigationException {
		long[] r = SDKGetGeoCodeResultJNI(hResult);

		Address adr = new Address(r[0], true);
		Position p = new Position(r[1], true);

		// Element 2 is narrowed from long to int before it is stored.
		return new GeoCodeResult(adr, p, (int)r[2], hResult);
   }

	private static native long[] SDKGetGeoCodeResultJNI(long hResult) throws NavigationException;

	/**
	 * Takes the same handle that getGeoCodeResult stored. Using the handle again after this call
	 * refers to a destroyed native result.
	 */
	public static void destroyGeoCodeResult(long hResult) throws NavigationException {
		SDKDestroyGeoCodeResultJNI(hResult);
	}

	private static native void SDKDestroyGeoCodeResultJNI(long result) throws NavigationException;

	/**
	 * The application needs to inform the SDK about road sections the end user is attempted to select. The information is used to match the touch points to roads to improve the relevance for matching candidates. The information is valid for a small area plus the distance travelled. The removeRoadMatchInformation is used to indicate that a user turned a corner.
	 *
	 * @param wayPoint WayPoint describing a valid road section the user tried to select.
	 */
	public static Result<RoadMatchInformation> matchRoad(WayPoint wayPoint) throws NavigationException, NullPointerException {
		// The way point pointer is not checked on the Java side. A zero handle from native code
		// throws a NullPointerException.
		long m = SDKMatchRoadJNI(WayPoint.getCPtr(wayPoint));
		if(m == 0)
			throw new NullPointerException("SDKMatchRoadJNI returned 0!");

		long addressOfResultStruct = Result.getAddressOfResultStruct(m);

		if (addressOfResultStruct == 0) {
			throw new NullPointerException("getAddressOfResultStruct returned 0!");
		}

		return new Result<RoadMatchInformation>(m, true, new RoadMatchInformation(addressOfResultStruct, true));
	}

	private static native long SDKMatchRoadJNI(long matchedWayPoint) throws NavigationException;

	/**
	 * Adds a POI path to internal manager. The maps will be used to provide POI
	 * information. The paths are used from first to last, the final element has
	 * always precedence.
	 *
	 * @param path
	 *            path will be added to be used by map manager.
	 */
	public static void addPOIPath(File path) throws NavigationException {
		// POI paths are used in the order they are added, and the path added last takes
		// precedence.
		addPOIPath(path.getAbsolutePath());
	}

	public static native void addPOIPath(String newPath) throws NavigationException;

	/**
	 * Removes a POI path from internal list. The maps will be used to provide POI
	 * information. No more POIs will be provided from a map in this location.
	 *
	 * @param path
	 *            path will be removed and not be used by map manager anymore.
	 */
	public static void removePOIPath(File path) throws NavigationException {
		// The path is made absolute, so it must resolve to the same absolute string that was used
		// when it was added.
		removePOIPath(path.getAbsolutePath());
	}

	public static native void removePOIPath(String newPath) throws NavigationException;

	/**
	 * Removes a direct map path from internal list.
	 * Maps which are delivered directly
	 * (no XServer processing) will not be available anymore.
	 *
	 * @param path - path will not be used by map manager
	 */
	public static void removeMapPath(File path) throws NavigationException {
		// Works like removePOIPath but acts on the direct map path list.
		removeMapPath(path.getAbsolutePath());
	}

	public static native void removeMapPath(String newPath) throws NavigationException;

	/**
	 * Adds a direct map path to internal list.
	 * Maps which are delivered directly
	 * (no XServer processing) will be available when order is reloaded.
	 *
	 * @param path - new path will be added to be used by map manager
	 */
	public static void addMapPath(File path) throws NavigationException {
		// Maps under the added path become available only when the order is reloaded.
		addMapPath(path.getAbsolutePath());
	}

	public static native void addMapPath(String newPath) throws NavigationException;

	/**
	 * Searches in all maps given in <i>mapParBits</i> for POIs in the given area.
	 *
	 * @param mapParBits
	 * 					map bit flags. bit no. (from table): 1, 2, 3, 4, 5,
	 * 		            0 0 0 0 0 POIs from all layers are found within the area.<br />
	 * 		            <br />
	 * 		            0 0 0 0 1 Only POIs in map number 2 are found within the area (second map of the [whole_list] in the xmm file).<br />
	 * 		            <br />
	 * 		            1 0 0 0 1 POIs in map number 1 and 5 are found within the area (first and fifth map of the [whole_list] in the xmm file).<br />
	 * 		            <br />
	 * 		            1 1 1 1 1 POIs in all maps are found within the area.<br />
	 * @param request
	 * 					the request including the relevant information
	 * @param resultCapacity
	 * 					result capacity
	 */

	public static POISearchResults searchPOI(int mapParBits, POISearchRequest request, int resultCapacity) throws NavigationException {
		// The request must be backed by a non-zero native pointer. mapParBits selects the maps to
		// search, and 0 searches all layers.
		long pSearchRequest = POISearchRequest.getCPtr(request);
		if(pSearchRequest == 0)
			throw new NullPointerException("SearchRequest.getCPtr returned 0!");

		return SDKSearchPOIJNI(mapParBits, pSearchRequest, resultCapacity);
	}

	private static native POISearchResults SDKSearchPOIJNI(int mapParBits, long pSearchrequest, int resultCapacity) throws NavigationException;

	/**
	 * Gets the POIResult by oppgiven ResultHandle & offset.
	 *
	 * @param handle
	 * 			ResultHandle
	 * @param offset
	 * 			offset
	 * @return
	 * 			its the POI for getting e.g. title, position, description and other information from this POI.
	 */
	public static Result<POISearchResult> getPOIResult(long handle, long offset) throws NavigationRuntimeException,
			NullPointerException {
		// A zero pointer for a handle and offset pair throws a NullPointerException, as it does in
		// the other Result getters.
		long ptr = SDKGetPOIResultJNI(handle, offset);
		if (ptr == 0) {
			throw new NullPointerException("SDKGetPOIResultJNI returned 0!");
		}

		long addressOfResultStruct = Result.getAddressOfResultStruct(ptr);
		if (addressOfResultStruct == 0) {
			throw new NullPointerException("getAddressOfResultStruct returned 0!");
		}
		// The wrapper keeps both the per-item pointer and its struct address.
		return new Result<POISearchResult>(ptr, true, new POISearchResult(addressOfResultStruct, true));
	}

	private static native long SDKGetPOIResultJNI(long handle, long offset) throws NavigationRuntimeException;

	/**
	 * Finalize the search for POIs.
	 *
	 * @param poiResultHandle
	 *            handle of POI search (to be destructed)
	 */
	public static native void destroyPOISearchResult(long poiResultHandle) throws NavigationException;

	/**
	 * Finalize the search and destruct handle.
	 *
	 * @param resultHandle
	 *            handle from e.g. getPOIResult
	 */
	public static native void destroySearchResult(long resultHandle) throws NavigationException;

   /**
	 * Returns number of result elements.
	 *
	 * @param resultHandle
	 *            the result handle
	 * @return Number of elements
	 */
	public static native int getResultCount(long resultHandle) throws NavigationException;

   /**
	 * Get POI layer index by its name.
	 *
	 * @param layerName
	 *            Name of the layer
	 * @return layer index or -1 if not found
	 */
	public static native int getPOILayerByName(String layerName) throws NavigationException;

   /**
	 * Get total number of POI layers from all loaded maps
	 *
	 * @return Number of POI layers
	 */
	public static native int getPOILayerCount() throws NavigationException;

   /**
	 * Get POI layer name by index of map internal layer list.
	 *
	 * @param layerIndex
	 *            Index [0..POILayerCount-1]
	 * @return Layer name
	 */
	public static native String getPOILayerName(int layerIndex) throws NavigationException;

   /**
	 * Add POI layer to map by index of map internal layer list.
	 *
	 * @param layerIndex
	 *            Index [0..POILayerCount-1]
	 * @param bVisible
	 *            <code>true</code> if layer should be rendered on the screen
	 */
	public static native void showPOILayer(int layerIndex, boolean bVisible) throws NavigationException;

	/**
	 * Get POI layer item count.
	 *
	 * @param layerIndex
	 *            Index [0..POILayerCount-1]
	 * @return POI element count
	 */
	public static native int getPOIItemCount(int layerIndex) throws NavigationException;

	/**
	 * Tells the number of maneuvers in the current route.
	 *
	 * @param matchedRouteIndex
	 *            the matched route index.
	 * @return Number of Maneuven in the idenfied matched Route
	 */
   public static native int getManeuverCount(int matchedRouteIndex) throws NavigationException;

	/**
	 * Enable/disable tracking mode.
	 *
	 * The tracking mode allows to park the cursor into the focus of the map. This
	 * means the map view is preserved but always displayed centered to the
	 * current position based on the current scale value.
	 *
	 * @param bTrackingMode
	 *            <code>true</code> if tracking mode switched on, otherwise
	 *            <code>false</code> .
	 */
	public static native void trackingMode(boolean bTrackingMode, int iDelaySeconds, int iDuration) throws NavigationException;

	/**
	 * Contains the buddy position at function call the following structure is
	 * hold: <br />
	 * distance [m] 0, struct position; <br />
	 * .mapParBits = GPS map or 0 (not found) <br />
	 * <br />
	 * The buddy all the distances are computed as direct distances and may deviate
	 * significantly from road distances.
	 *
	 * @param iBuddyIndex
	 *            buddy number [0..BuddyCount-1]
	 * @param posBuddy
	 *            buddy can be positioned to this position, if NULL then hide
	 *            buddy. (Buddy distances are computed from posBuddy to my own
	 *            position)
	 */
	private static native void positionBuddy(int iBuddyIndex, long posBuddy) throws NavigationRuntimeException;

	/**
	 * Number of buddies.
	 *
	 */
	public static native int getBuddyCount() throws NavigationRuntimeException;

	/**
	 * Adds a buddy to list.<br />
	 * <br />
	 *
	 * @param sBuddyAdress
	 *            english buddy email adress
	 * @param sMailText
	 *            english text of alert eMail
	 * @return index of the affected or created buddy otherwise SDK error code.
	 */
	public static native int createBuddy(String sBuddyAdress, String sMailText) throws NavigationRuntimeException;

	/**
	 * Removes a buddy. <br />
	 * <br />
	 *
	 * @param iBuddyIndex
	 *            buddy index
	 */
	public static native void deleteBuddy(int iBuddyIndex) throws NavigationRuntimeException;

	/**
	 * Set positon of a buddy. <br />
	 * <br />
	 *
	 * @param iBuddyIndex
	 *            buddy index
	 * @param position
	 *            position of the buddy
	 */
	public static void positionBuddy(int iBuddyIndex, Position position) throws NavigationRuntimeException {
		// A null Position is turned into its native pointer by getCPtr. The native comment says a
		// null position hides the buddy.
		positionBuddy(iBuddyIndex, Position.getCPtr(position));
	}

	/**
	 * Adds a buddy alert.
	 *
	 * @param iBuddyIndex
	 *            buddy index
	 * @param iMaxDistance
	 *            alert will be sent if buddy is closer than this max distance
	 *            parameter in m
	 * @param iAlertCount
	 *            number of times the alert will be sent via mail
	 * @return index of affected buddy alert otherwise SDK error code.<br />
	 *         0 -> 1st alert entry, up to MaxAlerts for every buddy <br />
	 *         -20001 -> invalid buddy index <br />
	 *         -20002 -> invalid max distance (0..20000000m) <br />
	 *         -20003 -> invalid alert count (1..10 times) <br />
	 *         -20004 -> too many alerts, 4 maximum.
	 */
	private static native int addBuddyAlert(int iBuddyIndex, int iMaxDistance, int iAlertCount) throws NavigationRuntimeException;

	/**
	 * Adds a buddy alert.
	 *
	 * @param iBuddyIndex
	 *            buddy index
	 * @param iMaxDistance
	 *            alert will be sent if buddy is closer than this max distance
	 *            parameter in m
	 * @param alertType
	 *            type of the alert
	 * @return index of affected buddy alert otherwise SDK error code.
	 */
	public static int addBuddyAlert(int iBuddyIndex, int iMaxDistance, BuddyAlertType alertType)
			throws NavigationRuntimeException {
		// The enum is reduced to its integer id before it reaches native code. A null alertType
		// throws a NullPointerException.
		return addBuddyAlert(iBuddyIndex, iMaxDistance, alertType.getId());
	}

	/**
	 * Deletes a buddy alert. <br />
	 * <br />
	 *
	 * @param iBuddyIndex
	 *            buddy index
	 * @param iAlertIndex
	 *            index of alert for the buddy (0..2)
	 * @return index of affected buddy alert otherwise SDK error code. <br />
	 *         SDK_SUCCESS -> 0 if successful <br />
	 *         -20001 -> invalid buddy index <br />
	 *         -20005 -> buddy alert not found
	 */
	public static native int deleteBuddyAlert(int iBuddyIndex, int iAlertIndex) throws NavigationRuntimeException;

	/**
	 * Check buddy alert states depending on position.<br />
	 * <br />
	 *
	 * @param sPosition
	 *            native pointer of the position
	 */
	private static native BuddyAlertState checkBuddyAlerts(long sPosition) throws NavigationRuntimeException;

	/**
	 * Check buddy alert states depending on position.<br />
	 * <br />
	 *
	 * @param position
	 *            the position to check the alerts for
	 */
	public static BuddyAlertState checkBuddyAlerts(Position position) throws NavigationRuntimeException {
		// The Position is passed by native pointer, and no zero check is made on the Java side.
		return checkBuddyAlerts(Position.getCPtr(position));
	}

	/**
	 * Set the configuration for the traffic server, which report the travel
	 * information.
	 *
	 * @param configuration
	 *            The configuration URL of the server.
	 *
	 * @param user
	 *            The user credentials for the traffic report server (e.g., user
	 *            name).
	 */
	public static native void setTrafficSearchWebConfiguration(String configuration, String user) throws NavigationRuntimeException;

	/**
	 * Search for traffic received from the traffic server, position is not
	 * required for searching all maps around current map view location, they
	 * searched automatically.
	 *
	 * @param positionPtr
	 *            The native pointer of the position where traffic is searched in the web.
	 * @param observerPtr
	 *            The native pointer of the observer
	 */
	private static native void searchTrafficInformation(long positionPtr, long observerPtr) throws NavigationRuntimeException;

	/**
	 * Search for traffic received from the traffic server, position is not
	 * required for searching all maps around current map view location, they
	 * searched automatically.
	 *
	 * @param position
	 *            The position where traffic is searched in the web.
	 * @param observer
	 *            Observer that will be notified about the search
	 */
	 public static void searchTrafficInformation(GeoPosition position, Observer observer) throws NavigationRuntimeException {
		// The GeoPosition is first converted to a Position, then passed on as a native pointer
		// together with the observer's pointer.
		searchTrafficInformation(position.toPosition(), observer);
	 }

	 public static void searchTrafficInformation(Position position, Observer observer) throws NavigationRuntimeException {
		 // Neither pointer is checked for zero here.
		 searchTrafficInformation(Position.getCPtr(position), Observer.getCPtr(observer));
	 }

	/**
	 * Returns the traffic search results from the traffic server.
	 * @return information found in traffic list of traffic search.
	 */
	public static Result<TrafficResults> getTrafficSearchResults() {
		// Uses the same handle and struct address pattern as the other Result getters. It declares
		// no checked exception, but it can still throw a NullPointerException.
		long handle = SDKGetTrafficSearchResultJNI();

		if (handle == 0) {
			throw new NullPointerException("SDKGetTrafficSearchResultJNI returned 0!");
		}

		long addressOfResultStruct = Result.getAddressOfResultStruct(handle);
		if (addressOfResultStruct == 0) {
			throw new NullPointerException("getAddressOfResultStruct returned 0!");
		}

		return new Result<TrafficResults>(handle, true, new TrafficResults(addressOfResultStruct, true));
	}

	private static native long SDKGetTrafficSearchResultJNI() throws NavigationRuntimeException;

	public static native void refreshTrafficTracesAndIcons(boolean showTmcTraffic) throws NavigationRuntimeException;

	/**
	 * Remove the received traffic traces.
	 */
	public static native void removeTrafficTraces() throws NavigationRuntimeException;

	/**
	 * Returns the traffic delay on the route.
	 */
	public static native int getTrafficDelayOnRoute(boolean delayed, int routeIndex) throws NavigationRuntimeException;

	/**
	 * Image from e.g. camera shall be shown on the map.<br />
	 * The image is described by a special name, internally a new element in buddy alerts list is added by <i>position</i>.
	 *
	 * @param sImageName
	 *            Name of the image for removal or displaying.
	 * @param posImage
	 *            geographical position in the map coordinates.
	 */
	private static native int addImage(String sImageName, long posImage) throws NavigationRuntimeException;

	/**
	 * Image from e.g. camera shall be shown on the map.<br />
	 * The image is described by a special name, internally a new element in buddy alerts list is added by <i>position</i>.
	 *
	 * @param sImageName
	 *            Name of the image for removal or displaying.
	 * @param posImage
	 *            geographical position in the map coordinates.
	 */
	public static int addImage(String sImageName, Position posImage) throws NavigationRuntimeException {
		// Returns the native result unchanged, so the caller decides whether it is an index or an
		// error code.
		return addImage(sImageName, Position.getCPtr(posImage));
	}

	/**
	 * Image from e.g. camera shall be shown on the map.<br />
	 * The image is described by a special name, internally a new element in buddy alerts list is added by <i>position</i>.
	 *
	 * @param iImageIndex
	 *            Index of the image for removal or displaying.
	 * @param posNewImage
	 *            geographical position in the map coordinates.
	 */
	private static native void positionImage(int iImageIndex, long posNewImage) throws NavigationRuntimeException;

	/**
	 * Image from e.g. camera shall be shown on the map.<br />
	 * The image is described by a special name, internally a new element in buddy alerts list is added by <i>position</i>.
	 *
	 * @param iImageIndex
	 *            Index of the image for removal or displaying.
	 * @param posNewImage
	 *            geographical position in the map coordinates.
	 */
	public static void positionImage(int iImageIndex, Position posNewImage) throws NavigationRuntimeException {
		// The image is addressed by its index, and the new position is passed as a native pointer.
		positionImage(iImageIndex, Position.getCPtr(posNewImage));
	}

	/**
	 * Delete image from list by index.
	 *
	 * @param iImageIndex
	 *            Index of the image for removal.
	 */
	public static native void deleteImage(int iImageIndex) throws NavigationRuntimeException;

	/**
	 * Delete all images.
	 */
	public static native void deleteImages() throws NavigationRuntimeException;

	/**
	 * English text describing the upcoming maneuver. Maneuver description code 0 is reported if maneuver lies further away than maneuver generator radius set by
	 * <code>SDKSetManeuverGeneratorSettings</code> provided the real maneuver is returned if distance to maneuver is smaller.<br />
	 * <br />
	 *
	 * @param navigationInformation
	 *            The guidance information that was returned by <code>getGuidanceInformation</code>.
	 * @param stringRetriever
	 *            native pointer of the string retriever for maneuver texts.
	 */
	 private static native String getManeuverTextJNI(NavigationInformation navigationInformation, long stringRetriever) throws NavigationRuntimeException;

	 /**
     * English text describing the upcoming maneuver. Maneuver description code 0 is reported if maneuver lies further away than maneuver generator radius set by
     * <code>SDKSetManeuverGeneratorSettings</code> provided the real maneuver is returned if distance to maneuver is smaller.<br />
     * <br />
     *
     * @param pGuidanceInformation
     *            The guidance information that was returned by <code>getGuidanceInformation</code>.
     * @param pStringRetriever
     *            string retriever for maneuver texts.
     */
	public static String getManeuverText(NavigationInformation pGuidanceInformation, StringRetriever pStringRetriever) throws NavigationRuntimeException {
	    // Only the string retriever is converted to a pointer. The guidance information object
	    // itself is handed to native code.
	    return getManeuverTextJNI(pGuidanceInformation, StringRetriever.getCPtr(pStringRetriever));
	}

	/**
	 * Gets the current settings for maneuver generation.
	 */
	public static Result<ManeuverGeneratorSettings> getManeuverGeneratorSettings() throws NullPointerException,
			NavigationRuntimeException {
		// Uses the same handle and struct address pattern as the other Result getters.
		long handle = SDKGetManeuverGeneratorSettingsJNI();

		if (handle == 0) {
			throw new NullPointerException("SDKGetManeuverGeneratorSettings returned 0!");
		}

		long addressOfResultStruct = Result.getAddressOfResultStruct(handle);

		if (addressOfResultStruct == 0) {
			throw new NullPointerException("getAddressOfResultStruct returned 0!");
		}

		return new Result<ManeuverGeneratorSettings>(handle, true,
				new ManeuverGeneratorSettings(addressOfResultStruct, true));
	}

	private static native long SDKGetManeuverGeneratorSettingsJNI() throws NavigationRuntimeException;

	/**
	 * Sets the current settings for maneuver generation.
	 */
	public static void setManeuverGeneratorSettings(ManeuverGeneratorSettings params)
			throws NavigationRuntimeException, NullPointerException {
		// A zero pointer is rejected before the native call.
		long newSettings = ManeuverGeneratorSettings.getCPtr(params);

		if(newSettings == 0)
			throw new NullPointerException("ManeuverGeneratorSettings.getCPtr returned 0!");

		SDKSetManeuverGeneratorSettingsJNI(newSettings);
	}

	private static native void SDKSetManeuverGeneratorSettingsJNI(long newSettings) throws NavigationRuntimeException;

	/**
	 * Returns information about a calculated (alternative) route.
	 */
	public static RouteInformation getRouteInformation(int routeIndex, int mode) {
		// Unlike the other getters, this one wraps the handle directly, with no step that derives
		// a struct address. A zero handle throws a NullPointerException.
		long handle = SDKGetRouteInformation(routeIndex, mode);

		if (handle == 0) {
			throw new NullPointerException("SDKGetAlternativeRouteInformation returned 0!");
		}

		return new RouteInformation(handle, true);
	}

	private static native long SDKGetRouteInformation(int routeIndex, int mode);

	public static void setAlternativeRouteActive(int routeIndex) {
		SDKSetAlternativeRouteActive(routeIndex);
	}

	private static native void SDKSetAlternativeRouteActive(int routeIndex);

	public static int getAlternativeRouteActive() {
		return SDKGetAlternativeRouteActive();
	}

	private static native int SDKGetAlternativeRouteActive();

	public static int getAlternativeRouteCount() {
		return SDKGetAlternativeRouteCount();
	}

	private static native int SDKGetAlternativeRouteCount();

	/**
	 * Calculates the given tour.
	 *
	 * @param observer
	 *          Observer that will be notified about the progress of the calculation
	 */
	public static CalculateTourResult calculateTour(Tour tour, Observer observer) throws CalculateTourException {
		// The observer is optional in the sense that getCPtr receives whatever the caller passes.
		// The tour is passed as a native pointer.
		long observerPtr = Observer.getCPtr(observer);
		return SDKCalculateTour(Tour.getCPtr(tour), observerPtr);
	}

	private static native CalculateTourResult SDKCalculateTour(long tour, long observer);

	/**
	 * Changes the measuring system for units of length either to kilometer (unit_kilometer) or miles (unit_statute_mile).  <br />
	 * <br />
	 *
	 * @param unitType
	 *            One of the following: <code>unit_kilometer</code> means distances specified in kilometers (km) and meters (m). <code>unit_statute_mile</code> means
	 *            distances specified in miles and feet (ft).
	 */
	public static native void setMetric(int unitType) throws NavigationException;

	/**
	 * Gets the current measuring system for units of length. The default setting for {@link #getMetric()} depends on the language set. <br />
	 * <br />
	 *
	 * @return One of the following:<br />
	 *         <code>unit_kilometer</code> means distances specified in kilometers (km) and meters (m).<br />
	 *         <code>unit_statute_mile</code> means distances specified in miles and feet (ft).
	 */
	public static native int getMetric() throws NavigationException;

	/**
	 * Get the language in which the human-readable texts (e.g. the names of the maneuvers) are returned to the application. The getLanguage function should also
	 * be called when a main route calculation is successful but alternative route calculation fails keeping the names of the maneuvers for the main route in the
	 * same language.<br />
	 * <br />
	 * The getLanguage function should be called before the route calculation because once the route calculation has started the SDK prevents further calls of
	 * the setLanguage function. The returned language character strings are coded in the format "standard locale".<br />
	 * <br />
	 *
	 * @return The name of the language represented by the IETF language tag. The first part comprises two letters (ISO 639-1 code) to designate the language,
	 *         e.g. "en" (English),"fr" (French). The second part comprises two letters (ISO 3166 code) to designate the country, e.g. "US" (United States),
	 *         "GB" (United Kingdom). In between a separator "-" is required, e.g. "en-US" or "pt-br" means Portuguese/Brazil.
	 */
	public static native String getLanguage() throws NavigationException;

	/**
	 * Set the language in which the human-readable texts e.g. names of maneuvers, should be returned to the application. Up to now the human-readable texts are in
	 * German (de), Englisch (en) and Chinese (zh). When the setLanguage function is not called german is the default setting for dll resources. The sdk will
	 * try to load a resource called <i>icd3-<deviceLanguage_CountryCode_Revision>.dll</i> when new language is set to en-UK. The revision number 3.0.6.416 is
	 * interpreted to 360416, 39.10.30 => 391030 from language string e.g. -de-1.7.0. Language location or language directories won't be modified by this function
	 * call. The language ressource needs to be copied by the caller into the program\regional\% directory
	 * (also known as program\languages\%). If a new language is set, always the configuration files like environment.ini and defaulttarget,ini will be loaded to
	 * ressource memory. <br />
	 * <br />
	 * THE COMPONENT NEEDS TO BE ON STATE "set config" while this function is called.There is no internal check.
	 *
	 * @param sNewLanguage
	 *            The language to set, e.g."en-US" or "pt-BR". The first part comprises two letters (ISO 639-1 code) to designate the language, e.g. "en" (English),"fr"
	 *            (French). The second part comprises two letters (ISO 3166 code) to designate the country, e.g. "US" (United States), "GB" (United Kingdom).
	 *            In between a separator "-" is required, e.g. "en-US" or "pt-br" means Portuguese/Brazil
	 */
	public static native void setLanguage(String sNewLanguage) throws NavigationException;

   /**
	 * Object POI has a number options to be displayed in a map or in the layer list. Transparency mode and the hiding of small objects relied on map coordinates
	 * and may be very counterintuitive in certain zoom levels. The behavior of these functions can be controlled via the two parameters "remove" or "avoid".<br />
	 * <br />
	 * <br />
	 * Transparency mode<br />
	 * Some icons are rendered partially transparent in order to disturb minimum by foreground objects (e.g. road sections). As default an "avoid" of the transparency
	 * mode applies (bStyleAvoidTransparency = 1). The "avoid" means that the transparency mode is not general but is rather evaluated in the view of the current situation
	 * (in particular with regard to the type of object / overlapping objects / backgrounds (e.g. isochrones or isodistances).<br />
	 * <br />
	 * <br />
	 * Small POIs suppression /<br />
	 * The suppression of small POI objects is relevant especially in State-wide and global map views and intended to pursue at the same time clear center knowledge.
	 * consequence is that some POI objects stop to be seen if necessary at least as of the magnification level 11.<br />
	 * <br /><br />
	 * With the ending of an object is meant here either an operation symbol or the associated monitor line at low zoom levels
	 * <br /><br />
	 * State the POI point in the source coordinate system of the map, e.g. inmercator.<br />
	 * <br />
	 * Since the POI object suppression also applies is for all supported map formats and the minimum distance of two POIs in the data is potentially different
	 * not guarantees that all objects are seen at least from a certain magnification level.
	 *
	 * @param iLayerBit
	 *            Layer bit for mode setting.
	 * @param bAvoidTransparency
	 *            <code>true</code> if transparent mode of icons should be avoided.<br />
	 *            <code>false</code> if transparent mode forbidden.
	 * @param bAvoidRemove
	 *            <code>true</code> if small icons are not removed in view.<br />
	 *            <code>false</code> if remove small icons allowed.
	 */
	public static native void setMapViewStyles(int iLayerBit, boolean bAvoidTransparency, boolean bAvoidRemove) throws NavigationException;

   /**
	 * Get styles for icons. See {@link #setMapViewStyles(int, boolean, boolean)}.
	 *
	 * @param iLayerBit
	 *            map or default bit
	 */
	public static native MapViewStyles getMapViewStyles(int iLayerBit) throws NavigationException;

	/**
	 * Saves the current route. Optional forced flush to disk.
	 */
	public static native void saveRoute(String calFileData, boolean flushRoutes) throws NavigationException;

	/**
	 * Skip current target and recalculate route to following. This function checks if there is a skip target defined in routing parameters. If it is defined,
	 * the old routing targets start and destination are switched and recalculation of current route is started.
	 */
	public static native void skipCurrentTarget() throws NavigationException;

	/**
	 * Gets the version of this SDKs API (Interface).
	 */
	public static native SDKVersion getAPIVersion() throws NavigationException;

	/**
	 * The three arrays are passed to native code unchanged. Each index describes one speed range,
	 * so the arrays are expected to line up by position.
	 */
	public static void setAutoZoomSpeedScales(boolean overwriteScaleList, int[] upperSpeed, int[] intervalMargin, int[] reducedScale) throws NavigationException {
		SDKSetAutoZoomSpeedScales(overwriteScaleList, upperSpeed, intervalMargin, reducedScale);
	}

	private static native void SDKSetAutoZoomSpeedScales(boolean overwriteScaleList, int[] upperSpeed, int[] intervalMargin, int[] reducedScale) throws NavigationException;

	/**
	 * The six margins are passed to native code in this order: transition up, transition down,
	 * margin up, margin down, trim up, trim down.
	 */
	public static void setAutoZoomScaleMargins(int scaleTransMarginUp, int scaleTransMarginDown, int scaleMarginUp,
			int scaleMarginDown, int scaleTrimUp, int scaleTrimDown) throws NavigationException {
		SDKSetAutoZoomScaleMargins(scaleTransMarginUp, scaleTransMarginDown, scaleMarginUp, scaleMarginDown, scaleTrimUp, scaleTrimDown);
	}

	private static native void SDKSetAutoZoomScaleMargins(int scaleTransMarginUp, int scaleTransMarginDown, int scaleMarginUp,
			int scaleMarginDown, int scaleTrimUp, int scaleTrimDown) throws NavigationException;

	/**
	 * The zoom and unzoom increments are passed through unchanged.
	 */
	public static void setAutoZoomSteppingValues(float autoZoomIncrement, float autoUnzoomIncrement) throws NavigationException {
		SDKSetAutoZoomSteppingValues(autoZoomIncrement, autoUnzoomIncrement);
	}

	private static native void SDKSetAutoZoomSteppingValues(float autoZoomIncrement, float autoUnzoomIncrement) throws NavigationException;

	private static native int SDKGetManeuverArrow(long ptrManeuver, long ptrCrossingView);

	public static ManeuverArrow getManeuverArrow(ManeuverDescription pointer, CrossingView crossing) {
		// The native int is mapped back to a ManeuverArrow through fromInt.
		return ManeuverArrow.fromInt(SDKGetManeuverArrow(ManeuverDescription.getCPtr(pointer), CrossingView.getCPtr(crossing)));
	}

	/**
	 * Converts a heading by mirroring it at 45 degrees (90 - heading), shifted into the positive range.
	 */
	public static short convertGeoHeading(int heading) {
		// Example: a heading of 30 gives 60, and a heading of 180 gives -90, which becomes 270
		// after the shift.
		int converted = 90 - heading;
		// 360 is added only once. Headings from -269 to 450 therefore land in 0..359, while inputs
		// outside that range can fall outside it. For example, -300 gives 390.
		return (short) (converted < 0 ? converted + 360 : converted);
	}

	/**
	 * The function transforms a country code (alpha-3 or UN code), which should be in line with ISO 3166-3, into the next country code used internally.
	 * alpha3Code (E.g. "AUT") or UNCode (E.g. "040") must have one of the following formats: a string of three digits for the UNCode format or three
	 * 3capital letters for alpha3 code format. These values may not currently be reused in any other application to prevent inconsistencies resulting
	 * from changes to the ISO specification.
	 * @param format type of country code
	 * @param countryCode The country code in the given format.
	 * @return country code used internally by the SDK.
	 */
	public static int transformCountryCodeToPtvCode(CountryCodeFormat format, String countryCode) {
		// The format enum is reduced to its id. A null format throws a NullPointerException.
		return SDKTransformCountryCodeToPtvCode(format.getId(), countryCode);
	}

	private static native int SDKTransformCountryCodeToPtvCode(int codeType, String countryCode);

	/**
	 * The function transforms the country code used internally by the SDK to a country code that is in line with ISO 3166-3 or ISO 3166-1,
	 * depending on your request.
	 * @param format Requested format of the country indicator.
	 * @param ptvCode The country code used internally by the SDK.
	 * @return alpha3Code or unCode one of
	 *                          UNCode ISO 3166-3 numeric code (three digits) of country, e.g. 380. 		
	 *                          Alpha3Code ISO 3166-3 string index (three capital letters), e.g. ITA.
	 */
	public static String transformPtvCodeToCountryCode(CountryCodeFormat format, int ptvCode) {
		// The format enum is reduced to its id, and the internal code is converted back to the
		// requested ISO form.
		return SDKTransformPtvCodeToCountryCode(format.getId(), ptvCode);
	}

	private static native String SDKTransformPtvCodeToCountryCode(int codeType, int ptvCode);

	/**
	 * Loads a customized setting for the vehicle's development. Use an external program to create and save the profile as an
	 * TEHXML file. You can define residential or commercial use saved in a separate TEHXML file. For loading of the vehicle
	 * profile into the SDK, the filename must begin with "RP_". The text string must be coded in UTF8-format.
	 * File paths is limited to 256 characters.
	 * @param filename Absolute file path to a valid TEHXML file and the file name must begin with "RP_".
	 */
	public static void loadVehicleProfile(File filename) {
		// The absolute path is passed on. The file name must still begin with "RP_" for the
		// profile to load.
		SDKLoadVehicleProfile(filename.getAbsolutePath());
	}

	private static native void SDKLoadVehicleProfile(String filename);

	/**
	 * Get the name of a vehicle profile contained in a TEHXML file.
	 *
	 * @param filename TEHXML-file. The file name must begin with "RP_".
	 */
	public static String getProfileName(File filename, String language) {
		// The absolute path and the language are passed to native code unchanged.
		return SDKGetProfileName(filename.getAbsolutePath(), language);
	}

	private static native String SDKGetProfileName(String filename, String language);

	/**
	 * The ids are the integer values that the unit methods pass to native code, so they must not
	 * be renumbered.
	 */
	public enum UnitCategory {
		LENGTH(0),
		HEIGHT(1),
		VELOCITY(2);

		private int id;

		UnitCategory(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

}

package com.garteren.navigation.segin;

/**
 * The Class StateID. Describes the different Ids of all Application states.
 */
public enum StateID {	

	/** The State invalid. */
	StateInvalid(0),	
	
	/** The State startup. */
	StateStartup(1),
	
	/** The State intro. */
	StateIntro(2),
	
	/** The State map view. */
	StateMapView(3),
	
	/** The State search. */
	StateSearchAddress(4),
	
	/** The State gps info. */
	StateGpsInfo(5),
	
	/** The State location on map. */
	StateLocationOnMap(6),
	
	/** The State preferences. */
	StatePreferences(7),
	
	/** The State ri start navigation. */
	StateRIStartNavigation(8),
	
	/** The State ri geocoding. */
	StateRIGeocoding(9),
	
	/** The State route overview. */
	StateRouteOverview(10),
	
	/** The State favorites. */
	StateFavorites(11),
	
	/** The State ri start estimation. */
	StateRIStartEstimation(12),

	/** The State address management. */
	StateAddressManagement(13),
	
	/** The State address summary. */
	StateAddressSummary(14),
	
	/** The State map preferences. */
	StateMapPreferences(15),
	
	/** The State route preferences. */
	StateRoutePreferences(16),
	
	/** The State system preferences. */
	StateSystemPreferences(17),
	
	/** The State assistants preferences. */
	StateAssistantsPreferences(18),
	
	/** The State profile overview preferences. */
	StateProfileOverviewPreferences(19),
	
	/** The State profile edit preferences. */
	StateProfileEditPreferences(20),
	
	/** The State poi warner preferences. */
	StatePOIWarnerPreferences(21),

	/** The State speedcam warner preferences. */
	StateSpeedcamWarnerPreferences(22),
	
	/** The State map design select preference. */
	StateMapDesignSelectPreference(23),
	
	/** The State map poi settings. */
	StateMapPoiSettings(24),
	
	/** The State poi category search. */
	StatePOICategorySearch(25),
	
	/** The State poi result search. */
	StatePOIResultsSearch(26),
	
	/** The State target of contacts search. */
	StateTargetOfContactsSearch(27),

	/** The State ri delete all stations. */
	StateRIDeleteAllStations(28),
	
	/** The State tour. */
	StateTour(29),
	
	/** The State stations. */
	StateStations(30),

	/** The State download base. */
	StateDownloadBase(31),

	/** The State download map. */
	StateDownloadsMap(32),

	/** The State download speaker. */
	StateDownloadsSpeaker(33),

	/** The State download misc. */
	StateDownloadsMisc(34),
	
	/** The State tts preferences. */
	StateTTSPreferences(35),
	
	/** The State shop list. */
	StateShopList(36),
	
	/** The State shop detail. */
	StateShopDetail(37),
	
	/** The State traffic. */
	StateTraffic(38),
	
	/** The State TrafficAssistant preferences. */
	StateTrafficAssistantPreferences(39),	
	
	/** The State locale preferences. */
	StateLocalePreferences(40),
	
	/** The State coord input. */
	StateCoordInput(41),
	
	/** The State ArrivalBoard preferences. */
	StateArrivalBoardPreferences(42),
	
	/** The State PetrolFilteredAssistant preferences. */
	StatePetrolFilteredAssistantPreferences(43),
	
	/** The State Mobile Data preferences. */
	StateMobileDataPreferences(44),
	
	/** The State traffic Details. */
	StateTrafficDetails(45),
	
	/** The State iDMAX. */
	StateIDMAX(45);	

	/**
	 * Numeric id of the state; ids run from 0 to 45 with no gaps, and StateIDMAX shares 45 with
	 * StateTrafficDetails, so a lookup by id can return either constant depending on search order.
	 */
	private int id;
	
	/**
	 * Enum constructor; the id is fixed per constant and is independent of ordinal(), so
	 * reordering constants does not change ids but adding one needs an explicit unused value.
	 */
	StateID(int id) {
		this.id = id;
	}
	
	/**
	 * Returns the explicit id rather than ordinal(); for StateTrafficDetails and StateIDMAX both
	 * calls yield 45.
	 */
	public int getId() {
		return id;
	}
}

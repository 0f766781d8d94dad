package com.garteren.navigation.segin;

import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.sdk.POIWarnerInfo;
import com.garteren.navigation.sdk.SignPostInfo;
import com.garteren.navigation.sdk.TruckWarnings;

/**
 * Receives the guidance events of the engine; registered with GuidanceInfoService under its id and
 * name, and called back by the engine on the UI thread.
 */
public interface NavigationListener {
	/** Key under which the engine keeps this listener; unique among the registered listeners. */
	long getId();

	/** Name of this listener, handed to the engine together with the id. */
	String getName();

	/** A route was calculated and guidance along it begins. */
	void onNavigationStarted();

	/** Guidance ended. */
	void onNavigationStopped();

	/** The last destination of the route was reached. */
	void onDestinationReached();

	/** New guidance data while a route is followed. */
	void onUpdate(NavigationInformation info);

	/** New position data while no route is followed. */
	void onTracking(NavigationInformation info);

	/** The arrow of the next manoeuvre, its distance, and the arrow of the manoeuvre after it. */
	void onManoever(ManoeverArrow arrow, int distance, ManoeverArrow nextArrow);

	/** A sign post ahead: its common direction and its arrows. */
	void onSignPost(SignPostArrow arrow, SignPostInfo info);

	/** A warner POI (e.g. a speed camera) ahead, its distance, and whether the alert is active. */
	void onRadarPOI(POIWarnerInfo info, int distance, boolean active);

	/** The vehicle entered a tunnel. */
	void onTunnelEntered();

	/** The vehicle left a tunnel. */
	void onTunnelLeft();

	/** A junction view is to be shown. */
	void onJunctionShow(int junction, boolean visible);

	/** The junction view is to be hidden. */
	void onJunctionHide();

	/**
	 * The speed limits for car and truck now and ahead: whether they are implicit, the next limits,
	 * their distances and road types, and the current velocity.
	 */
	void onSpeedLimit(int speedLimitCar, int speedLimitTruck, boolean speedLimitCarIsImplicit, boolean speedLimitTruckIsImplicit, int nextSpeedLimitCar, int nextSpeedLimitTruck,
			long distToNextSpeedLimitCar, long distToNextSpeedLimitTruck, int roadTypeOfNextSpeedLimitCar, int roadTypeOfNextSpeedLimitTruck, int currentVelocity);

	/** The vehicle entered (true) or left (false) a closed area. */
	void onClosedArea(boolean closed);

	/** A reroute was offered, done or answered. */
	void onRerouteEventOccured(RerouteEvent rerouteEvent);

	/** An area alert of the given type for the named area layer. */
	void onAreaAlert(int alertType, String areaLayerName);

	/** A country border was crossed. */
	void onBorderCrossed(int countryCodeFrom, int countryCodeTo);

	/** A buddy alert of the given type and id. */
	void onBuddyAlert(int alertType, int alertId);

	/** The truck warnings that apply now and those ahead. */
	void onTruckWarnings(TruckWarnings warnings, TruckWarnings nextWarnings);

	/** A spoken manoeuvre hint; listeners that don't speak ignore it. */
	default void onVoiceManeuverHint(String hint) {
	}
}

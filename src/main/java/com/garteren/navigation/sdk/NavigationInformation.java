/*
 * Exposes a native navigation-state record to Java through the handle jniCPtr inherited from
 * NativeObject, with each public getter or setter forwarding to a private static native method
 * keyed on that handle. Getters for nested records (positions, maneuvers, crossing views, truck
 * warnings) receive a raw native address, return null for zero, and otherwise reuse a cached
 * wrapper that is rebuilt only when the address changes. Enum-valued fields cross the boundary as
 * integer ids, are mapped back by a linear search over values(), and fall back to an ERROR
 * constant that the setters never write. The estimated arrival time is the only value derived in
 * Java, from the native time to destination.
 */
package com.garteren.navigation.sdk;

import java.security.InvalidParameterException;
import java.util.Date;

public class NavigationInformation extends NativeObject {
	/**
	 * Each buffer field holds the last wrapper its getter returned; the getter compares that
	 * wrapper's native address with a freshly fetched one to decide whether to build a new
	 * wrapper.
	 */
	private Position posBuffer;
	private Position posOnRouteBuffer;
	private Position correctedPosOnRouteBuffer;
	/**
	 * Maneuver buffers follow the same rule as the position buffers: next and second-next are
	 * cached independently, so a change in one address never rebuilds the other wrapper.
	 */
	private ManeuverDescription nextManeuverBuffer;
	private ManeuverDescription secondNextManeuverBuffer;
	/**
	 * Crossing-view caches for the next and second-next maneuver, refreshed by address comparison
	 * in their getters.
	 */
	private CrossingView nextManeuverCrossingViewBuffer;
	private CrossingView secondNextManeuverCrossingViewBuffer;
	/**
	 * Truck-warning caches for the current and next segment, kept separate so each getter can keep
	 * its own wrapper when only the other address moves.
	 */
	private TruckWarnings truckWarningsCurrentSegmentBuffer;
	private TruckWarnings truckWarningsNextSegmentBuffer;

	public NavigationInformation() {
	}

	/**
	 * A zero address returns null and leaves posBuffer as it was. A nonzero address that matches
	 * the cached wrapper returns that same object, so repeated calls give identical references. A
	 * different address gets a new Position, built with this instance as its second argument.
	 * Example: calls returning 0x100, 0x100, 0x200 give one wrapper twice, then a new one.
	 */
	public Position getPos() {
		long getPosTmpValue = getPos(jniCPtr);
		if (getPosTmpValue == 0)
			return null;
		if (Position.getCPtr(posBuffer) != getPosTmpValue)
			posBuffer = new Position(getPosTmpValue, this);

		return posBuffer;
	}

	/**
	 * Only the native address of pos is passed to native code, and posBuffer is left untouched.
	 * The next getPos sees the new address through its comparison and rebuilds the wrapper then.
	 */
	public void setPos(Position pos) {
		long _pos = Position.getCPtr(pos);
		setPos(jniCPtr, _pos);
	}

	/**
	 * Uses the same zero-means-null and address-compare caching as getPos, but against
	 * posOnRouteBuffer, so the two positions never share a wrapper.
	 */
	public Position getPosOnRoute() {
		long _tmpPosOnRoute = getPosOnRoute(jniCPtr);
		if (_tmpPosOnRoute == 0)
			return null;
		if (Position.getCPtr(posOnRouteBuffer) != _tmpPosOnRoute)
			posOnRouteBuffer = new Position(_tmpPosOnRoute, this);

		return posOnRouteBuffer;
	}

	public void setPosOnRoute(Position posOnRoute) {
		long _posOnRoute = Position.getCPtr(posOnRoute);
		setPosOnRoute(jniCPtr, _posOnRoute);
	}

	/**
	 * Same caching pattern as getPos, applied to the corrected on-route position.
	 */
	public Position getCorrectedPosOnRoute() {
		long _tmpCorrectedPosOnRoute = getCorrectedPosOnRoute(jniCPtr);
		if (_tmpCorrectedPosOnRoute == 0)
			return null;
		if (Position.getCPtr(correctedPosOnRouteBuffer) != _tmpCorrectedPosOnRoute)
			correctedPosOnRouteBuffer = new Position(_tmpCorrectedPosOnRoute, this);

		return correctedPosOnRouteBuffer;
	}

	public void setCorrectedPosOnRoute(Position correctedPosOnRoute) {
		long _correctedPosOnRoute = Position.getCPtr(correctedPosOnRoute);
		setCorrectedPosOnRoute(jniCPtr, _correctedPosOnRoute);
	}

	/**
	 * The scalar accessors from here on pass values straight through. No range or sign checks are
	 * done in Java, so any int or long reaches native code unchanged.
	 */
	public int getCourse() {
		return getCourse(jniCPtr);
	}

	public void setCourse(int course) {
		setCourse(jniCPtr, course);
	}

	public int getCourseOnRoute() {
		return getCourseOnRoute(jniCPtr);
	}

	public void setCourseOnRoute(int courseOnRoute) {
		setCourseOnRoute(jniCPtr, courseOnRoute);
	}

	public int getSpeedLimit() {
		return getSpeedLimit(jniCPtr);
	}

	public void setSpeedLimit(int speedLimit) {
		setSpeedLimit(jniCPtr, speedLimit);
	}

	public int getSpeedLimitTruck() {
		return getSpeedLimitTruck(jniCPtr);
	}

	public void setSpeedLimitTruck(int speedLimitTruck) {
		setSpeedLimitTruck(jniCPtr, speedLimitTruck);
	}

	public int getNextSpeedLimit() {
		return getNextSpeedLimit(jniCPtr);
	}

	public void setNextSpeedLimit(int nextSpeedLimit) {
		setNextSpeedLimit(jniCPtr, nextSpeedLimit);
	}

	public long getDistToNextSpeedLimit() {
		return getDistToNextSpeedLimit(jniCPtr);
	}

	public void setDistToNextSpeedLimit(long distToNextSpeedLimit) {
		setDistToNextSpeedLimit(jniCPtr, distToNextSpeedLimit);
	}

	public int getRoadTypeOfNextSpeedLimit() {
		return getRoadTypeOfNextSpeedLimit(jniCPtr);
	}

	public void setRoadTypeOfNextSpeedLimit(int roadTypeOfNextSpeedLimit) {
		setRoadTypeOfNextSpeedLimit(jniCPtr, roadTypeOfNextSpeedLimit);
	}

	public int getCategory() {
		return getCategory(jniCPtr);
	}

	public void setCategory(int category) {
		setCategory(jniCPtr, category);
	}

	public int getRoadType() {
		return getRoadType(jniCPtr);
	}

	public void setRoadType(int roadType) {
		setRoadType(jniCPtr, roadType);
	}

	/**
	 * Read-only from Java, since this class has no matching setter.
	 */
	public int getCountryCode() {
		return getCountryCode(jniCPtr);
	}

	public boolean getSegmentBorderPassed() {
		return getSegmentBorderPassed(jniCPtr);
	}

	public void setSegmentBorderPassed(boolean segmentBorderPassed) {
		setSegmentBorderPassed(jniCPtr, segmentBorderPassed);
	}

	public boolean getManeuverPointPassed() {
		return getManeuverPointPassed(jniCPtr);
	}

	public void setManeuverPointPassed(boolean maneuverPointPassed) {
		setManeuverPointPassed(jniCPtr, maneuverPointPassed);
	}

	public boolean getNextCrossingInTown() {
		return getNextCrossingInTown(jniCPtr);
	}

	public void setNextCrossingInTown(boolean nextCrossingInTown) {
		setNextCrossingInTown(jniCPtr, nextCrossingInTown);
	}

	public boolean getNoTownUntilNextManeuver() {
		return getNoTownUntilNextManeuver(jniCPtr);
	}

	public void setNoTownUntilNextManeuver(boolean noTownUntilNextManeuver) {
		setNoTownUntilNextManeuver(jniCPtr, noTownUntilNextManeuver);
	}

	/**
	 * Distances and times are native longs carried unchanged; any conversion of units is left to
	 * the caller.
	 */
	public long getDistToNextManeuver() {
		return getDistToNextManeuver(jniCPtr);
	}

	public void setDistToNextManeuver(long distToNextManeuver) {
		setDistToNextManeuver(jniCPtr, distToNextManeuver);
	}

	public long getTimeToNextManeuver() {
		return getTimeToNextManeuver(jniCPtr);
	}

	public void setTimeToNextManeuver(long timeToNextManeuver) {
		setTimeToNextManeuver(jniCPtr, timeToNextManeuver);
	}

	public long getRouteLengthToNextManeuver() {
		return getRouteLengthToNextManeuver(jniCPtr);
	}

	public void setRouteLengthToNextManeuver(long routeLengthToNextManeuver) {
		setRouteLengthToNextManeuver(jniCPtr, routeLengthToNextManeuver);
	}

	public long getDistToDestination() {
		return getDistToDestination(jniCPtr);
	}

	public void setDistToDestination(long distToDestination) {
		setDistToDestination(jniCPtr, distToDestination);
	}

	public long getTimeToDestination() {
		return getTimeToDestination(jniCPtr);
	}

	public void setTimeToDestination(long timeToDestination) {
		setTimeToDestination(jniCPtr, timeToDestination);
	}

	/**
	 * 
	 * @return Returns the current estimated time of arrival at destination.
	 */
	public Date getEstimatedTimeOfArrival() {

		// The arrival time is recomputed on every call from the local clock in the default time
		// zone, so two calls moments apart can differ.
		java.util.Calendar calendar = java.util.GregorianCalendar.getInstance();

		// The remaining time is treated as seconds and narrowed to int before it is added.
		// Example: 5400 yields now plus 1 hour 30 minutes. An int covers roughly 68 years of
		// seconds.
		calendar.add(java.util.Calendar.SECOND, (int) getTimeToDestination());

		return calendar.getTime();
	}

	public long getCrowFlightDistToDestination() {
		return getCrowFlightDistToDestination(jniCPtr);
	}

	public void setCrowFlightDistToDestination(long crowFlightDistToDestination) {
		setCrowFlightDistToDestination(jniCPtr, crowFlightDistToDestination);
	}

	public long getDistToNextStation() {
		return getDistToNextStation(jniCPtr);
	}

	public void setDistToNextStation(long distToNextStation) {
		setDistToNextStation(jniCPtr, distToNextStation);
	}

	public long getTimeToNextStation() {
		return getTimeToNextStation(jniCPtr);
	}

	public void setTimeToNextStation(long timeToNextStation) {
		setTimeToNextStation(jniCPtr, timeToNextStation);
	}

	public short getVoiceOutputManeuverHint() {
		return getVoiceOutputManeuverHint(jniCPtr);
	}

	public void setVoiceOutputManeuverHint(short voiceOutputManeuverHint) {
		setVoiceOutputManeuverHint(jniCPtr, voiceOutputManeuverHint);
	}

	/**
	 * Returns whatever string the native side provides, without a length check on the way out.
	 */
	public String getCurrentStreetName() {
		return getCurrentStreetName(jniCPtr);
	}

	/**
	 * The limit is 127 UTF-16 characters: a 127-character name passes, but a 128-character name
	 * throws before the native call, leaving the stored name unchanged. A null argument throws
	 * NullPointerException from length().
	 */
	public void setCurrentStreetName(String currentStreetName) {
		if (currentStreetName.length() > 127)
			throw new InvalidParameterException(
					"Current street name " + currentStreetName + " too long.");
		setCurrentStreetName(jniCPtr, currentStreetName);
	}

	/**
	 * Same zero-means-null and address-compare caching as the position getters, stored in
	 * nextManeuverBuffer.
	 */
	public ManeuverDescription getNextManeuver() {
		long getNmaneuver = getNextManeuver(jniCPtr);
		if (getNmaneuver == 0)
			return null;
		if (ManeuverDescription.getCPtr(nextManeuverBuffer) != getNmaneuver)
			nextManeuverBuffer = new ManeuverDescription(getNmaneuver, this);

		return nextManeuverBuffer;
	}

	public void setNextManeuver(ManeuverDescription nextManeuver) {
		long _getNextManeuver = ManeuverDescription.getCPtr(nextManeuver);
		setNextManeuver(jniCPtr, _getNextManeuver);
	}

	/**
	 * Cached separately from the next maneuver, so fetching one never replaces the other's
	 * wrapper.
	 */
	public ManeuverDescription getSecondNextManeuver() {
		long getSecondNextManeuver = getSecondNextManeuver(jniCPtr);
		if (getSecondNextManeuver == 0)
			return null;
		if (ManeuverDescription.getCPtr(secondNextManeuverBuffer) != getSecondNextManeuver)
			secondNextManeuverBuffer = new ManeuverDescription(getSecondNextManeuver, this);

		return secondNextManeuverBuffer;
	}

	public void setSecondNextManeuver(ManeuverDescription secondNextManeuver) {
		long _secondNextManeuver = ManeuverDescription.getCPtr(secondNextManeuver);
		setSecondNextManeuver(jniCPtr, _secondNextManeuver);
	}

	/**
	 * Same caching rule as the maneuver getters, for the crossing view of the next maneuver.
	 */
	public CrossingView getNextManeuverCrossingView() {
		long _nextManeuverCrossingView = getNextManeuverCrossingView(jniCPtr);
		if (_nextManeuverCrossingView == 0)
			return null;
		if (CrossingView.getCPtr(nextManeuverCrossingViewBuffer) != _nextManeuverCrossingView)
			nextManeuverCrossingViewBuffer = new CrossingView(_nextManeuverCrossingView, this);
		return nextManeuverCrossingViewBuffer;
	}

	public void setNextManeuverCrossingView(CrossingView nextManeuverCV) {
		long _nextManeuverCV = CrossingView.getCPtr(nextManeuverCV);
		setNextManeuverCrossingView(jniCPtr, _nextManeuverCV);
	}

	/**
	 * Same caching rule, for the crossing view of the second-next maneuver.
	 */
	public CrossingView getSecondNextManeuverCrossingView() {
		long _secondNextManeuverCrossingView = getSecondNextManeuverCrossingView(jniCPtr);
		if (_secondNextManeuverCrossingView == 0)
			return null;
		if (CrossingView.getCPtr(secondNextManeuverCrossingViewBuffer) != _secondNextManeuverCrossingView)
			secondNextManeuverCrossingViewBuffer = new CrossingView(_secondNextManeuverCrossingView,
					this);
		return secondNextManeuverCrossingViewBuffer;
	}

	public void setSecondNextManeuverCrossingView(CrossingView secOnextManeuverCV) {
		long _secOnextManeuverCV = CrossingView.getCPtr(secOnextManeuverCV);
		setSecondNextManeuverCrossingView(jniCPtr, _secOnextManeuverCV);
	}

	/**
	 * The rounded distances are separate native ints and are not computed here from
	 * getDistToNextManeuver.
	 */
	public int getRoundedDistToNextManeuver() {
		return getRoundedDistToNextManeuver(jniCPtr);
	}

	public void setRoundedDistToNextManeuver(int roundedDistToNextManeuver) {
		setRoundedDistToNextManeuver(jniCPtr, roundedDistToNextManeuver);
	}

	public int getRoundedDistFromNextToSecondNextManeuver() {
		return getRoundedDistFromNextToSecondNextManeuver(jniCPtr);
	}

	public void setRoundedDistFromNextToSecondNextManeuver(int roundedDistFromNextToSecondNext) {
		setRoundedDistFromNextToSecondNextManeuver(jniCPtr, roundedDistFromNextToSecondNext);
	}

	public boolean getInTunnel() {
		return getInTunnel(jniCPtr);
	}

	public void setInTunnel(boolean inTunnel) {
		setInTunnel(jniCPtr, inTunnel);
	}

	public boolean getOnBridge() {
		return getOnBridge(jniCPtr);
	}

	public void setOnBridge(boolean onBridge) {
		setOnBridge(jniCPtr, onBridge);
	}

	public boolean getWrongRoad() {
		return getWrongRoad(jniCPtr);
	}

	public void setWrongRoad(boolean wrongRoad) {
		setWrongRoad(jniCPtr, wrongRoad);
	}

	public boolean getDestinationReached() {
		return getDestinationReached(jniCPtr);
	}

	public void setDestinationReached(boolean destinationReached) {
		setDestinationReached(jniCPtr, destinationReached);
	}

	public boolean getClosedArea() {
		return getClosedArea(jniCPtr);
	}

	public void setClosedArea(boolean closedArea) {
		setClosedArea(jniCPtr, closedArea);
	}

	/**
	 * Each loop step calls the native getter again and asks values() for a fresh array. If several
	 * constants shared an id, the first in declaration order would win. An id matching no constant
	 * yields ERROR rather than an exception.
	 */
	public ReRouteMode getReRouteStatus() {
		for (int i = 0; i < ReRouteMode.values().length; i++) {
			if (getReRouteStatus(jniCPtr) == ReRouteMode.values()[i].getId()) {
				return ReRouteMode.values()[i];
			}
		}
		return ReRouteMode.ERROR;
	}

	/**
	 * Passing ERROR is silently ignored, so the native value stays as it was. A null argument
	 * throws NullPointerException at getId(), because null is not equal to ERROR.
	 */
	public void setReRouteStatus(ReRouteMode reRouteStatus) {
		if (reRouteStatus != ReRouteMode.ERROR)
			setReRouteStatus(jniCPtr, reRouteStatus.getId());
	}

	/**
	 * Maps the native int through GuidanceKind ids in declaration order, with ERROR for any
	 * unmatched value.
	 */
	public GuidanceKind getGuidanceKind() {
		for (int i = 0; i < GuidanceKind.values().length; i++) {
			if (getGuidanceKind(jniCPtr) == GuidanceKind.values()[i].getId()) {
				return GuidanceKind.values()[i];
			}
		}
		return GuidanceKind.ERROR;
	}

	/**
	 * ERROR is dropped without effect, matching setReRouteStatus.
	 */
	public void setGuidanceKind(GuidanceKind guidanceKind) {
		if (guidanceKind != GuidanceKind.ERROR)
			setGuidanceKind(jniCPtr, guidanceKind.getId());
	}

	/**
	 * Same id lookup as getGuidanceKind, applied to the native field for the following guidance
	 * kind.
	 */
	public GuidanceKind getNextGuidanceKind() {
		for (int i = 0; i < GuidanceKind.values().length; i++) {
			if (getNextGuidanceKind(jniCPtr) == GuidanceKind.values()[i].getId()) {
				return GuidanceKind.values()[i];
			}
		}
		return GuidanceKind.ERROR;
	}

	/**
	 * ERROR is skipped here as well, so the enum's fallback value never reaches native storage.
	 */
	public void setNextGuidanceKind(GuidanceKind nextGuidanceKind) {
		if (nextGuidanceKind != GuidanceKind.ERROR)
			setNextGuidanceKind(jniCPtr, nextGuidanceKind.getId());
	}

	public short getCrowFlightDirection() {
		return getCrowFlightDirection(jniCPtr);
	}

	/**
	 * The short is widened to int by the native setter's signature, so every short value arrives
	 * unchanged.
	 */
	public void setCrowFlightDirection(short crowFlightDirection) {
		setCrowFlightDirection(jniCPtr, crowFlightDirection);
	}

	public long getCrowFlightGPSDistToDestination() {
		return getCrowFlightGPSDistToDestination(jniCPtr);
	}

	public void setCrowFlightGPSDistToDestination(long crowFlightGPSDistToDestination) {
		setCrowFlightGPSDistToDestination(jniCPtr, crowFlightGPSDistToDestination);
	}

	/**
	 * Same zero-means-null and address-compare caching as the position getters, stored in
	 * truckWarningsCurrentSegmentBuffer.
	 */
	public TruckWarnings getTruckWarningsCurrentSegment() {
		long _truckWarningsCurrentSegment = getTruckWarningsCurrentSegment(jniCPtr);
		if (_truckWarningsCurrentSegment == 0)
			return null;
		if (TruckWarnings.getCPtr(truckWarningsCurrentSegmentBuffer) != _truckWarningsCurrentSegment)
			truckWarningsCurrentSegmentBuffer = new TruckWarnings(_truckWarningsCurrentSegment,
					this);
		return truckWarningsCurrentSegmentBuffer;
	}

	public void setTruckWarningsCurrentSegment(TruckWarnings truckWarningsCurrentSegment) {
		long _truckWarningsCurrentSegment = TruckWarnings.getCPtr(truckWarningsCurrentSegment);
		setTruckWarningsCurrentSegment(jniCPtr, _truckWarningsCurrentSegment);
	}

	/**
	 * Same caching rule, for the next segment's warnings.
	 */
	public TruckWarnings getTruckWarningsNextSegment() {
		long _truckWarningsNextSegment = getTruckWarningsNextSegment(jniCPtr);
		if (_truckWarningsNextSegment == 0)
			return null;
		if (TruckWarnings.getCPtr(truckWarningsNextSegmentBuffer) != _truckWarningsNextSegment)
			truckWarningsNextSegmentBuffer = new TruckWarnings(_truckWarningsNextSegment, this);

		return truckWarningsNextSegmentBuffer;
	}

	public void setTruckWarningsNextSegment(TruckWarnings truckWarningsNextSegment) {
		long _truckWarningsNextSegment = TruckWarnings.getCPtr(truckWarningsNextSegment);
		setTruckWarningsNextSegment(jniCPtr, _truckWarningsNextSegment);
	}

	/**
	 * 
	 * @param combineAnnotationSegments
	 *          whether annotation segments of the route are combined.
	 * @return Returns the traffic delay on route.
	 */
	public int getTrafficDelayOnRoute(boolean combineAnnotationSegments) {
		// Not cached: each call asks native code afresh, forwarding the combine flag unchanged.
		return getTrafficDelayOnRoute(jniCPtr, combineAnnotationSegments);
	}

	////////////////////////////////
	@Override
	native long createInstance();

	/**
	 * Native hook paired with createInstance that releases the record behind the given handle. The
	 * NativeObject base class decides when it is invoked.
	 */
	@Override
	native void deleteInstance(long jniCPtr);

	////////////////////////////////
	native static long getNativeSize();

	/**
	 * Each private native below takes the record handle as its first argument. Nested-record
	 * getters return raw addresses as long, and the public wrappers treat zero as absent.
	 */
	private static native long getPos(long jniCPtr);

	private static native void setPos(long jniCPtr, long pos);

	private static native long getPosOnRoute(long jniCPtr);

	private static native void setPosOnRoute(long jniCPtr, long posOnRoute);

	private static native long getCorrectedPosOnRoute(long jniCPtr);

	private static native void setCorrectedPosOnRoute(long jniCPtr, long correctedPosOnRoute);

	private static native int getCourse(long jniCPtr);

	private static native void setCourse(long jniCPtr, int course);

	private static native int getCourseOnRoute(long jniCPtr);

	private static native void setCourseOnRoute(long jniCPtr, int courseOnRoute);

	private static native int getSpeedLimit(long jniCPtr);

	private static native void setSpeedLimit(long jniCPtr, int speedLimit);

	private static native int getSpeedLimitTruck(long jniCPtr);

	private static native void setSpeedLimitTruck(long jniCPtr, int speedLimitTruck);

	private static native int getNextSpeedLimit(long jniCPtr);

	private static native void setNextSpeedLimit(long jniCPtr, int nextSpeedLimit);

	private static native long getDistToNextSpeedLimit(long jniCPtr);

	private static native void setDistToNextSpeedLimit(long jniCPtr, long distToNextSpeedLimit);

	private static native int getRoadTypeOfNextSpeedLimit(long jniCPtr);

	private static native void setRoadTypeOfNextSpeedLimit(long jniCPtr,
			int roadTypeOfNextSpeedLimit);

	private static native int getCategory(long jniCPtr);

	private static native void setCategory(long jniCPtr, int category);

	private static native int getRoadType(long jniCPtr);

	private static native void setRoadType(long jniCPtr, int roadType);

	private static native int getCountryCode(long jniCPtr);

	private static native boolean getSegmentBorderPassed(long jniCPtr);

	private static native void setSegmentBorderPassed(long jniCPtr, boolean segmentBorderPassed);

	private static native boolean getManeuverPointPassed(long jniCPtr);

	private static native void setManeuverPointPassed(long jniCPtr, boolean maneuverPointPassed);

	private static native boolean getNextCrossingInTown(long jniCPtr);

	private static native void setNextCrossingInTown(long jniCPtr, boolean nextCrossingInTown);

	private static native boolean getNoTownUntilNextManeuver(long jniCPtr);

	private static native void setNoTownUntilNextManeuver(long jniCPtr,
			boolean noTownUntilNextManeuver);

	private static native long getDistToNextManeuver(long jniCPtr);

	private static native void setDistToNextManeuver(long jniCPtr, long distToNextManeuver);

	private static native long getTimeToNextManeuver(long jniCPtr);

	private static native void setTimeToNextManeuver(long jniCPtr, long timeToNextManeuver);

	private static native long getRouteLengthToNextManeuver(long jniCPtr);

	private static native void setRouteLengthToNextManeuver(long jniCPtr,
			long routeLengthToNextManeuver);

	private static native long getDistToDestination(long jniCPtr);

	private static native void setDistToDestination(long jniCPtr, long distToDestination);

	private static native long getTimeToDestination(long jniCPtr);

	private static native void setTimeToDestination(long jniCPtr, long timeToDestination);

	private static native long getCrowFlightDistToDestination(long jniCPtr);

	private static native void setCrowFlightDistToDestination(long jniCPtr,
			long crowFlightDistToDestination);

	private static native long getDistToNextStation(long jniCPtr);

	private static native void setDistToNextStation(long jniCPtr, long distToNextStation);

	private static native long getTimeToNextStation(long jniCPtr);

	private static native void setTimeToNextStation(long jniCPtr, long timeToNextStation);

	/**
	 * Getter and setter both use short for the voice hint, so no widening happens on this field.
	 */
	private static native short getVoiceOutputManeuverHint(long jniCPtr);

	private static native void setVoiceOutputManeuverHint(long jniCPtr,
			short voiceOutputManeuverHint);

	private static native String getCurrentStreetName(long jniCPtr);

	private static native void setCurrentStreetName(long jniCPtr, String currentStreetName);

	/**
	 * Returns a raw ManeuverDescription address, which getNextManeuver wraps and caches.
	 */
	private static native long getNextManeuver(long jniCPtr);

	private static native void setNextManeuver(long jniCPtr, long getNextManeuver);

	private static native long getSecondNextManeuver(long jniCPtr);

	private static native void setSecondNextManeuver(long jniCPtr, long secondNextManeuver);

	private static native long getNextManeuverCrossingView(long jniCPtr);

	private static native void setNextManeuverCrossingView(long jniCPtr,
			long _nextManeuverCrossingView);

	private static native long getSecondNextManeuverCrossingView(long jniCPtr);

	private static native void setSecondNextManeuverCrossingView(long jniCPtr,
			long _secondSeOnextManeuverCrossingView);

	private static native int getRoundedDistToNextManeuver(long jniCPtr);

	private static native void setRoundedDistToNextManeuver(long jniCPtr,
			int roundedDistToNextManeuver);

	private static native int getRoundedDistFromNextToSecondNextManeuver(long jniCPtr);

	private static native void setRoundedDistFromNextToSecondNextManeuver(long jniCPtr,
			int roundedDistFromNextToSecondNextManeuver);

	private static native boolean getInTunnel(long jniCPtr);

	private static native void setInTunnel(long jniCPtr, boolean inTunnel);

	private static native boolean getOnBridge(long jniCPtr);

	private static native void setOnBridge(long jniCPtr, boolean onBridge);

	private static native boolean getWrongRoad(long jniCPtr);

	private static native void setWrongRoad(long jniCPtr, boolean wrongRoad);

	private static native boolean getDestinationReached(long jniCPtr);

	private static native void setDestinationReached(long jniCPtr, boolean destinationReached);

	private static native boolean getClosedArea(long jniCPtr);

	private static native void setClosedArea(long jniCPtr, boolean closedArea);

	/**
	 * The re-route status crosses as a plain int; getReRouteStatus and setReRouteStatus translate
	 * it to and from ReRouteMode ids.
	 */
	private static native int getReRouteStatus(long jniCPtr);

	private static native void setReRouteStatus(long jniCPtr, int reRouteStatus);

	private static native int getGuidanceKind(long jniCPtr);

	private static native void setGuidanceKind(long jniCPtr, int guidanceKind);

	private static native int getNextGuidanceKind(long jniCPtr);

	private static native void setNextGuidanceKind(long jniCPtr, int nextGuidanceKind);

	private static native short getCrowFlightDirection(long jniCPtr);

	/**
	 * This setter takes int, while the matching getter returns short; the public setter supplies a
	 * short, so the value always fits.
	 */
	private static native void setCrowFlightDirection(long jniCPtr, int crowFlightDirection);

	private static native long getCrowFlightGPSDistToDestination(long jniCPtr);

	private static native void setCrowFlightGPSDistToDestination(long jniCPtr,
			long crowFlightGPSDistToDestination);

	private static native long getTruckWarningsCurrentSegment(long jniCPtr);

	private static native void setTruckWarningsCurrentSegment(long jniCPtr,
			long truckWarningsCurrentSegment);

	private static native long getTruckWarningsNextSegment(long jniCPtr);

	private static native void setTruckWarningsNextSegment(long jniCPtr,
			long truckWarningsNextSegment);

	/**
	 * The combine flag is passed through as is.
	 */
	private static native int getTrafficDelayOnRoute(long jniCPtr, boolean combineAnnotationSegments);

	/**
	 * Wraps an already existing native record at cPtr. The address and the ownership flag are
	 * handed to NativeObject unchanged.
	 */
	public NavigationInformation(long cPtr, boolean cMemoryOwn) {
		super(cPtr, cMemoryOwn);
	}
}

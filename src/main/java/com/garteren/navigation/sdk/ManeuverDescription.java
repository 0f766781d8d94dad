package com.garteren.navigation.sdk;

import java.security.InvalidParameterException;

/**
 * This class contains information about the properties of a maneuver.
 */
public class ManeuverDescription extends NativeObject{
	private Position positionBuffer;
	private SignPostInfo signPostInfoBuffer;

	public ManeuverDescription() {
	}

	public ManeuverDescription(long cPtr, boolean cMemoryOwn) {
		super(cPtr, cMemoryOwn);
	}

	public ManeuverDescription(long cPtr, NativeObject owner) {
		super(cPtr, owner);
	}

	@Override
	native long createInstance();

	@Override
	native void deleteInstance(long cPtr);

	/**
	 * Get the position of the maneuver point (turn about point) in the street.
	 * @return The position
	 */
	public Position getPos(){
		// A zero pointer means the native maneuver holds no position, so no Java wrapper is
		// created.
		long cPtr = getPos(jniCPtr);
		if (cPtr == 0)
			return null;
		// The wrapper is reused while the native side returns the same address and rebuilt only
		// when the address changes, so repeated calls return the same Java object.
		if (Position.getCPtr(positionBuffer) != cPtr)
			positionBuffer = new Position(cPtr, this);
		return positionBuffer;
	}
	/**
	 * Sets the position of the maneuver.
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Not intended for setting by application programmer.</p>
	 * @param pos The new position
	 */
	public void setPos(Position pos){
		// Only the native address of the given position is passed on; the native side receives the
		// pointer, not a Java copy.
		long posPtr = Position.getCPtr(pos);
		setPos(jniCPtr, posPtr);
	}
	/**
	 * Get the direction in which the driver leaves a maneuver.
	 * @return Possible values are <code>DoubleLeft</code>, <code>SharpLeft</code>, <code>LeftOffPath</code>, <code>MildLeft</code>, <code>Straight</code>, <code>MildRight</code>,
	 * <code>RightOffPath</code>, <code>SharpRight</code> and <code>DoubleRight</code>.
	 */
	public int getDrivingDirection(){
		return getDrivingDirection(jniCPtr);
	}
	/**
	 * Sets the the direction in which the driver leaves a maneuver.
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param dir The new maneuver direction
	 */
	public void setDrivingDirection(int dir){
		setDrivingDirection(jniCPtr, dir);
	}

	/**
	 * Get the street type of the maneuver, see <code>SignPostBasicInfo</code>
	 * @return The road category
	 */
	public int getRoadType() {
		return getRoadType(jniCPtr);
	}

	/**
	 * Sets the street type of the maneuver, see <code>SignPostBasicInfo</code>
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param type The new road category
	 */
	public void setRoadType(int type) {
		setRoadType(jniCPtr, type);
	}

    /**
     * Get the important road type of the maneuver, see <code>SignPostBasicInfo</code>
     * @return The important road category
     */
    public int getCategory() {
        return getCategory(jniCPtr);
    }

    /**
     * Sets the important road type of the maneuver, see <code>SignPostBasicInfo</code>
     * <p><b>Warning:</b> Normally just used to create an own route.
     * Don't use for setting it.</p>
     * @param importance The new important road category
     */
    public void setCategory(int importance) {
        setCategory(jniCPtr, importance);
    }

	
	/**
	 * Get the id of the country in which the maneuver is performed.
	 * Corresponds to the id in the mapinformation file
	 * @return The id of the country
	 */
	public int getCountryId() {
		return getCountryId(jniCPtr);
	}
	/**
	 * Sets country id of the country in which the maneuver is performed.
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param countryId The new country id
	 */
	public void setCountryId(int countryId) {
		setCountryId(jniCPtr, countryId);
	}
	/**
	 * Get the distance between start of route and this maneuver.
	 * @return The distance in meters
	 */
	public int getDistFromStart() {
		return getDistFromStart(jniCPtr);
	}
	/**
	 * Sets the  distance between start of route and maneuver.
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param distFromStart  The new distance in meters
	 */
	public void setDistFromStart(int distFromStart) {
		setDistFromStart(jniCPtr, distFromStart);
	}
	/**
	 * Get the time between start of route and this maneuver.
	 * @return The time in seconds
	 */
	public int getTimeFromStart() {
		return getTimeFromStart(jniCPtr);
	}
	/**
	 * Sets time between start of route and maneuver.
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param timeFromStart The new value of the time in seconds
	 */
	public void setTimeFromStart(int timeFromStart) {
		setTimeFromStart(jniCPtr, timeFromStart);
	}

	/**
	 * Get the value indicating that the driver is in a tunnel after the maneuver.
	 * @return The tunnel mode, one of TunnelModeConstants
	 */
	public int getTunnelMode() {
		return getTunnelMode(jniCPtr);
	}
	/**
	 * Sets the value indicating that the driver is in a tunnel after the maneuver.
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param tunnelMode The new tunnel mode, one of TunnelModeConstants
	 */
	public void setTunnelMode(int tunnelMode) {
		setTunnelMode(jniCPtr, tunnelMode);
	}

	/**
	 * Gets a flag indicating that the maneuver is a roundabout maneuver.
	 * @return The roundabout maneuver flag
	 */
	public boolean getRoundaboutManeuver() {
		return getRoundaboutManeuver(jniCPtr);
	}
	/**
	 * Sets the roundabout maneuver flag.
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param roundaboutManeuver The new roundabout maneuver flag
	 */
	public void setRoundaboutManeuver(boolean roundaboutManeuver) {
		setRoundaboutManeuver(jniCPtr, roundaboutManeuver);
	}
	
	/**
	 * Gets a flag indicating that the maneuver is a T-base crossing maneuver.
	 * @return The T-base crossing maneuver flag
	 */
	public boolean getTBaseCrossing() {
		return getTBaseCrossing(jniCPtr);
	}
	/**
	 * Sets the T-base crossing flag.
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param tbase_routing The new T-base crossing maneuver flag
	 */
	public void setTBaseCrossing(boolean tbase_routing) {
		setTBaseCrossing(jniCPtr, tbase_routing);
	}

	/**
	 * Gets the maneuver type
	 * @return The maneuver type as an Object
	 */
	public ManeuverType getManeuverType() {
		// Ids are matched by a linear scan over the enum values, so an id the enum does not know
		// maps to Error instead of throwing.
		for (int i = 0; i < ManeuverType.values().length; i++) {
			// The native getter sits inside the loop, so it is called once per enum constant until
			// a match is found.
			if (getManeuverType(jniCPtr) == ManeuverType.values()[i].getId()) {
				return ManeuverType.values()[i];
			}
		}
		return ManeuverType.Error;
	}
	/**
	 * Sets the maneuver type
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param maneuverType The new maneuver type, one of ManeuverType enum
	 */
	public void setManeuverType(ManeuverType maneuverType) {
		// The id is narrowed to short to fit the native signature, so any id outside the short
		// range would wrap.
		setManeuverType(jniCPtr, (short)maneuverType.getId());
	}
	
	/**
	 * Get the orientation of the turn to drive in the new direction.
	 * @return Possible values are: <code>Finished</code>, <code>Front</code>, <code>FrontLeft</code>, <code>Left</code>, <code>BackLeft</code>,
	 * <code>Back</code>, <code>BackRight</code>, <code>Right</code>, <code>FrontRight</code>, <code>counterClock</code>, <code>Clock</code>, <code>Undef</code>
	 * <code>LeaveMain</code>, <code>Enter0Main</code>, <code>Enter1Main</code>, <code>Through</code> and <code>RoundMan</code>
	 */
	public ManeuverDirection getTurnOrient() {
		// This is the same scan as for the maneuver type: an unknown native id yields
		// ManeuverDirection.Error.
		for (int i = 0; i < ManeuverDirection.values().length; i++) {
			if (getTurnOrient(jniCPtr) == ManeuverDirection.values()[i].getId()) {
				return ManeuverDirection.values()[i];
			}
		}
		return ManeuverDirection.Error;
	}
	/**
	 * Sets the orientation of the turn to drive in the new direction.
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param turnOrient The new orientation, one of the ManeuverDirection enum
	 */
	public void setTurnOrient(ManeuverDirection turnOrient) {
		// The id is narrowed to short for the native call.
		setTurnOrient(jniCPtr, (short)turnOrient.getId());
	}

	/**
	 * Get the weight of the maneuver.
	 * @return Possible values are <code>unimportant</code>, <code>normal</code> and <code>main</code>.
	 */
	public ManeuverWeight getTurnWeight(){
		// An unknown native weight id yields ManeuverWeight.Error.
		for (int i = 0; i < ManeuverWeight.values().length; i++) {
			if (getTurnWeight(jniCPtr) == ManeuverWeight.values()[i].getId()) {
				return ManeuverWeight.values()[i];
			}
		}
		return ManeuverWeight.Error;
	}
	/**
	 * Sets the weight of the maneuver.
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param turnWeight The new maneuverweight, one of the ManeuverWeight enum
	 */
	public void setTurnWeight(ManeuverWeight turnWeight) {
		// The id is narrowed to short for the native call.
		setTurnWeight(jniCPtr, (short)turnWeight.getId());
	}

	/**
	 * Get the number of the exit that should be used to leave the next main way
	 * at a roundabout.
	 * @return The number of the exit.
	 */
	public short getExitNr() {
		return getExitNr(jniCPtr);
	}
	/**
	 * Sets the number of the exit that should be used to leave the next main way at a roundabout.
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param exitNr The new number of the exit
	 */
	public void setExitNr(short exitNr) {
		setExitNr(jniCPtr, exitNr);
	}

	/**
	 * Gets the kind of guidance for this maneuver
	 * @return The guidance kind as an object
	 */
	public GuidanceKind getGuidanceKind() {
		// An unknown native guidance id yields GuidanceKind.ERROR.
		for (int i = 0; i < GuidanceKind.values().length; i++) {
			if (getGuidanceKind(jniCPtr) == GuidanceKind.values()[i].getId()) {
				return GuidanceKind.values()[i];
			}
		}
		return GuidanceKind.ERROR;
	}
	/**
	 * Sets the kind of guidance
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param guidanceKind New guidance kind; <code>ERROR</code> is ignored
	 */
	public void setGuidanceKind(GuidanceKind guidanceKind) {
		// ERROR only marks an unknown value read back from native code, so it is dropped here and
		// the stored kind stays unchanged.
		if(guidanceKind==GuidanceKind.ERROR) return;
		setGuidanceKind(jniCPtr, guidanceKind.getId());
	}
	
	/**
	 * Gets the kind of guidance for the following maneuver
	 * @return The guidance kind for the following maneuver as an object
	 */
	public GuidanceKind getNextGuidanceKind() {
		// An unknown native id yields GuidanceKind.ERROR.
		for (int i = 0; i < GuidanceKind.values().length; i++) {
			if (getNextGuidanceKind(jniCPtr) == GuidanceKind.values()[i].getId()) {
				return GuidanceKind.values()[i];
			}
		}
		return GuidanceKind.ERROR;
	}
	/**
	 * Sets the kind of guidance for the following maneuver
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param nextGuidanceKind New guidance kind
	 */
	public void setNextGuidanceKind(GuidanceKind nextGuidanceKind) {
		// ERROR is ignored here as in setGuidanceKind, and the previous value is kept.
		if(nextGuidanceKind==GuidanceKind.ERROR) return;
		setNextGuidanceKind(jniCPtr, nextGuidanceKind.getId());
	}

	/**
	 * Gets a flag indicating if a country border will be crossed.
	 * @return The border crossing marker
	 */
	public boolean getBorder() {
		return getBorder(jniCPtr);
	}
	/**
	 * Sets a flag indicating if a country border will be crossed.
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param border The new border marker
	 */
	public void setBorder(boolean border) {
		setBorder(jniCPtr, border);
	}

	/**
	 * Gets a flag indicating this maneuver is a ferry enter maneuver
	 * @return The ferry enter marker
	 */
	public boolean getEnterFerry() {
		return getEnterFerry(jniCPtr);
	}
	/**
	 * Sets a flag indicating this maneuver is a ferry enter maneuver
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param enterFerry The new ferry enter marker
	 */
	public void setEnterFerry(boolean enterFerry) {
		setEnterFerry(jniCPtr, enterFerry);
	}

	/**
	 * Gets a flag indicating this maneuver is a ferry leave maneuver
	 * @return The ferry leave marker
	 */
	public boolean getLeaveFerry() {
		return getLeaveFerry(jniCPtr);
	}
	/**
	 * Sets a flag indicating this maneuver is a ferry leave maneuver
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param leaveFerry The new ferry leave marker
	 */
	public void setLeaveFerry(boolean leaveFerry) {
		setLeaveFerry(jniCPtr, leaveFerry);
	}
	
	/**
	 * Gets the junction type of the maneuver, see JunctionTypeConstants,
	 * <p>Left and right is seen from the driver's direction</p>
	 * @return The junction type
	 */
	public short getJunctionType() {
		return getJunctionType(jniCPtr);
	}
	/**
	 * Sets the junction type of the maneuver.
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param junctionType The new junction type
	 */
	public void setJunctionType(short junctionType) {
		setJunctionType(jniCPtr, junctionType);
	}

	/**
	 * Gets the destination or main street of the maneuver
	 * <p>Precise meaning depends on the maneuver type</p>
	 * <p>In case of ManeuverType.Destination the street name.</p>
	 * <p>In case of ManeuverType.IsMain the destination along the next main road
	 * that follows this side street.</p>
	 * <p>In any other case the name of the junction at the end of the maneuvers
	 * driving section.</p>
	 * @return The street name or an empty string 
	 */
	public String getStreetName() {
		return getStreetName(jniCPtr);
	}
	/**
	 * Sets the destination or main street of the maneuver
	 * <p>1. In case of ManeuverType.Destination the street name.</p>
	 * <p>2. In case of ManeuverType.IsMain the destination along the next main road
	 * that follows this side street.</p>
	 * <p>3. In any other case the name of the junction at the end of the maneuvers
	 * driving section.</p>
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
     * @param streetName The new street name
	 */
	public void setStreetName(String streetName) {
		// Names of more than 127 characters are rejected before the native call. A null name
		// throws NullPointerException here.
		if(streetName.length()>127)
			throw new InvalidParameterException("Streetname "+streetName+" too long.");
		setStreetName(jniCPtr, streetName);
	}

	/**
	 * Gets an flag indicating if a signpost is available for the maneuver
	 * @return True if signpost is available
	 */
	public boolean hasSignPostInfo() {
		return hasSignPostInfo(jniCPtr);
	}
	/**
	 * Get the signpost description for the maneuver
	 * @return The signpost description, or <code>null</code> if none
	 * is available.
	 */
	public SignPostInfo getSignPostInfo() {
		// A zero pointer means no signpost is attached, so null is returned.
		long cPtr = getSignPostInfo(jniCPtr);
		if (cPtr == 0)
			return null;
		// The signpost wrapper is cached and rebuilt only when the native address changes. It is
		// owned by this maneuver and does not free the native memory.
		if (SignPostInfo.getCPtr(signPostInfoBuffer) != cPtr)
			signPostInfoBuffer = new SignPostInfo(cPtr, this);
		return signPostInfoBuffer;
	}
	/**
	 * Sets a flag to inform that a signpost description is available.
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 */
	public void setHasSignPostInfo(boolean value) {
		setHasSignPostInfo(jniCPtr, value);
	}
	/**
	 * Sets the signpost description for a maneuver.
	 * <p><b>Warning:</b> Normally just used to create an own route. 
	 * Don't use for setting it.</p>
	 * @param signPostInfo The new signpost description
	 */
	public void setSignPostInfo(SignPostInfo signPostInfo) {
		// Only the native address is handed over to the native side.
		long signPostInfoPtr = SignPostInfo.getCPtr(signPostInfo);
		setSignPostInfo(jniCPtr, signPostInfoPtr);
	}

	/**
	 * This reports the size of the native structure.
	 */
	static native long getNativeSize();

	private static native int getCategory(long cPtr);
	private static native long getPos(long cPtr);
	private static native void setPos(long cPtr, long pos);
	private static native int getDrivingDirection(long cPtr);
	private static native void setDrivingDirection(long cPtr,int type);
	private static native int getRoadType(long cPtr);
	private static native void setRoadType(long cPtr,int type);

	private static native void setCategory(long cPtr,int category);
	private static native int getCountryId(long cPtr);
	private static native void setCountryId(long cPtr,int countryId);
	private static native int getDistFromStart(long cPtr);
	private static native void setDistFromStart(long cPtr,int distFromStart);
	private static native int getTimeFromStart(long cPtr);
	private static native void setTimeFromStart(long cPtr,int timeFromStart);
	private static native int getTunnelMode(long cPtr);
	private static native void setTunnelMode(long cPtr,int tunnelMode);
	private static native boolean getRoundaboutManeuver(long cPtr);
	private static native void setRoundaboutManeuver(long cPtr,boolean roundaboutManeuver);
	private static native boolean getTBaseCrossing(long cPtr);
	private static native void setTBaseCrossing(long cPtr,boolean tbase_routing);
	private static native short getManeuverType(long cPtr);
	private static native void setManeuverType(long cPtr,short maneuverType);
	private static native short getTurnOrient(long cPtr);
	private static native void setTurnOrient(long cPtr,short turnOrient);
	private static native short getTurnWeight(long cPtr);
	private static native void setTurnWeight(long cPtr,short turnWeight);
	private static native short getExitNr(long cPtr);
	private static native void setExitNr(long cPtr,short exitNr);
	private static native int getGuidanceKind(long cPtr);
	private static native void setGuidanceKind(long cPtr,int guidanceKind);
	private static native int getNextGuidanceKind(long cPtr);
	private static native void setNextGuidanceKind(long cPtr,int nextGuidanceKind);
	private static native boolean getBorder(long cPtr);
	private static native void setBorder(long cPtr,boolean border);
	private static native boolean getEnterFerry(long cPtr);
	private static native void setEnterFerry(long cPtr,boolean enterFerry);
	private static native boolean getLeaveFerry(long cPtr);
	private static native void setLeaveFerry(long cPtr,boolean leaveFerry);
	private static native short getJunctionType(long cPtr);
	private static native void setJunctionType(long cPtr,short junctionType);
	private static native String getStreetName(long cPtr);
	private static native void setStreetName(long cPtr,String streetName);
	private static native boolean hasSignPostInfo(long cPtr);
	private static native void setHasSignPostInfo(long cPtr,boolean hasSignPostInfo);
	private static native long getSignPostInfo(long cPtr);
	private static native void setSignPostInfo(long cPtr,long signPostInfo);
}

package com.garteren.navigation.sdk;

/** Speed camera or danger zone warning, built by the native code for NavigationListener.onRadarPOI. */
public class POIWarnerInfo {

	/**
	 * All fields are final and set only by the constructor, so a warning never changes after it is
	 * built.
	 */
	private final int type;
	private final int distance;
	private final int distFar;
	private final int distNear;
	private final int velocity;
	private final int zoneLength;
	private final boolean poiChanged;

	/**
	 * Native code builds instances through this constructor, so its signature (six ints, then a
	 * boolean) and its parameter order must stay as they are.
	 */
	public POIWarnerInfo(int type, int distance, int distFar, int distNear, int velocity, int zoneLength,
			boolean poiChanged) {
		this.type = type;
		this.distance = distance;
		this.distFar = distFar;
		this.distNear = distNear;
		this.velocity = velocity;
		this.zoneLength = zoneLength;
		this.poiChanged = poiChanged;
	}

	/** The type of the POI, one of the codes of app.controls.POIWarnerType. */
	public int getType() {
		return type;
	}

	/** Distance in meters to the POI. */
	public int getDistance() {
		return distance;
	}

	/** Distance in meters at which the far warning is given. */
	public int getDistFar() {
		return distFar;
	}

	/** Distance in meters at which the near warning is given. */
	public int getDistNear() {
		return distNear;
	}

	/** The allowed speed at the POI in km/h. */
	public int getVelocity() {
		return velocity;
	}

	/** Length of the zone in meters. */
	public int getZoneLength() {
		return zoneLength;
	}

	/** Whether this is another POI than in the last warning. */
	public boolean getPoiChanged() {
		return poiChanged;
	}
}

package com.garteren.navigation.sdk;

/**
 * One point of interest hit. The lot point is the foot point on the route, used for corridor
 * searches.
 */
public class POISearchResult extends NativeObject {

	/**
	 * These cache the position views and are replaced only when the native address changes, so
	 * repeated calls return the same object.
	 */
	private Position posBuffer;
	private Position posLotPointBuffer;

	public POISearchResult(long jniCPtr, boolean isOwner) {
		super(jniCPtr, isOwner);
	}

	public POISearchResult(long jniCPtr, NativeObject parent) {
		super(jniCPtr, parent);
	}

	public String getName() {
		return getName(jniCPtr);
	}

	public String getDescription() {
		return getDescription(jniCPtr);
	}

	public String getIconName() {
		return getIconName(jniCPtr);
	}

	/** The position of the POI; the native memory belongs to this result. */
	public Position getPos() {
		long ptr = getPos(jniCPtr);
		// With no buffer yet, getCPtr gives 0. The first call therefore builds a view unless the
		// native address is also 0, in which case null is returned.
		if (Position.getCPtr(posBuffer) != ptr) {
			posBuffer = new Position(ptr, this);
		}
		return posBuffer;
	}

	/** The foot point of the POI on the route; the native memory belongs to this result. */
	public Position getPosLotPoint() {
		long ptr = getPosLotPoint(jniCPtr);
		if (Position.getCPtr(posLotPointBuffer) != ptr) {
			posLotPointBuffer = new Position(ptr, this);
		}
		return posLotPointBuffer;
	}

	/** Distance in meters from the search position. */
	public int getDistance() {
		return getDistance(jniCPtr);
	}

	/** Distance in meters along the route from its start to the lot point. */
	public int getDistanceStartToLotPoint() {
		return getDistanceStartToLotPoint(jniCPtr);
	}

	/** Distance in meters from the lot point to the POI. */
	public int getDistanceLotPointToPOI() {
		return getDistanceLotPointToPOI(jniCPtr);
	}

	/**
	 * Results of the same POI are equal (the assistants compare the result of a list row with the
	 * one selected before, and each call of a model gives a new result object).
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof POISearchResult))
			return false;
		POISearchResult r = (POISearchResult) o;
		// Only the name and the coordinates count. Description, icon and distances are ignored, so
		// the same POI found from another search position still compares equal.
		return getName().equals(r.getName()) && getPos().getX() == r.getPos().getX() && getPos().getY() == r.getPos().getY();
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal results hash alike. Example: name hash h, x 10
		// and y 3 give h*31 + 170 + 3, and int overflow simply wraps.
		return getName().hashCode() * 31 + getPos().getX() * 17 + getPos().getY();
	}

	private static native String getName(long jniCPtr);
	private static native String getDescription(long jniCPtr);
	private static native String getIconName(long jniCPtr);
	private static native long getPos(long jniCPtr);
	private static native long getPosLotPoint(long jniCPtr);
	private static native int getDistance(long jniCPtr);
	private static native int getDistanceStartToLotPoint(long jniCPtr);
	private static native int getDistanceLotPointToPOI(long jniCPtr);

	static native long getNativeSize();

	@Override
	native long createInstance();

	@Override
	native void deleteInstance(long jniCPtr);
}

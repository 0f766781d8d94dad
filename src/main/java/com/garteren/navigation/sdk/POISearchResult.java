package com.garteren.navigation.sdk;

/**
 * One point of interest hit. The lot point is the foot point on the route, used for corridor
 * searches.
 */
public class POISearchResult extends NativeObject {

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
	 * Results are equal when they hit the same POI (name, description and position): the search
	 * models hand out a new result for each call, and the POI assistants find their selected entry
	 * again with equals.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof POISearchResult)) {
			return false;
		}
		POISearchResult result = (POISearchResult) other;
		return getName().equals(result.getName()) && getDescription().equals(result.getDescription())
				&& getPos().getX() == result.getPos().getX() && getPos().getY() == result.getPos().getY();
	}

	@Override
	public int hashCode() {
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

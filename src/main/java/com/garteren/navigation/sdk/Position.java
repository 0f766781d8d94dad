package com.garteren.navigation.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** Class representing a map position in integer Mercator or pixel units, the counterpart of
 * GeoPosition (degrees).
 */
public class Position extends NativeObject implements Parcelable {

	/**
	 * Each setter writes through to native memory, so the native instance must exist before the
	 * first setX.
	 */
	public Position(int x, int y) {
		setX(x);
		setY(y);
	}

	public Position() {
		super();
	}

	public Position(long jniCPtr, boolean isOwner) {
		super(jniCPtr, isOwner);
	}

	/**
	 * Wraps memory owned by parent as a view, as the getPos methods of the result classes do.
	 */
	public Position(long jniCPtr, NativeObject parent) {
		super(jniCPtr, parent);
	}

	/**
	 * A null position yields 0, which is what native calls receive for "no position".
	 */
	public static long getCPtr(Position obj) {
		return (obj == null) ? 0 : obj.jniCPtr;
	}

	public int getX() {
		return getX(jniCPtr);
	}

	public int getY() {
		return getY(jniCPtr);
	}

	public void setX(int value) {
		setX(jniCPtr, value);
	}

	public void setY(int value) {
		setY(jniCPtr, value);
	}

	/**
	 * Calculate the geo-position in degrees of this Mercator position.
	 *
	 * @return a new GeoPosition owning its native memory
	 */
	public GeoPosition toGeoPosition() {
		return new GeoPosition(toGeoPosition(jniCPtr), true);
	}

	/**
	 * Calculate the Mercator position of a geo-position given in degrees.
	 *
	 * @param lon longitude in degrees
	 * @param lat latitude in degrees
	 * @return native Position
	 */
	public static Position fromGeoDez(double lon, double lat) {
		return new GeoPosition(lon, lat).toPosition();
	}

	public String toString() {
		return "Position: " + getX() + ", " + getY();
	}

	/**
	 * Positions with the same coordinates are equal, whichever native memory holds them (the tour
	 * validator compares the positions of two stations, each a view into its station).
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Position))
			return false;
		Position p = (Position) o;
		// Compares coordinates, not native addresses, so a view and a separately allocated
		// Position at the same point are equal.
		return getX() == p.getX() && getY() == p.getY();
	}

	@Override
	public int hashCode() {
		// Matches equals. Example: (2, 5) gives 2*31 + 5 = 67, and overflow on large coordinates
		// just wraps.
		return getX() * 31 + getY();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the coordinates cross the parcel, and createFromParcel builds a new Position from
		// them, not from the original address.
		dest.writeInt(getX());
		dest.writeInt(getY());
	}

	public static final Parcelable.Creator<Position> CREATOR = new Parcelable.Creator<Position>() {
		public Position createFromParcel(Parcel in) {
			// The reads must follow the order of writeToParcel: x first, then y.
			int x = in.readInt();
			return new Position(x, in.readInt());
		}

		public Position[] newArray(int size) {
			return new Position[size];
		}
	};

	private static native int getX(long jniCPtr);
	private static native int getY(long jniCPtr);

	private static native void setX(long jniCPtr, int value);
	private static native void setY(long jniCPtr, int value);

	private static native long toGeoPosition(long jniCPtr);

	static native long getNativeSize();

	@Override
	native long createInstance();

	@Override
	native void deleteInstance(long jniCPtr);
}

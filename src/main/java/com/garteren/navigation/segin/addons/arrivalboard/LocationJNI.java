/*
 * Static native accessors for a location, addressed by a long handle. Name and id come back as
 * strings, address and position as further long values, and custom data fields are read by count
 * and int position.
 */
package com.garteren.navigation.segin.addons.arrivalboard;

/** Native functions of the engine behind segin.addons.arrivalboard.Location. */
public class LocationJNI {
	public final static native void deleteLocation(long self);
	public final static native String getName(long self);
	public final static native String getLocationId(long self);
	public final static native long getAddress(long self);
	public final static native long getPosition(long self);
	public final static native int countCustomDataFields(long self);
	public final static native long getCustomDataField(long self, int i);
}

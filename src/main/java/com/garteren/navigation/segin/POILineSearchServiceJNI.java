/*
 * Native calls that switch POI layers on and off for the line search. Layers are named either by
 * string or by int id, and getLayerID turns a name into that id.
 */
package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.POILineSearchService. */
public class POILineSearchServiceJNI {
	public final static native void deletePOILineSearchService(long self);
	/**
	 * The string and id forms each take the layer and a begin and end level-of-detail value.
	 */
	public final static native void activate(long self, String pLayerName, int lodBegin, int lodEnd);
	public final static native void deactivate(long self, String pLayerName);
	public final static native void activateId(long self, int pLayerName, int lodBegin, int lodEnd);
	public final static native void deactivateId(long self, int pLayerName);
	public final static native void setActiveFilterId(long self, int pInternalID);
	/**
	 * The boolean tells the native side whether the update was started externally.
	 */
	public final static native void update(long self, boolean aUpdateStartedExternal);
	public final static native int getLayerID(long self, String layerName);
	public final static native void reset(long self);
}

/*
 * Native list of POI layers. It has a count, a name string and an image string per int index, one
 * selected index, and an on/off flag that can be set per layer.
 */
package com.garteren.navigation.segin.models;

/** Native functions of the engine behind segin.models.POILayerModel. */
public class POILayerModelJNI {
	/**
	 * Takes the data folder as a path string, not a long like the other model constructors in this
	 * package except newTourModel.
	 */
	public final static native long newPOILayerModel(String dataDir);
	public final static native void deletePOILayerModel(long self);
	public final static native int count(long self);
	public final static native void activatePOILayer(long self, int layerIndex, boolean activate);
	public final static native int getSelected(long self);
	public final static native void select(long self, int layerIndex);
	public final static native String getPOILayer(long self, int layerIndex);
	public final static native String getPOILayerImage(long self, int layerIndex);
}

package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.MapView that sdk.MapViewJNI lacks; both work on the same map view pointer. */
public class MapViewJNI {
	public final static native boolean isDrawing(long self);
	public final static native void zoom2Route(long self, int x, int y, int scale);
	/**
	 * Native method names must match the engine's symbols, so "Northen" stays as spelled.
	 */
	public final static native void setNorthenAdjusted(long self, boolean enabled);
	public final static native boolean getNorthenAdjusted(long self);
	public final static native void setHorizontalOffset(long self, int h);
	public final static native int getHorizontalOffset(long self);
}

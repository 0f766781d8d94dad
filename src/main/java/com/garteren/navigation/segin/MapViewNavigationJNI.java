/*
 * Native calls of the navigation map view. Four automatic behaviours each have a setter and a
 * getter, all on the view address.
 */
package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.MapViewNavigation. */
public class MapViewNavigationJNI {
	/**
	 * Takes no self and returns the address of a newly created view.
	 */
	public final static native long createMapView();
	/**
	 * Returns a native address rather than a Java object.
	 */
	public final static native long getCCP(long self);
	public final static native boolean getAutoMoveMap(long self);
	public final static native void setAutoMoveMap(long self, boolean enabled);
	public final static native void setAutoRotateMap(long self, boolean enabled);
	public final static native boolean getAutoRotateMap(long self);
	public final static native void setAutoZoomMap(long self, boolean enabled);
	public final static native boolean getAutoZoomMap(long self);
	/**
	 * The fix-point flag works like the move, rotate and zoom flags above.
	 */
	public final static native void setAutoFixPoint(long self, boolean enabled);
	public final static native boolean getAutoFixPoint(long self);
}

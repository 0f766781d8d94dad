/*
 * Gives Java a set of static native entry points into the map view core, with no state of its own.
 * Each call except createMapView takes the handle that createMapView returned, and MapView passes
 * its own jniCPtr into each one. Positions, traces, navigation information and GPS data cross the
 * boundary as raw long handles rather than Java objects. The surrounding MapView checks or
 * converts the results, for example turning returned position handles into Position objects.
 */
package com.garteren.navigation.sdk;

import android.graphics.Bitmap;

/**
 * This class calls functions of the native core.
 *
 */
public class MapViewJNI extends SDKLoader {

	/**
	 * createMapView yields the handle that MapView stores; deleteMapView releases it.
	 * MapView.delete calls deleteMapView at most once per handle, because it clears its ownership
	 * flag first and then zeroes the pointer.
	 */
	public static native long createMapView();
	public static native void deleteMapView(long mapViewPtr);
	/**
	 * draw renders into a Java Bitmap, and drawGL takes no canvas at all. Likewise,
	 * initializeNative receives a Bitmap, while initializeNativeGL receives a width and height
	 * instead.
	 */
	public static native int draw(long mapViewPtr, Bitmap canvas) throws NavigationRuntimeException;
	public static native int drawGL(long mapViewPtr) throws NavigationRuntimeException;
	public static native void finalizeNative(long mapViewPtr) throws NavigationRuntimeException;
	public static native boolean get3dMode(long mapViewPtr) throws NavigationRuntimeException;
	public static native int getBackgroundColor(long mapViewPtr) throws NavigationRuntimeException;
	public static native int getBrightness(long mapViewPtr) throws NavigationRuntimeException;
	/**
	 * getCenter, getFixPoint and getMapMarkerCenter return a native position handle or 0. MapView
	 * throws a NullPointerException on 0 and otherwise wraps the handle as new Position(cPos,
	 * true).
	 */
	public static native long getCenter(long mapViewPtr) throws NavigationRuntimeException;
	public static native long getFixPoint(long mapViewPtr) throws NavigationRuntimeException;
	public static native boolean getGrayMode(long mapViewPtr) throws NavigationRuntimeException;
	public static native boolean getManeuverArrowVisibility2d(long mapViewPtr) throws NavigationRuntimeException;
	public static native boolean getManeuverArrowVisibility3d(long mapViewPtr) throws NavigationRuntimeException;
	public static native long getMapMarkerCenter(long mapViewPtr) throws NavigationRuntimeException;
	public static native boolean getMapMarkerNorthernAdjusted(long mapViewPtr) throws NavigationRuntimeException;
	public static native int getMapMarkerOrientation(long mapViewPtr) throws NavigationRuntimeException;
	public static native int getMapMarkerStyle(long mapViewPtr) throws NavigationRuntimeException;
	public static native boolean getNightMode(long mapViewPtr) throws NavigationRuntimeException;
	public static native int getOrientation(long mapViewPtr) throws NavigationRuntimeException;
	public static native boolean getRenderHouseNr(long mapViewPtr) throws NavigationRuntimeException;
	public static native boolean getRenderStreetNames(long mapViewPtr) throws NavigationRuntimeException;
	public static native int getScale(long mapViewPtr) throws NavigationRuntimeException;
	public static native void initializeNative(long mapViewPtr, Bitmap canvas) throws NavigationRuntimeException;
	public static native void initializeNativeGL(long mapViewPtr, int width, int height) throws NavigationRuntimeException;
	public static native void removeTrace(long mapViewPtr, int fromTraceId) throws NavigationRuntimeException;
	public static native void set3dMode(long mapViewPtr, boolean value) throws NavigationRuntimeException;
	public static native void setBrightness(long mapViewPtr, int value) throws NavigationRuntimeException;
	/**
	 * MapView's two setCenter overloads both pass true for isPhoneEvent. The GeoPosition overload
	 * first converts its argument with toPosition().
	 */
	public static native void setCenter(long mapViewPtr, long jCenter, boolean isPhoneEvent) throws NavigationRuntimeException;
	public static native void setFixPoint(long mapViewPtr, long jCMapViewSpecs) throws NavigationRuntimeException;
	public static native void setGrayMode(long mapViewPtr, boolean value) throws NavigationRuntimeException;
	public static native void setManeuverArrowVisibility(long mapViewPtr, boolean visible2d, boolean visible3d) throws NavigationRuntimeException;
	/**
	 * isNorthUp receives MapView's mirrored argument, and style receives
	 * MapMarkerStyle.getValue(), which is 0 for None, 1 for Round and 2 for Directed.
	 */
	public static native void setMapMarker(long mapViewPtr, long jCenter, int direction, boolean isNorthUp, int style) throws NavigationRuntimeException;
	public static native void setNightMode(long mapViewPtr, boolean value) throws NavigationRuntimeException;
	public static native void setOrientation(long mapViewPtr, int angle) throws NavigationRuntimeException;
	public static native void setScale(long mapViewPtr, int value) throws NavigationRuntimeException;
	public static native void setStandardTraceParameters(long mapViewPtr, short lineStyle, int minPointDistance, int lineWidth, int altBorder) throws NavigationRuntimeException;
	public static native void setStyles(long mapViewPtr, boolean renderHouseNr, boolean renderStreetName) throws NavigationRuntimeException;
	/**
	 * jcPtPos is the handle of the first point, and traceSize gives the count of points from
	 * there. Both colours arrive already packed by Color.toBGR(). MapView skips this call and
	 * returns -1 when there are no points.
	 */
	public static native int addTrace(long mapViewPtr, boolean invisible, int traceSize, long jcPtPos, int tracecolors, int bordercolor, int width, int bordersize) throws NavigationRuntimeException;
	public static native void translateMapByPixelPos(long mapViewPtr, int xOld, int yOld, int xNew, int yNew) throws NavigationRuntimeException;
	/**
	 * The two ids come from CoordinateSystem.getId(). MapView maps a result of 0 to null instead
	 * of throwing.
	 */
	public static native long transformCoordinates(long mapViewPtr, int sourceId, long jcSource, int targetId) throws NavigationRuntimeException;

	/**
	 * Unlike the declarations above, these declare no NavigationRuntimeException.
	 */
	public static native void doAutoZoom(long mapViewPtr, long jcNavInfo, long jcLastGPSData, boolean autoZoom);
	/**
	 * MapView flips y before this call, computing (int)(getHeight() / halfResolutionFactor) - y.
	 * For example, a height of 800, a factor of 2 and a y of 30 become 370.
	 */
	public static native void setScalePosition(long mapViewPtr, long jCScalePos);
	public static native void setNavigationInformation(long mapViewPtr, long jCNavinfo);
	public static native void zoom2Route(long mapViewPtr, int top, int left, int right);
	public static native boolean zoom2Trace(long mapViewPtr, int traceId, int border, int duration);
	public static native void ccpVisible(long mapViewPtr, boolean visible);
	public static native void setAutoMoveMap(long mapViewPtr, boolean onoff);
	public static native void setMapDesign(long mapViewPtr, String directory, boolean clearValueCache);
}

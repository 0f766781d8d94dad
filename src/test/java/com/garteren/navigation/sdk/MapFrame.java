package com.garteren.navigation.sdk;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A map view drawn the way its GL thread would draw it (no GL thread runs under Robolectric).
 */
public final class MapFrame {

	private MapFrame() {
	}

	/**
	 * @return a 200 x 200 map view with its surface, showing the position at its centre pixel
	 *         (100, 100) at 1 Mercator meter per pixel
	 */
	public static MapView show(Context context, GeoPosition center) {
		MapView view = new MapView(context);
		view.layout(0, 0, 200, 200);
		// No GL thread runs here, so the surface callbacks are called by hand: created before
		// changed, and with the size the view was laid out to.
		view.renderer.onSurfaceCreated(null, null);
		view.renderer.onSurfaceChanged(null, 200, 200);
		view.setAutoMoveMap(false); // the map stays where it is put, not at the vehicle
		view.setCenter(center);
		view.setScale(100);
		return view;
	}

	/**
	 * @return the bitmap the engine drew one frame into
	 */
	public static Bitmap draw(MapView view) {
		view.renderer.onDrawFrame(null);
		return view.map;
	}
}

/*
 * Pans a MapView during a drag gesture. While dragging, it only offsets the existing bitmap by the
 * distance from the drag start. On release, it snapshots the view, converts the start and end
 * points into the map's coordinate space, and asks the map to translate, then clears the offset
 * and start point for the next drag.
 */
package com.garteren.navigation.app.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.garteren.navigation.sdk.view.DragGestureDetector;
import com.garteren.navigation.segin.MapView;

public class MapViewOnDragGestureListener implements DragGestureDetector.OnDragGestureListener {
	private float oldX = 0.0f;
	private float oldY = 0.0f;

	private MapView view;

	public MapViewOnDragGestureListener(MapView view) {
		this.view = view;
	}

	@Override
	public boolean onDrag(DragGestureDetector gd) {

		float x = gd.getCurrPos().x;
		float y = gd.getCurrPos().y;

		// The offset is measured from the start point stored in onDragBegin, not from the previous
		// move.
		view.bitmapTranslationX = x - oldX;
		view.bitmapTranslationY = y - oldY;
		view.update();
		view.drawOnlyTemporary = true;

		return true;
	}

	@Override
	public boolean onDragBegin(DragGestureDetector gd) {
		oldX = gd.getOldPos().x;
		oldY = gd.getOldPos().y;
		return true;
	}

	@Override
	public boolean onDragEnd(DragGestureDetector gd) {

		// Snapshots what is currently drawn, including the offset, as the map bitmap.
		Bitmap mapBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(mapBitmap);
		view.draw(canvas);
		view.setMapBitmap(mapBitmap);

		int x1 = (int) oldX;
		// Y values are flipped as height - y, so they count from the bottom edge.
		int y1 = view.getHeight() - (int) oldY;
		int x2 = (int) gd.getCurrPos().x;
		int y2 = view.getHeight() - (int) gd.getCurrPos().y;

		int width;
		int height;

		if (view.isHalfResolution()) {
			width = view.getScaledWidth();
			height = view.getScaledHeight();

			// In half-resolution mode, the pixel positions are divided by the factor into the
			// scaled map's coordinates.
			x1 = (int) (x1 / view.getHalfResolutionFactor());
			y1 = (int) (y1 / view.getHalfResolutionFactor());
			x2 = (int) (x2 / view.getHalfResolutionFactor());
			y2 = (int) (y2 / view.getHalfResolutionFactor());
		} else {
			width = view.getWidth();
			height = view.getHeight();
		}

		mapBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		view.translateMapByPixelPos(x1, y1, x2, y2);
		
		// Clearing the offset and start point leaves the next drag starting from zero.
		view.bitmapTranslationX = 0.0f;
		view.bitmapTranslationY = 0.0f;
		oldX = 0.0f;
		oldY = 0.0f;
		view.drawOnlyTemporary = false;

		return true;
	}

}

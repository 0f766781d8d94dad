/*
 * Moves the map view on each drag step and then redraws it. It passes pixel coordinates from the
 * detector to translateMapByPixelPos, each divided by halfResolutionFactor and truncated to int.
 * Only onDrag is overridden; begin and end keep the inherited false result.
 */
package com.garteren.navigation.sdk.view;

import com.garteren.navigation.sdk.MapView;

public class MapViewOnDragGestureListener extends DragGestureDetector.SimpleOnDragGestureListener {

	private MapView view;
	private float halfResolutionFactor = 1.0f;

	public MapViewOnDragGestureListener(MapView view, float scale){
		this.view = view;
		this.halfResolutionFactor = scale;
	}

	@Override
	public boolean onDrag(DragGestureDetector detector) {
		this.view.translateMapByPixelPos(
				(int)(detector.getOldPos().x / this.halfResolutionFactor),
				(int)(detector.getCurrPos().y / this.halfResolutionFactor),
				(int)(detector.getCurrPos().x / this.halfResolutionFactor),
				(int)(detector.getOldPos().y / this.halfResolutionFactor));
		this.view.update();
		return true;
	}

}

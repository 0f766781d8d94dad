/*
 * Rotates the map by each reported angle step, but only after the reported steps add up to more
 * than 10 degrees in either direction. The running sum resets when the detector ends the gesture.
 */
package com.garteren.navigation.sdk.view;

import com.garteren.navigation.sdk.MapView;

public class MapViewOnRotateGestureListener implements RotateGestureDetector.OnRotateGestureListener {
	private MapView view;
	private boolean minRotationExceeded = false;
	private int differenceUntilStart = 0;
	private static final int MINIMUM_ROTATION = 10;
	
	public MapViewOnRotateGestureListener(MapView view){
		this.view = view;
	}
	
	@Override
	public boolean onRotate(RotateGestureDetector detector) {
		
		if(!this.minRotationExceeded){
			// Rotation begins when the user rotated at least 10 degrees
			this.differenceUntilStart += detector.getAngleDifference();
			// Example: the detector reports only steps above its threshold, at least 8 by default.
			// Steps of 8 and then 8 sum to 16, and only the second step's 8 is applied to the
			// orientation.
			if(differenceUntilStart > MINIMUM_ROTATION || differenceUntilStart < -MINIMUM_ROTATION){
				this.minRotationExceeded = true;
			} else {
				return false;
			}
		}
		
		int orientation = this.view.getOrientation();
		orientation -= detector.getAngleDifference();
		// Example: orientation 5 minus a step of 10 gives -5, which is stored as 355.
		if (orientation < 0){
			orientation += 360;
		}
		
		this.view.setOrientation(orientation);
		this.view.update();
		return true;
	}

	@Override
	public boolean onRotateEnd(RotateGestureDetector detector) {
		
		this.minRotationExceeded = false;
		this.differenceUntilStart = 0;
		
		return true;
	}

	@Override
	public boolean onRotateBegin(RotateGestureDetector detector) {
		return true;
	}
}

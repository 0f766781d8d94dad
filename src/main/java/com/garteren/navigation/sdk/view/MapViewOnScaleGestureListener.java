/*
 * Zooms the map view during a pinch, using the detector's span, scale factor and focus point.
 * Zooming starts only once the span has moved more than 2% from its value at gesture start.
 */
package com.garteren.navigation.sdk.view;

import com.garteren.navigation.sdk.MapView;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.sdk.compatibility.ScaleGestureDetector;

public class MapViewOnScaleGestureListener implements OnScaleGestureListener {
	MapView view;
	private float startSpan = 0.0f;
	private boolean inProgress = false;
	private float halfResolutionFactor = 1;

	public MapViewOnScaleGestureListener(MapView view, float scale){
		this.view = view;
		this.halfResolutionFactor = scale;
	}
	
	@Override
	public boolean isInProgress(){
		return this.inProgress;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		this.inProgress = false;
		this.startSpan = detector.getCurrentSpan();
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// The factor is inverted, so spreading the fingers (factor above 1) lowers the view's
		// scale value. Example: scale 1000 with factor 1.25 becomes 800, truncated to int.
		float scaleFactor = 1/detector.getScaleFactor();
		if (!isInProgress()){
			float diffSpan = detector.getCurrentSpan() / this.startSpan;
			// Example: a start span of 200 and a current span of 205 give 1.025, more than 2% off,
			// so zooming begins and stays on until onScaleEnd.
			if (Math.abs(diffSpan-1) > 0.02f){
				this.inProgress = true;
			}
		}
		if(isInProgress()){
			// The focus point is divided by halfResolutionFactor, the same factor the drag
			// listener applies to its positions.
			view.setScalePosition(new Position((int) (detector.getFocusX()/this.halfResolutionFactor), (int)(detector.getFocusY()/this.halfResolutionFactor)));
			view.setScale((int)(view.getScale()*scaleFactor));
			view.update();
		}
		return true;
	}
	
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		this.inProgress = false;
	}
	
}

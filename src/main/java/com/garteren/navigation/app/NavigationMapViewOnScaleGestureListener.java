/*
 * Passes pinch-scale gestures on the navigation map view to the base scale handler after updating
 * the view's map-interaction state. Each scale event calls setMapInteractionTimer, setMapPaused
 * and pauseMapInteractionTimer in that order. At the end of a scale gesture it calls
 * setMapInteractionTimer again. onScale returns the superclass result.
 */
package com.garteren.navigation.app;

import com.garteren.navigation.sdk.compatibility.ScaleGestureDetector;
import com.garteren.navigation.sdk.view.MapViewOnScaleGestureListener;
import com.garteren.navigation.segin.MapViewNavigation;

public class NavigationMapViewOnScaleGestureListener extends MapViewOnScaleGestureListener {
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//                                        MEMBERS                                                 //
////////////////////////////////////////////////////////////////////////////////////////////////////

	private MapViewNavigation m_view;

////////////////////////////////////////////////////////////////////////////////////////////////////
//                                    CONSTRUCTOR                                                 //
////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public NavigationMapViewOnScaleGestureListener(MapViewNavigation view, float mapViewScalingFactor) {
		super(view, mapViewScalingFactor);
		m_view = view;
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//                                   Public methods                                               //
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onScale(ScaleGestureDetector detector) {

		// These run on every scale event, before the superclass applies the scaling.
		m_view.setMapInteractionTimer();
        m_view.setMapPaused();
		m_view.pauseMapInteractionTimer();

        return super.onScale(detector);
    }

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// onScaleEnd returns nothing, so the timer is set and then the superclass is called
		// without a result to pass on.
		m_view.setMapInteractionTimer();
        super.onScaleEnd(detector);
	}
}

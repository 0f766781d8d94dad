/*
 * Passes rotate gestures on the navigation map view to the base rotate handler after updating the
 * view's map-interaction state. During rotation it calls setMapInteractionTimer, setMapPaused and
 * pauseMapInteractionTimer in that order. At the end of a rotation it calls setMapInteractionTimer
 * again. The superclass result is returned in both cases.
 */
package com.garteren.navigation.app;

import com.garteren.navigation.sdk.view.MapViewOnRotateGestureListener;
import com.garteren.navigation.sdk.view.RotateGestureDetector;
import com.garteren.navigation.segin.MapViewNavigation;

public class NavigationMapViewOnRotateGestureListener extends MapViewOnRotateGestureListener {
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//                                        MEMBERS                                                 //
////////////////////////////////////////////////////////////////////////////////////////////////////

	private MapViewNavigation m_view;
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//                                    CONSTRUCTOR                                                 //
////////////////////////////////////////////////////////////////////////////////////////////////////

	public NavigationMapViewOnRotateGestureListener(MapViewNavigation view) {
		super(view);
		m_view = view;
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//                                   Public methods                                               //
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onRotate(RotateGestureDetector detector) {
		// These run on every rotate event, before the superclass handles it.
		m_view.setMapInteractionTimer();
		m_view.setMapPaused();
		m_view.pauseMapInteractionTimer();

        return super.onRotate(detector);
	}
		
	@Override
	public boolean onRotateEnd(RotateGestureDetector detector) {
		// Only the timer is set again when the rotation ends; the pause is left as it is.
		m_view.setMapInteractionTimer();
        return super.onRotateEnd(detector);
	}

}

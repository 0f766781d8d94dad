/*
 * Passes drag gestures on the navigation map view to the base drag handler after first updating
 * the view's map-interaction state. On drag begin it calls setMapInteractionTimer, setMapPaused
 * and pauseMapInteractionTimer in that order. On drag end it calls setMapInteractionTimer again.
 * The superclass result is returned in both cases.
 */
package com.garteren.navigation.app;

import com.garteren.navigation.sdk.view.DragGestureDetector;
import com.garteren.navigation.sdk.view.MapViewOnDragGestureListener;
import com.garteren.navigation.segin.MapViewNavigation;

public class NavigationMapViewOnDragGestureListener extends MapViewOnDragGestureListener {
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//                                        MEMBERS                                                 //
////////////////////////////////////////////////////////////////////////////////////////////////////

	private MapViewNavigation m_view;
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//                                    CONSTRUCTOR                                                 //
////////////////////////////////////////////////////////////////////////////////////////////////////

	public NavigationMapViewOnDragGestureListener(MapViewNavigation view, float mapViewDragingFactor) {
		super(view, mapViewDragingFactor);
		m_view = view;
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//                                   Public methods                                               //
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onDragBegin(DragGestureDetector detector) {
		// These calls run before the superclass sees the gesture, so the map is already paused
		// when the drag is handled.
		m_view.setMapInteractionTimer();
		m_view.setMapPaused();
		m_view.pauseMapInteractionTimer();

        return super.onDragBegin(detector);
	}
		
	@Override
	public boolean onDragEnd(DragGestureDetector detector) {
		// Drag end only sets the timer again; nothing here undoes the pause from drag begin.
		m_view.setMapInteractionTimer();
        return super.onDragEnd(detector);
	}

}

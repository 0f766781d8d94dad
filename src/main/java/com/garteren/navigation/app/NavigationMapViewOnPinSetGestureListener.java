/*
 * Places a pin image on the map where the user taps. A single-finger tap turns the touch point
 * from pixel into Mercator coordinates, moves the image chosen with setPinId there, reports the
 * position to the map view and redraws. After setDoOnlyListenToTaps(true), a tap only notifies the
 * map view and no pin moves.
 */
package com.garteren.navigation.app;

import com.garteren.navigation.sdk.CoordinateSystem;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.sdk.view.MultiFingerTapGestureDetector;
import com.garteren.navigation.segin.MapView;

public class
	NavigationMapViewOnPinSetGestureListener extends
		MultiFingerTapGestureDetector.SimpleOnMultiFingerTapGestureListener {
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//                                        MEMBERS                                                 //
////////////////////////////////////////////////////////////////////////////////////////////////////

	private int pinId = -1;
	private boolean doOnlyListenToTaps = false;
	MapView mapView;

////////////////////////////////////////////////////////////////////////////////////////////////////
//                                    CONSTRUCTOR                                                 //
////////////////////////////////////////////////////////////////////////////////////////////////////

	public NavigationMapViewOnPinSetGestureListener(MapView view) {
		
		mapView = view;
		return;
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//                                   Public methods                                               //
////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void setPinId (int _pinId) {
		
		pinId = _pinId;
		return;
	}

	public void setDoOnlyListenToTaps (boolean _doOnlyListenToTaps) {

		doOnlyListenToTaps = _doOnlyListenToTaps;
		return;
	}

	@Override
	public boolean onMultiFingerTap(MultiFingerTapGestureDetector detector) {

		// This mode is checked before pinId, and the tap position is not used.
		if (doOnlyListenToTaps) {

			mapView.updatePinPosListenerMapTapped();
			return true;
		}

		int x;
        int y;
        long fingerCount;
        Position mapPos;

        // return, if no position was selected for pin
        if (pinId == -1) {

			return true;
        }
        
        // only single-finger taps place the pin
        fingerCount = detector.getPointerCount();
        // Taps with two or more fingers are consumed but do not move the pin.
        if (fingerCount == 1) {
        	
            x = (int) detector.getDownPositionX();  // we always get the first pointer's coordinates for indexPressed
            y = (int) detector.getDownPositionY();  // we always get the first pointer's coordinates for indexPressed

            if (this.mapView.isDirty())
            {
            	this.mapView.update(); // update necessary, or else the transformCoordinates may fail
            }

            // ... and last, set cursor position (if it was still inside the view)
            mapPos = this.mapView.transformCoordinates(CoordinateSystem.PIXEL, new Position(x, y), CoordinateSystem.MERCATOR);
            // A failed transform is retried once after a forced update; if it still fails, the tap
            // is dropped.
            if (null == mapPos) {
            	this.mapView.update();
            	mapPos = this.mapView.transformCoordinates(CoordinateSystem.PIXEL, new Position(x, y), CoordinateSystem.MERCATOR);
            	if (null == mapPos) {
            		return true;
            	}
            }

        	// The image is moved first, then the map view gets the new Mercator position, then the
        	// view is redrawn.
        	NavigationSDK.positionImage(pinId, mapPos);

        	this.mapView.updatePinPosListener(mapPos);
        	
        	this.mapView.update();    	            
        }
      
        // Always returns true, so every tap counts as handled whether or not a pin was placed.
        return true;
	}

}

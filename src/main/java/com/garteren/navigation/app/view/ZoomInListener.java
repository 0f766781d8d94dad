package com.garteren.navigation.app.view;

import android.view.View;

import com.garteren.navigation.sdk.MapView;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.MapViewNavigation;

/**
 * Listener for clicking on zoom in button.
 *
 */
public class ZoomInListener implements View.OnClickListener {
    // MapView to zoom
    private MapView mapView;
    
    /**
     * @param mapView The MapView to be zoomed.
     */
    public ZoomInListener(final MapView mapView){
        this.mapView = mapView;
    }
    
    @Override
    public void onClick(View v) {
        if (this.mapView instanceof MapViewNavigation) {
            MapViewNavigation mapViewNav = (MapViewNavigation)this.mapView;
            // A manual zoom resets the map interaction timer and turns auto zoom off, so auto zoom
            // does not override the user's choice.
            mapViewNav.setMapInteractionTimer();
            if (mapViewNav.getAutoZoomMap()) {
                mapViewNav.setAutoZoomMap(false);
            }
        }
        // Scaling around position (-1, -1) is used for the button zoom rather than a touched
        // point.
        this.mapView.setScalePosition(new Position(-1, -1));
        this.mapView.setScale(getNewScale());
        this.mapView.update();
    }
    
    /**
     * Return the new scale.
     * Scale is set to a half.
     */
    private int getNewScale() {
        // Halving the scale zooms in; integer division rounds down, e.g. 5 becomes 2.
        return mapView.getScale() / 2;
    }    

}

/*
 * Shows a tunnel notice while the kernel reports the vehicle inside a tunnel. The notice stays
 * hidden while the map view is in route overview or zoom-to-destination mode. The constructor and
 * startUpdate read the current tunnel state and route it through the same enter and leave
 * handlers. onUpdate redraws only when the control is invalidated or a mode-change flag is
 * pending.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.view.View;

import com.garteren.navigation.app.R;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.MapViewNavigation;

/**
 * Control with tunnel info when entering and leaving tunnels.
 *
 * we do not print any message while RouteOverviewMode or ZoomToDestinationMode is activated
 */
public class TunnelInfoControl extends NavigationControl {
    private MapViewNavigation mapView;

    public TunnelInfoControl(Activity activity, MapViewNavigation mapView) {
        super(activity);
        this.mapView = mapView;
        main = activity.findViewById(R.id.TunnelInfo);
        main.setVisibility(View.GONE);
        // Applies the current tunnel state at once, so the notice is correct without waiting for
        // an enter or leave event.
        if (Kernel.getInstance().isInTunnel())
            onTunnelEntered();
        else
            onTunnelLeft();
    }

    @Override
    public void onTunnelEntered() {
        super.onTunnelEntered();
        if (mapView.isRouteOverviewMode() || mapView.isZoomToDestinationMode())
            main.setVisibility(View.GONE);
        else
            main.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTunnelLeft() {
        super.onTunnelLeft();
        main.setVisibility(View.GONE);
    }

    @Override
    public void onNavigationStopped() {
        super.onNavigationStopped();
        main.setVisibility(View.GONE);
    }

    @Override
    public void onUpdate(NavigationInformation info) {
        // While either mode is active the notice is hidden and the change flags stay untouched, so
        // they are handled on the first update after the mode ends.
        if (mapView.isRouteOverviewMode() || mapView.isZoomToDestinationMode())
            main.setVisibility(View.GONE);
        else {
            if (invalidate) {
                startUpdate();
                invalidate = false;
            } else if (mapView.isRouteOverviewModeChanged()) {
                // The flag is cleared before the refresh, so a single mode change causes one
                // redraw, not one on every update.
                mapView.setIsRouteOverviewModeChanged(false);
                startUpdate();
            } else if (mapView.isZoomToDestinationModeChanged()) {
                mapView.setIsZoomToDestinationModeChanged(false);
                startUpdate();
            }
        }
    }

    private void startUpdate() {
        if (Kernel.getInstance().isInTunnel())
            onTunnelEntered();
        else
            onTunnelLeft();
    }

    @Override
    public String getName() {
        return "TunnelInfoControl";
    }
}

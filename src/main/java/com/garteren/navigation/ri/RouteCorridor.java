/*
 * Holds a trace, a corridor width (extent) and the Messenger of the client that registered it, and
 * tests Mercator GPS positions against that corridor through the map service.
 */
package com.garteren.navigation.ri;

import android.os.Messenger;

import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.sdk.Trace;
import com.garteren.navigation.segin.Kernel;

public class RouteCorridor {
    private int extent;
    private Trace trace;
    private static int nextId = 0;
    private Messenger messenger;
    private boolean inside;

    public RouteCorridor(Trace trace, int extent, Messenger messenger) {
        this.trace = trace;
        this.extent = extent;
        this.messenger = messenger;

        // The initial inside state uses the current GPS position, while later checks use the last
        // valid one.
        Position gpsPosition = Kernel.getInstance().getGPSService().getCurrentGPSPos().getGPSPositionMerc();
        this.inside = Kernel.getInstance().getMapService().checkGPSPositionInCorridor(gpsPosition, trace, extent);
    }

    /**
     * Pre-increments a static counter, so the first id handed out is 1; ids are not tied to any
     * instance.
     */
    public static int getNextId() {
        return ++RouteCorridor.nextId;
    }

    public void setInside(boolean inside) {
        this.inside = inside;
    }

    public boolean isInside() {
        return this.inside;
    }

    /**
     * Only reports the result; inside stays unchanged until the caller passes the result to
     * setInside.
     */
    public boolean checkGPSPositionInCorridor() {
        Position gpsPosition = Kernel.getInstance().getGPSService().getLastValidGPSPos().getGPSPositionMerc();
        return Kernel.getInstance().getMapService().checkGPSPositionInCorridor(gpsPosition, trace, this.extent);
    }

    public Messenger getMessenger() {
        return messenger;
    }
}

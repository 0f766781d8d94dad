/*
 * Reacts to a finished isochrone calculation by managing one range trace on the map. A battery
 * capacity of zero, or one that cannot be read, removes the trace. Otherwise, a successful
 * calculation replaces the old trace with the service's current trace. The trace ID is kept in
 * Kernel, with -1 meaning none, so removeTrace and zoomToCurrentTrace find the same trace. Only in
 * simulation mode is the map zoomed to the new trace.
 */
package com.garteren.navigation.segin;

import android.content.Context;

import com.garteren.navigation.app.controls.EVAssistant;
import com.garteren.navigation.sdk.Color;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.sdk.Trace;
import com.garteren.navigator.app.R;

public class EVRangeListener extends ProcessObserver {

    private Color color;
    private IsochroneService service;
    private MapViewNavigation mapView;

    public EVRangeListener(MapViewNavigation mapView, IsochroneService service, final Context context) {

        this.color = Color.fromARGB(context.getResources().getColor(R.color.ev_range_trace_color));
        this.mapView = mapView;
        this.service = service;
    }

    @Override
    public void onFinished(ErrorCode errorCode, int calculationID) {

        // reference to userData table. Needed for configuration check with battery capacity.
        int batteryCapacity = 0;
        try {
            // The stored value is parsed as a float and truncated, so "42.7" gives 42; any failure
            // leaves 0, which is treated like no battery.
            batteryCapacity = (int)Float.valueOf(Kernel.getInstance().getUserDataAccess().getValueByKey("EV_BatteryCapacitySOC", 0).getValue()).floatValue();
        } catch (Exception e) {
            // nothing to do
        }

        if (batteryCapacity == 0) {
            removeTrace();
        }
        else {
            // only draw trace if no error code occurs
            if (errorCode != ErrorCode.ERR_NONE) {
                // On an error the existing trace stays on the map.
                return;
            }

            // remove old trace
            removeTrace();

            Trace traceTemp = this.service.getCurrentTrace();

            // The returned ID is stored in Kernel so later calls can remove or zoom to this trace.
            int id = this.mapView.addTrace(false, traceTemp, this.color, this.color, 0, 3);

            Kernel.getInstance().setIsochroneTraceId(id);

            // zoom to trace only in simulation mode
            if (EVAssistant.isInSimulationMode()) {
                this.zoomToCurrentTrace();
            }
        }
    }


    private void removeTrace() {
        // -1 means no trace is drawn, so there is nothing to remove.
        if (Kernel.getInstance().getIsochroneTraceId() != -1) {
            this.mapView.removeTrace(Kernel.getInstance().getIsochroneTraceId());
            Kernel.getInstance().setIsochroneTraceId(-1);
        }
    }


    public void zoomToCurrentTrace(){
        int traceId = Kernel.getInstance().getIsochroneTraceId();
        // Nothing is drawn, so there is nothing to zoom to.
        if (traceId == -1) {
            return;
        }

        mapView.setMapInteractionTimer();
        mapView.setMapPaused();

        Boolean rotateCompassFlag = true;

        // hard-coded drawing
        mapView.setFixPoint(new Position(0, 0));
        mapView.setIsRouteOverviewMode(true);
        mapView.set3dMode(false);

        // reachable range from userData table
        String reachableRangeStr = Kernel.getInstance().getUserDataAccess().getValueByKey("EV_ReachableRange", 0).getValue();

        // calculate rotateCompassFlag
        try {
            // Example: "8.5" gives 8500, below 10000, so the compass is not north-adjusted; "12"
            // gives 12000 and it is. Text that cannot be parsed keeps the flag true.
            float rangeInHundretsMeter = Float.valueOf(reachableRangeStr) * 1000;
            if ((long) rangeInHundretsMeter < 10000) {
                rotateCompassFlag = false;
            }
        } catch (NumberFormatException e) {
            rotateCompassFlag = true;
        }

        if(rotateCompassFlag) {
            // North-up with orientation 0, applied before zoom2Trace frames the trace.
            mapView.setNorthenAdjusted(true);
            mapView.setOrientation(0);
        }
        mapView.zoom2Trace(traceId, 0, 0);
    }

}

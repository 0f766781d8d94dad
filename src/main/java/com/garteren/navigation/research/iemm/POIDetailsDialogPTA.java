/*
 * A POI details dialog that shows journey data for the chosen search result: departure and arrival
 * time, departure and arrival station, and total cost, all taken from a PTAService. It also offers
 * a plan-route action. The action starts whatever activity handles a fixed intent action and
 * passes start, destination and stop coordinates plus times. setDetails inflates the PTA layout
 * into a view stub, and setSpecificDetails and the constructor then look up views inside that
 * layout.
 */
package com.garteren.navigation.research.iemm;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.dialog.POIDetailsDialog;
import com.garteren.navigation.sdk.POISearchResult;
import com.garteren.navigator.app.R;

public class POIDetailsDialogPTA extends POIDetailsDialog {
	
	/**
	 * The service and result are kept so the click listener and setSpecificDetails can look up the
	 * journey data again later.
	 */
	PTAService myPtaService = null;
	POISearchResult myResult= null;
	
	public POIDetailsDialogPTA(MainActivity activity, POISearchResult result, PTAService ptaService) {
		super(activity, result);
		myPtaService = ptaService;
		myResult = result;
		// The detail views live in the layout that setDetails inflates into the stub. They must
		// exist before this call, or findViewById returns null and setText fails.
		setSpecificDetails();
		PackageManager pm = activity.getPackageManager();
		TextView planRouteView = (TextView) contentView.findViewById(R.id.poi_detail_pta_plan_route);								
		planRouteView.setOnClickListener(generateOnClickListenerForRoutePlanner());	
	}

	private View.OnClickListener generateOnClickListenerForRoutePlanner() {
	    return new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	        	
        		// The data is read again at click time, so the intent reflects the service's state
        		// at the moment of the click, not when the dialog was built.
        		PTAService.PTAInformation ptaInformation = myPtaService.getPTAInformation(myResult);
        		PackageManager pm = activity.getPackageManager();
    			Intent intent = new Intent();
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			intent.setAction("de.fzi_raumobil.iemm_demo.ptv_event");
    			Bundle bundle = new Bundle();
    			// With no journey data the intent still goes out, but with an empty bundle, so the
    			// receiver gets no coordinates or times.
    			if (ptaInformation != null) {
    				bundle.putDouble("StartPosLat", ptaInformation.startPosLat);
    				bundle.putDouble("StartPosLon", ptaInformation.startPosLon);
    				bundle.putDouble("DestinationPosLat", ptaInformation.destPosLat);
    				bundle.putDouble("DestinationPosLon", ptaInformation.destPosLon);
    				
    				bundle.putDouble("OpnvStartPosLat", ptaInformation.opnvStartPosLat);
    				bundle.putDouble("OpnvStartPosLon", ptaInformation.opnvStartPosLon);
    				
    				bundle.putLong("ArrivalTime", ptaInformation.arrivalTimeStamp);
    				bundle.putLong("DepartureTime", ptaInformation.departureTimeStamp);
    			}    				           			           			
    			intent.putExtras(bundle);
    			// startActivity throws when no installed activity handles the action. The
    			// exception is caught here, so the dialog is still dismissed.
    			try {
    				activity.startActivity(intent);        				
    			} catch (Exception ex){}
		        dismiss();
	        }	        
	    };	    
	}
	
	@Override
	protected void setDetails(POISearchResult result) {
		extractPTAInformation(result.getDescription());
		setPhoneCall("");
		
		// init ViewStub with the PTA details layout
        ViewStub stub = (ViewStub) contentView.findViewById(R.id.poi_details_dialog_view_stub);
        // The layout must be set before inflate(). A ViewStub replaces itself on inflate, so a
        // second run would no longer find the stub.
        stub.setLayoutResource(R.layout.poi_details_dialog_pta);
        stub.inflate();				
	
	}

	private void setSpecificDetails() {
		TextView departureTimeView = (TextView) contentView.findViewById(R.id.poi_detail_pta_departure_time);
		TextView departureStationView = (TextView) contentView.findViewById(R.id.poi_detail_pta_departure_station);
		TextView destinationTimeView = (TextView) contentView.findViewById(R.id.poi_detail_pta_destination_time);
		TextView destinationStationView = (TextView) contentView.findViewById(R.id.poi_detail_pta_destination_station);
		TextView totalCostView = (TextView) contentView.findViewById(R.id.poi_detail_pta_totalcost);
		
		// All five fields are blanked first, so any value that is empty in the journey data shows
		// as an empty view.
		departureTimeView.setText("");
		departureStationView.setText("");
		destinationTimeView.setText("");
		destinationStationView.setText("");
		totalCostView.setText("");
		
		PTAService.PTAInformation ptaInformation = myPtaService.getPTAInformation(myResult);
		if (ptaInformation != null)
		{
			// Each field is copied only when non-empty. isEmpty is called directly, so these
			// strings must not be null.
			if (!ptaInformation.departureTime.isEmpty()) {
				departureTimeView.setText(ptaInformation.departureTime);
			}
			if (!ptaInformation.departureStation.isEmpty()) {
				departureStationView.setText(ptaInformation.departureStation);
			}
			if (!ptaInformation.arrivalTime.isEmpty()) {
				destinationTimeView.setText(ptaInformation.arrivalTime);
			}
			if (!ptaInformation.arrivalStation.isEmpty()) {
				destinationStationView.setText(ptaInformation.arrivalStation);
			}
			if (!ptaInformation.totalCost.isEmpty())
			{
				totalCostView.setText(ptaInformation.totalCost);
			}
		}
	}
	
	private void extractPTAInformation(String description) {
	}
	

}

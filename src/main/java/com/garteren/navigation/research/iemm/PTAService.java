/*
 * Looks up public-transport connections from the user's nearby stations to a station near the
 * current navigation target, and keeps the parsed results per start station.
 * getPTAInformation(POISearchResult) first resolves the destination station through
 * getDestinationId. It then either returns the stored entry or starts an asynchronous
 * FetchConnectionByStationIdTask, whose callback parses the JSON reply with the private
 * getPTAInformation(String) and stores it in ptaInformations. Callers get null on the first
 * request for a station and must ask again later to receive the filled entry.
 */
package com.garteren.navigation.research.iemm;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.download.webInterface.WebServiceCallback;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigation.sdk.NavigationException;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.sdk.POISearchKind;
import com.garteren.navigation.sdk.POISearchRequest;
import com.garteren.navigation.sdk.POISearchResult;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.Kernel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PTAService {

	/**
	 * Plain holder for one parsed connection; fields keep their empty or zero defaults when the
	 * JSON lacks them or parsing stops early.
	 */
	public class PTAInformation {
		String connection = "";		
		String departureStation = "";
		String departureTime = "";
		long departureTimeStamp = 0;		
		String arrivalStation = "";
		String arrivalTime = "";		
		long arrivalTimeStamp = 0;
		String totalCost = "";
		
		double startPosLat = 0;
		double startPosLon = 0;
		
		double opnvStartPosLat = 0;
		double opnvStartPosLon = 0;		
		
		double destPosLat = 0;
		double destPosLon = 0;
	}
	
	/**
	 * Keyed by start station id; a key mapped to null means a request is still in flight, and a
	 * missing key means none was made or the last one failed.
	 */
	Map<Integer, PTAInformation> ptaInformations = new HashMap<Integer, PTAInformation>();
	
	/**
	 * -1 means no station has been found yet; both lookups test for this value.
	 */
	int destinationId = -1;
	public int getDestinationId(Position pos){
		// The destination is looked up once and cached until PTAAdapter.clearService drops it when a
		// navigation starts; until then later calls return it even if a different position is passed.
		if (destinationId != -1){
			return destinationId;
		}
		
		//Find nearest POI
		try {
			// Asks for the single nearest POI within a radius of 3000 in the named layer, and
			// reads its description as the station id.
			POISearchRequest request = new POISearchRequest("", pos, 3000, POISearchKind.NEAREST);
			destinationId = Integer.parseInt(NavigationSDK.searchPOI(NavigationSDK.getPOILayerByName("rm_vrn"), request, 1).get(0).getDescription());
			
		} catch (NavigationException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			//no station within the search radius
			e.printStackTrace();
		}
		
		// On either exception destinationId stays -1, so the next call searches again.
		return destinationId;
	}
	
	public PTAInformation getPTAInformation(POISearchResult searchResult){
		//get destination tram station for alighting
		int destinationId = getDestinationId(Kernel.getInstance().getNavigationService().getCurrentTargetStation().getPosition());
		
		if (destinationId == -1){
			return null;
		}
		
				
		// The start station id is read from the search result's description, the same way as the
		// destination id.
		final int fromId = Integer.parseInt(searchResult.getDescription());
		
		//check if there is an old ptainformation
		if (ptaInformations.containsKey(fromId)){
			// Returns the stored entry, which is null while a request started earlier is still
			// pending.
			return ptaInformations.get(fromId);
		}
		
		//calculate expected time of arrival at tram station
		double totalDistance = searchResult.getDistanceStartToLotPoint() + searchResult.getDistanceLotPointToPOI();
		// 40 / 3.6 converts 40 km/h to about 11.11 per second.
		double walkingSpeed = 40 / 3.6;
		double time = totalDistance / walkingSpeed;
		
		// The cast applies to time before the multiplication, so fractional seconds are dropped
		// first. For example, a total distance of 2000 gives 180.0, then 180000 ms, and a fixed
		// 900000 ms (15 minutes) is added on top of now.
		long timestamp = System.currentTimeMillis() + (long) time * 1000 + 15*60*1000;
		
		// The callbacks capture fromId, so each reply updates only its own station's entry.
		FetchConnectionByStationIdTask task = new FetchConnectionByStationIdTask(Application.getContext(), fromId, destinationId, timestamp, new WebServiceCallback<String>() {
			
			@Override
			public void onSuccess(Object sender, String result) throws WebServiceTaskException {
				//get Information from task result
				ptaInformations.put(fromId, getPTAInformation(result));
			}
			
			@Override
			public void onError(WebServiceTaskException e) {
				//drop the pending entry so the station can be requested again
				ptaInformations.remove(fromId);
			}
		});
		
		// mark the request as pending until the task delivers a result
		ptaInformations.put(fromId, null);
		// The pending marker is stored before execute, so a result delivered by the callback is
		// never overwritten by it; this path always returns null.
		task.execute();
		return null;		
	}
	
	/**
	 * Parses the first element of the reply's "result" array into a PTAInformation. On a
	 * JSONException the partly filled object is still returned, and connection always holds the
	 * raw reply.
	 */
	private PTAInformation getPTAInformation(String jsonInformation){
		PTAInformation result = new PTAInformation();
		result.connection = jsonInformation;
		
		try {
			JSONObject json = new JSONObject(jsonInformation);
			JSONObject conn = json.getJSONArray("result").getJSONObject(0);
			
			result.arrivalTimeStamp = conn.getLong("lastArrivalTime");
			result.departureTimeStamp = conn.getLong("firstDepartureTime");
			
			// Both timestamps are passed to Date, which takes them as epoch milliseconds.
			result.arrivalTime = DateTimeFormatter.formatTime(new Date(result.arrivalTimeStamp));
			result.departureTime = DateTimeFormatter.formatTime(new Date(result.departureTimeStamp));
			
			JSONArray prices = conn.getJSONArray("price");
			if (prices.length() > 0){
				JSONObject price = prices.getJSONObject(0);
				// Number and currency are joined without a separator, e.g. 2.5 and "EUR" give
				// "2.5EUR".
				result.totalCost = price.getDouble("price") + price.getString("currency");
			}
			else {
				result.totalCost = "0.00 EUR";
			}
			
			
			JSONObject from = conn.getJSONObject("from");
			JSONObject to = conn.getJSONObject("to");
			
			JSONObject fromLoc = from.getJSONObject("rmlocation");
			JSONObject toLoc = to.getJSONObject("rmlocation");
			
			
			result.departureStation = fromLoc.getString("name");
			result.arrivalStation = toLoc.getString("name");
			
			JSONObject fromGeo = fromLoc.getJSONObject("geopoint");
			JSONObject toGeo = toLoc.getJSONObject("geopoint");
			
			result.opnvStartPosLat = fromGeo.getDouble("lat");;
			result.opnvStartPosLon = fromGeo.getDouble("lon");;
			
			result.destPosLat = toGeo.getDouble("lat");;
			result.destPosLon = toGeo.getDouble("lon");;
			
			// The start position is the last valid GPS fix at the moment the reply is parsed, not
			// when the request was made.
			result.startPosLat = Kernel.getInstance().getGPSService().getLastValidGPSPos().getGPSPosition().getLatitudeDouble();
			result.startPosLon = Kernel.getInstance().getGPSService().getLastValidGPSPos().getGPSPosition().getLongitudeDouble();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return result;
	}
	
}

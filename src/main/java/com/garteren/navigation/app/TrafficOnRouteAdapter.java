package com.garteren.navigation.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garteren.navigation.app.controls.NavigationControl;
import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.sdk.POIWarnerInfo;
import com.garteren.navigation.sdk.RouteInformation;
import com.garteren.navigation.sdk.SignPostInfo;
import com.garteren.navigation.sdk.TrafficSearchResult;
import com.garteren.navigation.sdk.TruckWarnings;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.ManoeverArrow;
import com.garteren.navigation.segin.RerouteEvent;
import com.garteren.navigation.segin.SignPostArrow;
import com.garteren.navigation.segin.TrafficInfoService;

/**
 * List adapter for traffic events on the active route, also feeding the traffic bar through the
 * ForBar methods. It listens to guidance updates to keep the driven distance current, and to the
 * traffic service to refresh when events change.
 */
public class TrafficOnRouteAdapter extends TrafficAdapter
{
	private Activity activity;
	private TrafficInfoService trafficService;
	private long id;
	private int length = 0;
	/**
	 * Static, so every instance shares the last driven distance; onUpdate in any instance changes
	 * what all of them display.
	 */
	private static int distOnRouteFromStart = 0;

	public TrafficOnRouteAdapter(Activity activity)
	{
		this.activity = activity;
		trafficService = Kernel.getInstance().getTrafficInfoService();
		// Takes the next shared id and advances the counter, so each adapter instance gets its own
		// id.
		id = NavigationControl.lastId;
		NavigationControl.lastId++;
		// In tracking mode there is no route, so length stays 0 until calcLength runs.
		if (!Kernel.getInstance().getNavigationService().isTrackingMode())
		{
			RouteInformation ri = Kernel.getInstance().getNavigationService().getRouteInformation(0);
			if (ri != null)
			{
				length = (int)ri.getLength();
			}
		}
	}

	public int getCount()
	{
		return trafficService.getTrafficInfoResultCount();
	}

	public Object getItem(int position)
	{
		// Positions past the end yield null instead of reaching the service.
		if (position >= getCount())
		{
			return null;
		}

		return trafficService.getTrafficInfoResult(position);
	}

	public String getViewText(View row)
	{
		String result = "";
		if (row != null)
		{
			TextView description = (TextView)row.findViewById(R.id.trafficDescription);		
			result = description.getText().toString();  
		}
		return result;
	}
	
	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// With no results there is no row to build, and null is returned in place of a view.
		if (getCount() < 1)
			return null;

		View row = convertView;

		// Inflates only when no recycled row is offered; a reused row keeps its old length text if
		// the length branch below is skipped.
		if (row == null)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(R.layout.row_traffic, null, true);
		}

		TrafficSearchResult item = (TrafficSearchResult)getItem(position);
		TextView tvTrafficDesc = (TextView)row.findViewById(R.id.trafficDescription);
		
		// format text string with distance, currentDistanceToEvent is length to event
		int currentDistanceToEvent = 0;
		// Distance from start is counted within the event's own route leg, so the lengths of all
		// earlier legs are added. Example: legs of 10000 and 8000, an event at 2000 on leg 2 gives
		// 20000 before subtracting the driven distance.
		if (item.isOnRoute())
		{
			for (int i = 0; i < item.getRouteIdx(); i++)
			{
				RouteInformation ri = Kernel.getInstance().getNavigationService().getRouteInformation(i);
				if (ri != null)
				{
					currentDistanceToEvent += (int)ri.getLength();
				}			
			}
		}
		
		// Subtracts the distance already driven, so events behind the vehicle come out zero or
		// negative.
		currentDistanceToEvent += (item.getDistanceFromStart() - distOnRouteFromStart);
		Log.v("TEST","ROUTEIDX: "+item.getRouteIdx()+" ,currentDistanceToEvent:"+currentDistanceToEvent);
		
		String distance = DateTimeFormatter.formatDistance(currentDistanceToEvent, true);
		Context ctx = activity.getApplicationContext();
		String distToEvent = String.format(
				ctx.getResources().getString(R.string.dlg_traffic_dist_announce), distance);
				
		// The distance prefix appears only for events still ahead; otherwise only the description
		// is shown.
		if(currentDistanceToEvent > 0){
			tvTrafficDesc.setText(distToEvent + " " + item.getDescription());	
		}
		else{
			tvTrafficDesc.setText(""+item.getDescription());	
		}		
		
		int trafficCategory = item.getCategory();
		ImageView ivTimeline = (ImageView)row.findViewById(R.id.trafficCategoryImage);
		ivTimeline.setImageResource(this.getCategoryImageResource(trafficCategory));
		// Delay already counted by another event is removed, and the result is clamped at 0.
		int trafficDelay = item.getDelayOnRoute() - item.getDelayOnOtherEvent();
		if (trafficDelay < 0) 
		{ 
			trafficDelay = 0; 
		}
		
		// If the event has already begun behind us, scale delay and length to the part still ahead.
		int displayedLength = item.getEventLength();		
		if (currentDistanceToEvent < 0)
		{
			// deltaLength is the part of the event still ahead. Example: event at 1000 with 3000
			// on route, driven 2500, gives 1500 ahead, so half the delay and a length of 1500 are
			// shown.
			int deltaLength = currentDistanceToEvent + item.getEventLengthOnRoute();
			// Applies only while the vehicle is inside the event; events fully behind keep their
			// full values.
			if (deltaLength > 0 && deltaLength <= item.getEventLengthOnRoute())
			{
				float percentage = (float)deltaLength / item.getEventLengthOnRoute();
				trafficDelay *= percentage;
				displayedLength = deltaLength;			
			}
		}

		TextView tvTrafficDelay = (TextView)(row.findViewById(R.id.trafficDelay));
		
		// A blocked or closed road with no known delay shows an unknown marker with a
		// minutes/hours unit, not a zero delay.
		if (item.isRoadBlockedOrClosed() && trafficDelay==0)
		{
			tvTrafficDelay.setText("? "+DateTimeFormatter.formatTimeSpanInMinutesAndHoursUnit(60,activity));
		}
		else
		{
			tvTrafficDelay.setText(DateTimeFormatter.formatTimeSpanInSecondsAndMinutesAndHoursValue(trafficDelay)+" "+DateTimeFormatter.formatTimeSpanInSecondsAndMinutesAndHoursUnit(trafficDelay,activity));
		}
		
		// Show routing irrelevant traffic events with dimmed colors
		if (item.isOnRoute() && item.isRoutingRelevant())
		{
			tvTrafficDesc.setTextColor(ctx.getResources().getColor(R.color.text_black));
			tvTrafficDelay.setTextColor(ctx.getResources().getColor(R.color.text_black));
			ivTimeline.setColorFilter(null);
		}
		else
		{
			tvTrafficDesc.setTextColor(ctx.getResources().getColor(R.color.text_dimmed));
			tvTrafficDelay.setTextColor(ctx.getResources().getColor(R.color.text_dimmed));
			ivTimeline.setColorFilter(Color.argb(150, 200, 200, 200));
		}

		// Show the event length, only when formatted as value and unit
		String[] tmp = DateTimeFormatter.formatDistance(displayedLength, false).split(" ");
		if (tmp.length == 2)
		{
			TextView tv = (TextView)(row.findViewById(R.id.trafficLength));
			tv.setText(tmp[0]+" "+tmp[1]);
		}
				
		return row;
	}
            
	/**
	 * this event will be fired as soon as traffic info changed in some way (new events,
	 * changes in existing events, removal of events...
	 * 
	 * after this event we need to update our list view
	 */
	@Override
	public void onTrafficInfoChanged(final long trafficInfoId)
	{
		notifyDataSetChanged();
	}
	
	@Override
	public int getDistOnRouteFromStart()
	{
		return distOnRouteFromStart;
	}

	@Override
	public int getRouteLength() {
		return length;
	}

	/**
	 * On each guidance update the route length is recomputed outside tracking mode, and the driven
	 * distance is set to first-leg length minus the distance left to the next station.
	 */
	@Override
	public void onUpdate(NavigationInformation info) {
		if (!Kernel.getInstance().getNavigationService().isTrackingMode())
		{
			calcLength();
		}
		RouteInformation ri = Kernel.getInstance().getNavigationService().getRouteInformation(0);
		if (ri != null)
		{			
			distOnRouteFromStart = (int)ri.getLength() - (int)info.getDistToNextStation();
			notifyDataSetChanged();
		}		
	}		

	/**
	 * Sums the lengths of all remaining legs. Any exception is swallowed, leaving the partial sum,
	 * which is 0 if the first call fails.
	 */
	private void calcLength()
	{
		length = 0;
		try
		{
			for (int i = 0; i < Kernel.getInstance().getNavigationService().getNumberOfRemainingTargetStations(); i++)
			{
				RouteInformation ri = Kernel.getInstance().getNavigationService().getRouteInformation(i);
				if (ri != null)
				{
					length += (int)ri.getLength();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onNavigationStarted()
	{
		// Add and remove use the same second argument, so the pair must stay in step.
		trafficService.addTrafficInfoServiceListener(this, 345353L);
		calcLength();
	}

	@Override
	public void onNavigationStopped()
	{
		trafficService.removeTrafficInfoServiceListener(this, 345353L);
	}
	
	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public void onAreaAlert(int type, String text)
	{
	}

	@Override
	public void onBorderCrossed(int left, int entered)
	{
	}

	@Override
	public void onBuddyAlert(int state, int buddyId)
	{
	}

	@Override
	public void onClosedArea(boolean inClosedArea)
	{
	}

	/**
	 * Guidance listening follows the onCreate/onDestroy lifecycle, unlike the mock, which uses
	 * onResume/onPause.
	 */
	@Override
	public void onCreate()
	{
		Kernel.getInstance().getGuidanceInfoService().addNavigationListener(this);
	}

	@Override
	public void onDestinationReached()
	{
	}

	@Override
	public void onDestroy()
	{
		Kernel.getInstance().getGuidanceInfoService().removeNavigationListener(this);
		trafficService.removeTrafficInfoServiceListener(this, 345353L);
	}

	@Override
	public void onJunctionHide()
	{
	}

	@Override
	public void onJunctionShow(int style, boolean isMotorway)
	{
	}

	@Override
	public void onManoever(ManoeverArrow mainArrow, int sideTick, ManoeverArrow sideArrow)
	{
	}

	@Override
	public void onRadarPOI(POIWarnerInfo poiInfo, int distanceOnRoute, boolean showing)
	{
	}

	@Override
	public void onRerouteEventOccured(RerouteEvent event)
	{
	}

	@Override
	public void onRestart()
	{
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void onSignPost(SignPostArrow commonDirection, SignPostInfo arrowsList)
	{
	}

	@Override
	public void onSpeedLimit(int speedInKmh, int lawInKmh, boolean warnOverspeed, boolean warnUnderspeed,
	int percentage, int margin, long lawValidFrom, long lawValidTo, int category, int countryId, int subDivision)
	{
	}

	@Override
	public void onStart()
	{
	}

	@Override
	public void onStop()
	{
	}

	@Override
	public void onTracking(NavigationInformation navinfo)
	{
	}

	@Override
	public void onTrafficInfoWillChange()
	{
	}

	@Override
	public void onTrafficRequestFailed()
	{
	}

	@Override
	public void onTruckWarnings(TruckWarnings truckWarnings, TruckWarnings truckWarningsAhead)
	{
	}

	@Override
	public void onTunnelEntered()
	{
	}

	@Override
	public void onTunnelLeft()
	{
	}

	@Override
	public String getName() {
		return "TrafficOnRouteAdapter";
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onVoiceManeuverHint(String text)
	{
	}
	
	/**
	 * Maps the bar item's simplified category to a color, with routing-relevant on-route items
	 * getting their own shade. A NonRelevant item that is off route or not routing relevant falls
	 * through to the default color.
	 */
	public int getColorForBar(int position)
	{		
		TrafficSearchResult realItem = (TrafficSearchResult) getItemForBar(position);
		realItem.getCategory();
		
		switch (realItem.getSimplifiedCategory())
		{
		case Blocked:
		{
			if (realItem.isOnRoute() && realItem.isRoutingRelevant())
			{
				return activity.getResources().getColor(R.color.assistant_traffic_blocked_routing_relevant);
			}
			else
			{
				return activity.getResources().getColor(R.color.assistant_traffic_blocked);
			}
		}
		case Heavy:
		{
			if (realItem.isOnRoute() && realItem.isRoutingRelevant())
			{
				return activity.getResources().getColor(R.color.assistant_traffic_heavy_routing_relevant);
			}
			else
			{
				return activity.getResources().getColor(R.color.assistant_traffic_heavy);
			}
		}
		case Jam:
		{
			if (realItem.isOnRoute() && realItem.isRoutingRelevant())
			{
				return activity.getResources().getColor(R.color.assistant_traffic_jam_routing_relevant);
			}
			else
			{
				return activity.getResources().getColor(R.color.assistant_traffic_jam);
			}
		}
		case NonRelevant:
		{
			if (!realItem.isOnRoute() || !realItem.isRoutingRelevant())
			{
				break;
			}
			
			return activity.getResources().getColor(R.color.assistant_traffic_nonrelevant);
		}
		}
		
		return activity.getResources().getColor(R.color.assistant_traffic_default);
	}
	
	/**
	 * Indexes the bar result set, which is counted separately from the list results returned by
	 * getCount.
	 */
	public Object getItemForBar(int position)
	{
		if (position >= getCountForBar())
		{
			return null;
		}

		return trafficService.getTrafficInfoResultForBar(position);
	}

	public int getLengthForBar(int position)
	{
		TrafficSearchResult realItem = (TrafficSearchResult) getItemForBar(position);
		return realItem.getEventLengthOnRoute();
	}
	
	/**
	 * Returns the event's position measured from the start of the whole route, adding the lengths
	 * of the legs before its own leg.
	 */
	public int getPositionForBar(int position)
	{
		
		TrafficSearchResult realItem = (TrafficSearchResult) getItemForBar(position);
		
		int absolutePosition = realItem.getDistanceFromStart();
		
		if (realItem.isOnRoute())
		{
			for (int i = 0; i < realItem.getRouteIdx(); ++i)
			{
				RouteInformation ri = Kernel.getInstance().getNavigationService().getRouteInformation(i);
				if (ri != null)
				{
					absolutePosition += ri.getLength();
				}
			}
		}
			
		return absolutePosition;
	}
	
	@Override
	public int getCountForBar()
	{		
		return trafficService.getTrafficInfoResultCountForBar();
	}
	
	/**
	 * Maps a numeric traffic category to its icon; unlisted categories use the default icon.
	 */
	private int getCategoryImageResource(int trafficCategory){
		int ret = R.drawable.assistant_traffic_category_default;
		switch (trafficCategory)
		{
			case 10:		ret = R.drawable.assistant_traffic_category_jam; break;			//TRAFFIC_CATEGORY_TRAFFIC_JAM				 := 10;			// Traffic Jam
			case 20:		ret = R.drawable.assistant_traffic_category_jam; break;			//TRAFFIC_CATEGORY_TRAFFIC_JAM_POSSIBLE	 := 20;		    // Traffic Jam Possible
			case 30:		ret = R.drawable.assistant_traffic_category_jam; break;			//TRAFFIC_CATEGORY_FLOW_SLOW				 := 30;			// Traffic Flow Slow
			case 41:		ret = R.drawable.assistant_traffic_category_delay; break;		//TRAFFIC_CATEGORY_DELAY_AND_CURRENT_TD	 := 41;			// Current Travel Duration
			case 42:		ret = R.drawable.assistant_traffic_category_delaytruck; break;	//TRAFFIC_CATEGORY_DELAY_AND_CURRENT_LOCAL := 42;		    // Current Travel Duration local for speed limit 60 km/h
			case 51:		ret = R.drawable.assistant_traffic_category_roadclosed; break;	//TRAFFIC_CATEGORY_ROAD_CLOSED			 := 51;		        // Road closed
			case 52:		ret = R.drawable.assistant_traffic_category_intersectionclosed; break;	//TRAFFIC_CATEGORY_INTERSECTION_CLOSED := 52;		        // Intersection closed
			case 53:		ret = R.drawable.assistant_traffic_category_roadclosedtruck; break;	//TRAFFIC_CATEGORY_ROAD_CLOSED_FOR_FREIGHT := 53;		// Road closed for Freight
			case 61:		ret = R.drawable.assistant_traffic_category_laneclosed; break;	//TRAFFIC_CATEGORY_LANE_CLOSED			 := 61;			// Lane(s) closed
			case 62:		ret = R.drawable.assistant_traffic_category_obstruction; break;	//TRAFFIC_CATEGORY_OBSTRUCTION			 := 62;			// Possible Obstruction
			case 71:		ret = R.drawable.assistant_traffic_category_vehiclefire; break;	//TRAFFIC_CATEGORY_VEHICLE_FIRE			 := 71;			// Vehicle on fire
			case 72:		ret = R.drawable.assistant_traffic_category_accident; break;	//TRAFFIC_CATEGORY_ACCIDENT				 := 72;			// Accident	(dependent on the effect, e.g. road closed)
			case 80:		ret = R.drawable.assistant_traffic_category_danger; break;		//TRAFFIC_CATEGORY_DANGER			    	 := 80;		 	    // e.g. course possessed by rock fall, or by deep, course avoided
			case 91:		ret = R.drawable.assistant_traffic_category_raylwaycrossing; break;	//TRAFFIC_CATEGORY_RAILWAY_CROSSING		 := 91;		        // impact the road crossing the course by a railway
			case 92:		ret = R.drawable.assistant_traffic_category_trafficlights; break;	//TRAFFIC_CATEGORY_TRAFFIC_LIGHTS		 := 92;		        // light signals are on the track
			case 93:		ret = R.drawable.assistant_traffic_category_default; break;		//TRAFFIC_CATEGORY_PRIVATE_ROAD  		 := 93;		        // the course runs on a private road by which vacationer only controlled exists
			case 101:		ret = R.drawable.assistant_traffic_category_ice; break;			//TRAFFIC_CATEGORY_ICE					 := 101;		    // bad road condition after sleet precipitation and freezing rain
			case 102:		ret = R.drawable.assistant_traffic_category_snow; break;			//TRAFFIC_CATEGORY_SNOW					 := 102;		    // bad road condition after snowfall
			case 103:		ret = R.drawable.assistant_traffic_category_fog; break;			//TRAFFIC_CATEGORY_FOG					 := 103;		    // bad road condition after fog
			case 104:		ret = R.drawable.assistant_traffic_category_rain; break;		//TRAFFIC_CATEGORY_RAIN				 	 := 104;        	// bad road condition after heavy rain
			case 105:		ret = R.drawable.assistant_traffic_category_wind; break;		//TRAFFIC_CATEGORY_WIND					 := 105;		    // bad road condition after side wind
			case 106:		ret = R.drawable.assistant_traffic_category_weather; break;		//TRAFFIC_CATEGORY_ROAD_CONDITION		 := 106;		    // bad road condition and there is not further determined into which
			case 110:		ret = R.drawable.assistant_traffic_category_roadwork; break;	//TRAFFIC_CATEGORY_CONSTRUCTION_SITE	 := 110;	        // construction works
			case 120:		ret = R.drawable.assistant_traffic_category_default; break;		//TRAFFIC_CATEGORY_SEVERE_TRAFFIC_RESTRICTION := 120;	// e.g. ticket side reduced to one piece
			case 130:		ret = R.drawable.assistant_traffic_category_default; break;		//TRAFFIC_CATEGORY_TRAFFIC_CLASSIFICATION := 130;	    // to code the limits of classes of emergencies, which are not specified by a standard EventClass	
			case 141:		ret = R.drawable.assistant_traffic_category_snow; break;		//TRAFFIC_CATEGORY_WEATHER_HEAVY_SNOWFALL := 141;	    // heavy snowfall and blizzard lead on the track probably to difficulties
			case 142:		ret = R.drawable.assistant_traffic_category_rain; break;		//TRAFFIC_CATEGORY_WEATHER_HEAVY_RAIN	 := 142;		    // heavy rain and flooding led on the track probably to difficulties
			case 143:		ret = R.drawable.assistant_traffic_category_weather; break;		//TRAFFIC_CATEGORY_WEATHER_HEAVY_THUNDERSTORM := 143;	// heavy storm and thunder led on the track probably to difficulties
			case 144:		ret = R.drawable.assistant_traffic_category_weatherforecast; break;	//TRAFFIC_CATEGORY_WEATHER_FORECAST		 := 144;	    // weather forecast, no current weather event
			case 150:		ret = R.drawable.assistant_traffic_category_default; break;		//TRAFFIC_CATEGORY_DANGEROUS_GOODS		 := 150;
			case 161:		ret = R.drawable.assistant_traffic_category_fuel; break;		//TRAFFIC_CATEGORY_SERVICE_FUEL_REST	 := 161;	        // Service Point: Fuel
			case 162:		ret = R.drawable.assistant_traffic_category_parking; break;		//TRAFFIC_CATEGORY_SERVICE_PARK_AND_RIDE := 162;         // Service Point: Park and Ride
			case 170:		ret = R.drawable.assistant_traffic_category_event; break;		//TRAFFIC_CATEGORY_EVENT			 	 := 170;		    // Event (example: big soccer game on the south side of the mainline position)
			case 180:		ret = R.drawable.assistant_traffic_category_default; break;		//TRAFFIC_CATEGORY_INFO				 	 := 180;		    // Display-only report (from user database)
			default: ret = R.drawable.assistant_traffic_category_default; break;
		}
		return ret;
	}

}

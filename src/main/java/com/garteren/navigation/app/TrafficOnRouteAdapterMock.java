/*
 * Serves a fixed bar of twelve colored traffic segments, each 50000 long, without querying any
 * traffic service. The constructor resolves every segment color from resources once and takes a
 * fresh value from the shared NavigationControl.lastId counter. The bar getters read the list by
 * index, and getCount and getCountForBar both report its size. onResume registers the adapter with
 * the guidance service and onPause removes it, so calls to these two need to stay paired.
 */
package com.garteren.navigation.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.garteren.navigation.app.controls.NavigationControl;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.sdk.POIWarnerInfo;
import com.garteren.navigation.sdk.SignPostInfo;
import com.garteren.navigation.sdk.TruckWarnings;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.ManoeverArrow;
import com.garteren.navigation.segin.RerouteEvent;
import com.garteren.navigation.segin.SignPostArrow;

import java.util.ArrayList;
import java.util.List;

/**
 * Mock.
 *
 * <p>Traffic adapter with a fixed list of bar items.
 *
 */
public class TrafficOnRouteAdapterMock extends TrafficAdapter
{
	/**
	 * Value holder for one bar segment; its color is an already resolved color int rather than a
	 * resource id, and its fields are set only by the constructor.
	 */
	class MockItem
	{
		private int color;
		private int position;
		private int length;

		public int getColor()
		{
			return color;
		}

		public int getPosition()
		{
			return position;
		}

		public int getLength()
		{
			return length;
		}

		public MockItem(int aColor, int aPosition, int aLength)
		{
			color = aColor;
			position = aPosition;
			length = aLength;
		}
	}
	
	/**
	 * Filled once in the constructor and never changed afterwards, so every bar query sees the
	 * same twelve entries.
	 */
	private List<MockItem> items;
	/**
	 * Value copied from NavigationControl.lastId at construction and returned by getId.
	 */
	private long id;
	private int pos;	
	
	public TrafficOnRouteAdapterMock(Context context)
	{
		pos = 0;
		items = new ArrayList<MockItem>();
		// Segment n starts at n * 50000 and runs 50000, so the twelve segments tile 0 to 600000
		// with no gaps or overlap; colors alternate, default at even indexes (0, 100000, ...) and
		// jam at odd ones (50000, 150000, ...).
		items.add(new MockItem(context.getResources().getColor(R.color.assistant_traffic_default), 0, 50000));
		items.add(new MockItem(context.getResources().getColor(R.color.assistant_traffic_jam), 50000, 50000));
		items.add(new MockItem(context.getResources().getColor(R.color.assistant_traffic_default), 100000, 50000));
		items.add(new MockItem(context.getResources().getColor(R.color.assistant_traffic_jam), 150000, 50000));
		items.add(new MockItem(context.getResources().getColor(R.color.assistant_traffic_default), 200000, 50000));
		items.add(new MockItem(context.getResources().getColor(R.color.assistant_traffic_jam), 250000, 50000));
		items.add(new MockItem(context.getResources().getColor(R.color.assistant_traffic_default), 300000, 50000));
		items.add(new MockItem(context.getResources().getColor(R.color.assistant_traffic_jam), 350000, 50000));
		items.add(new MockItem(context.getResources().getColor(R.color.assistant_traffic_default), 400000, 50000));
		items.add(new MockItem(context.getResources().getColor(R.color.assistant_traffic_jam), 450000, 50000));
		items.add(new MockItem(context.getResources().getColor(R.color.assistant_traffic_default), 500000, 50000));
		items.add(new MockItem(context.getResources().getColor(R.color.assistant_traffic_jam), 550000, 50000));	
		
		// Read before incrementing, so this instance keeps the current value and the next adapter
		// built gets the following one.
		id = NavigationControl.lastId;
		NavigationControl.lastId++;	
	}

	public int getCount()
	{
		return items.size();
	}

	public Object getItem(int position)
	{ 		
		return null;
	}
	
	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{ 
		return null;
	}
            
	@Override
	public void onTrafficInfoChanged(final long trafficInfoId)
	{
		notifyDataSetChanged();
	}
	
	@Override
	public int getDistOnRouteFromStart()
	{
		// Constant, so the current position is always reported at the start of the bar.
		return 0;
	}

	@Override
	public int getRouteLength() {
		// Fixed length that ignores the navigation service and route information.
		return 500000;
	}

	@Override
	public void onUpdate(NavigationInformation info) {
		// Every navigation update triggers a refresh, although the segment list it redraws never
		// changes.
		notifyDataSetChanged();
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

	@Override
	public void onCreate()
	{
	}

	@Override
	public void onDestinationReached()
	{
	}

	@Override
	public void onDestroy()
	{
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
	public void onNavigationStarted()
	{
	}

	@Override
	public void onNavigationStopped()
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
		// Paired with the removal in onPause, so the adapter only receives navigation callbacks
		// while resumed.
		Kernel.getInstance().getGuidanceInfoService().addNavigationListener(this);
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
		Kernel.getInstance().getGuidanceInfoService().removeNavigationListener(this);
	}

	@Override
	public void onVoiceManeuverHint(String text)
	{
	}
	
	@Override
	public int getColorForBar(int position)
	{
		// position must be between 0 and getCountForBar() - 1; List.get throws
		// IndexOutOfBoundsException for any other value, and the same holds for the two getters
		// below.
		return items.get(position).getColor();
	}
	
	@Override
	public int getLengthForBar(int position)
	{
		// Returns the stored length, 50000 for every entry.
		return items.get(position).getLength();
	}
	
	@Override
	public int getPositionForBar(int position)
	{
		// Returns the stored start offset unchanged; no route-segment lengths are added to it.
		return items.get(position).getPosition();
	}
	
	@Override
	public int getCountForBar()
	{
		return items.size();
	}

}

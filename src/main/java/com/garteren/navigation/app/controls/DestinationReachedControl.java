/*
 * Shows a banner when a destination is reached, with a button and a countdown. The text and button
 * depend on whether every station of the tour has been reached. When the countdown ends or the
 * banner is tapped, navigation to the next station starts, or station images are removed if the
 * tour is complete. A static flag tracks whether any instance is showing the banner. Navigation
 * starting or an abort hides the banner and pauses its timer.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.Conditional;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.domain.AddressItem;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.MapViewNavigation;
import com.garteren.navigation.segin.NavigationService;
import com.garteren.navigation.segin.StartNavigationHelper;
import com.garteren.navigation.segin.Station;

public class DestinationReachedControl extends BaseMsgControl
{
	/**
	 * Used when the duration preference is not set; 30000 ms is 30 seconds.
	 */
	private static final int DEFAULT_DURATION_IN_MILLISECONDS = 30000;
	private static boolean isCurrentlyShown = false;
	final MapViewNavigation mapView;
	
	public DestinationReachedControl(Activity activity, MapViewNavigation mapView)
	{
		super(activity, R.id.DestinationReached_Main, R.id.DestinationReached_Text, R.id.DestinationReached_Btn, R.id.DestinationReached_ProgressBar);
		this.mapView = mapView;
		hide(true);
	}
	
	@Override
	protected int getVisibleDurationInMilliSeconds()
	{
		return PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("navigation_destination_reached_duration", DEFAULT_DURATION_IN_MILLISECONDS);
	}

	@Override
	protected void onCountDownFinished()
	{
		hideProgressBar();
		hide(true);
		isCurrentlyShown = false;
		// With stations still to go, this clears the start station, starts the next leg and
		// re-evaluates the conditional entry for multi-station tours.
		if(!Kernel.getInstance().getNavigationService().allDestinationsReached())
		{
			
			Kernel.getInstance().getNavigationService().setStartStation(new Station());
			StartNavigationHelper.startNavigationTourWithArrivalBoardSearch(getActivity(), showRouteOverview());
			Conditional toNextStationEntry = (Conditional) ((MainActivity) getActivity()).findViewById(R.id.conditionMultiStation);
			toNextStationEntry.evaluate();
		}
		else
		{
			Kernel.getInstance().getNavigationService().removeStationImages(); 
		}
	}
	
	private boolean showRouteOverview()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		return preferences.getBoolean("navigation_show_next_station_route_overview", true);
	}

	@Override
	public void onDestinationReached()
	{
		if(!Kernel.getInstance().getNavigationService().allDestinationsReached())
		{
			updateMessage(getDestinationReachedString(false));
			updateButtonDrawable(R.drawable.buttonbar_tonextdest,true); 
			updateButtonText(R.string.dlg_navigation_msg_btn_toNextDestination); 
		}
		else
		{
			updateMessage(getDestinationReachedString(true));
			updateButtonDrawable(R.drawable.buttonbar_destination,true); 
			updateButtonText(R.string.dlg_navigation_msg_btn_destinationReached); 
		}
		
		// The flag is set before the countdown starts so that isCurrentlyShown already reports
		// true while the banner is visible.
		isCurrentlyShown = true;
		resetCountDown();
		show();
	}
	

	/**
	 * For the last station, this returns the reached text and the address on two lines. Otherwise
	 * it returns only the station's address, or the next-station text when the address is empty.
	 * It returns an empty string when no station has been visited yet.
	 */
	private String getDestinationReachedString(boolean isLastStation)
	{
		Station lastVisitedStation = getLastVisitedStation();
		if(lastVisitedStation == null)
			return "";
		
		AddressItem lastVisitedAddressItem = new AddressItem(lastVisitedStation);
		String allStationsReached = getActivity().getString(R.string.dlg_navigation_destinationReached);
		String stationReached = lastVisitedAddressItem.getFormattedAddress();
		String destinationReached = allStationsReached + "\n" + stationReached;
		
		if(isLastStation)
			return destinationReached;

		String nextStation;
		if(stationReached.isEmpty())
		{
			nextStation = getActivity().getString(R.string.dlg_navigation_nextStation);
		}
		else
		{
			nextStation = stationReached;
		}
		return nextStation;
	}

	private Station getLastVisitedStation()
	{
		final NavigationService navigationService = Kernel.getInstance().getNavigationService();
		int remainingStationCount = navigationService.getNumberOfRemainingTargetStations();
		
		if(remainingStationCount == -1)	// treat -1 as no remaining stations
		{
			remainingStationCount = 0;
		}
		
		// Stations already visited are the total minus the remaining ones, so the last one visited
		// is one less. For example, 3 stations with 1 remaining gives index 1, and 3 with 3
		// remaining gives -1, which returns null.
		int lastVisitedStationIndex = navigationService.getNumberOfTargetStations() - remainingStationCount - 1;
		if(lastVisitedStationIndex < 0)
			return null;
		
		Station lastVisitedStation = navigationService.getTargetStationAt(lastVisitedStationIndex);
		return lastVisitedStation;
	}
	
	public static boolean isCurrentlyShown()
	{
		return isCurrentlyShown;
	}
	
	@Override
	public void onNavigationStarted()
	{
		hideProgressBar();
		hide(true);
		// Pausing keeps a stale countdown from finishing after a new navigation has started.
		countDownTimer.pause();
		isCurrentlyShown = false;
	}
	
	/**
	 * Unlike onNavigationStarted, this leaves isCurrentlyShown unchanged.
	 */
	public void abort()
	{
		hideProgressBar();
		hide(true);
		countDownTimer.pause();
	}

	@Override
	public String getName() {
		return "DestinationReachedControl";
	}
}

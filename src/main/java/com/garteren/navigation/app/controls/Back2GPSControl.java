/*
 * Wires the layout's back-to-GPS view so that a tap ends the map view's interaction timer;
 * navigation updates and stops are ignored.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.view.View;

import com.garteren.navigation.app.R;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.segin.MapViewNavigation;

public class Back2GPSControl extends NavigationControl implements View.OnClickListener
{
	MapViewNavigation mapView;
	
	public Back2GPSControl(Activity activity, MapViewNavigation mapView)
	{
		super(activity);
		this.mapView = mapView;
		
		// The view must exist in the activity's layout, because a null result would make the next
		// line throw.
		main = activity.findViewById(R.id.BackToGPS);
		main.setOnClickListener(this);
	}
	
	public void onClick(View view)
	{
		mapView.finishMapInteractionTimer();
	}

	@Override
	public void onUpdate(NavigationInformation navigationInformation) {
		
	}

	@Override
	public void onNavigationStopped() {
		
	}
}

/*
 * Keeps the compass widget turned to match the map and lets a tap switch the map between north-up
 * and course-up. Each GPS fix updates the widget's needle and stores the current course, which a
 * tap reads later. The GPS listener is added on resume and removed on pause, so the widget only
 * follows fixes while the activity is in the foreground. The compass is hidden while a junction
 * view other than undefined is shown.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.view.KompassView;
import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.sdk.JunctionType;
import com.garteren.navigation.segin.GPSListener;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.MapViewNavigation;

public class CompassControl extends NavigationControl implements View.OnClickListener, GPSListener, ActivityLifecycleListener
{
	private int course = 0;
	private MessageControl msgCtrl;
	MapViewNavigation view;

	public CompassControl(Activity activity, MapViewNavigation view, MessageControl msgCtrl)
	{
		super(activity);
		this.view = view;
		this.msgCtrl = msgCtrl;

		main = activity.findViewById(R.id.kompass);
		
		main.setOnClickListener(this);
		main.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The course is stored here because onClick needs it to turn the map when leaving north-up.
	 */
	public void onGPS(GPSData location)
	{
		((KompassView) main).setOrientation(view.getOrientation());
		
		course = location.getCourse();
	}

	@Override
	public void onClick(View view)
	{
		// No compass in 3D Mode
		if (this.view.get3dMode())
			return;

		// The stored setting is always toggled. The orientation is only applied here during a user
		// interaction, when the map is not being turned by GPS.
		boolean orientatedNorth = this.view.getNorthenAdjusted();
		this.view.setNorthenAdjusted(!orientatedNorth);					
		if (this.view.isUserInteractionRunning())
		{				
			// After the flip this holds the new state. In course-up mode the orientation is course
			// + 270, so a course of 90 gives 360.
			orientatedNorth = !orientatedNorth;
			if (orientatedNorth)
				this.view.setOrientation(0);
			else
				this.view.setOrientation(course + 270);
		}
	}

	/**
	 * Only an undefined junction type shows the compass, so a junction view can take its place.
	 */
	public void onJunction(int type)
	{
		if (JunctionType.UNDEFINED == JunctionType.fromValue(type))
			main.setVisibility(View.VISIBLE);
		else
			main.setVisibility(View.GONE);
	}

	public void onNavigationStopped()
	{
		layoutControl();
	}

	public boolean onTouchEvent(MotionEvent event) 
	{
		// Keep the compass in sync with the map orientation during user interaction
		((KompassView) main).setOrientation(view.getOrientation());
		
		return super.onTouchEvent(event);
	}

	public void onResume()
	{
		// Registers under this control's ID; onPause must use the same ID to remove it.
		Kernel.getInstance().getGPSService().addGPSListener(this, getId());
		layoutControl();
	}
	
	public void onPause()
	{
		Kernel.getInstance().getGPSService().removeGPSListener(this, getId());
	}
	
	
	private void layoutControl()
	{
		View main = this.main;
	}

	@Override
	public String getName() {
		return "CompassControl";
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onStop() {
	}


	@Override
	public void onDestroy() {
	}
}

/*
 * Base class for on-screen controls that receive navigation events. Every listener callback has an
 * empty or minimal default, so subclasses override only the events they need. Each instance takes
 * an increasing id from a shared counter when it is built. It may also set main to a view, which
 * show, hide and onNavigationStopped then toggle.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;

import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.app.util.MetricFormatter;
import com.garteren.navigation.sdk.NavigationException;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.sdk.POIWarnerInfo;
import com.garteren.navigation.sdk.SignPostInfo;
import com.garteren.navigation.sdk.TruckWarnings;
import com.garteren.navigation.segin.ManoeverArrow;
import com.garteren.navigation.segin.NavigationListener;
import com.garteren.navigation.segin.RerouteEvent;
import com.garteren.navigation.segin.SignPostArrow;

/**
 * This class uses the NavigationListener and makes them available as components in the View
 * Multiple views can use this control component 
 *
 */
public class NavigationControl implements NavigationListener{
	protected Activity activity;

	public NavigationControl(Activity act){
		activity = act;
		// Post-increment on the shared static counter, so the first control gets 0 and the next 1.
		// The id serves as a registration key, for example for GPS listeners.
		id = lastId++;		
	}

	
	public Activity getActivity() {
		return activity;
	}
	
	/**
	 * static variable for creating unique ID's
	 */
	public static long lastId = 0;
	/**
	 * create a unique id for every new instance for registering it at the navigation interface
	 */
	protected long id ;
	
	public long getId() {
		return id;
	}
	
	protected View main;
	protected boolean invalidate = false;
	public void hide() {
		hide(true);
	}

	/**
	 * true sets GONE, so the view gives up its layout space; false sets INVISIBLE, so the space
	 * stays reserved.
	 */
	public void hide(boolean reserveSpace) {
		if (main!=null) {
			if (reserveSpace)
				main.setVisibility(View.GONE);
			else
				main.setVisibility(View.INVISIBLE);			
		}
			
	}

	public void show(){
		if (main!=null)
			main.setVisibility(View.VISIBLE);
	}

	public void	onTracking(NavigationInformation i) {
		
	}


	/**
	 * Each update makes the control visible again and clears any pending invalidate request.
	 */
	public void onUpdate(NavigationInformation i) {
		show();
		if (invalidate) {
			invalidate = false;		
		}
	}

	public void invalidate(){
		 invalidate = true;
	}

	public void onManoever(ManoeverArrow m, int d, ManoeverArrow m1) {

	}
	
	public void onSignPost(SignPostArrow s, SignPostInfo i) {
		
	}

	public void onJunctionShow(int id, boolean up) {

	}
	

	public void onJunctionHide() {

	}

	public void onBorderCrossed(int type,int id) {
	}

	public void onRerouteEventOccured(RerouteEvent re) {
	}

	public void onNavigationStarted() {
	}

	public void onDestinationReached() {
	}

	public void onNavigationStopped() {
		if (main!=null)
			hide();
	}

	public void onAreaAlert(int type, String text) {
	}
	public void onSpeedLimit(int limit, int toleranceSeveral1, boolean visible1, boolean unit, int view, int currentSpeed, long limitZones1, long limitZones2, int pos1, int pos2, int pos3) {
	}
	
	public void onRadarPOI(POIWarnerInfo i, int distance,
			boolean unit) {
	}

	public void onTruckWarnings(TruckWarnings warnings, TruckWarnings warnings2) {
	}

	/**
	 * By default the event is reported as handled.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	public void onClosedArea(boolean i) {
		
	}

	public void onTunnelEntered() {
	}

	public void onTunnelLeft() {
	}

	public void onBuddyAlert(int i, int type) {	
	}

	public void onVoiceManeuverHint(String hint) {
	}

	
	public void onConfigurationChanged(Configuration newConfig) {
	}
	
	
	public String getName() {
		return "unknown";
	}


	public int convertVelocityToCurrentMetric(int velocity, boolean setmin0) {
		int m = 0;
		// If the SDK throws, m stays 0 and the velocity is returned unchanged.
		try { m = NavigationSDK.getMetric(); } catch (NavigationException e) {}
		if (m>0) {
			// For a positive metric the value is localized. With setmin0 it goes through
			// roundToNextX with step 5; otherwise adding 0.5 before the int cast rounds halves up,
			// e.g. 12.6 becomes 13.1 and then 13.
			if (setmin0)
				velocity = DateTimeFormatter.roundToNextX((int) MetricFormatter.localizedVelocity(velocity), 5);
			else
				velocity = (int) (MetricFormatter.localizedVelocity(velocity)+0.5);
		}
		
		return velocity;
	}	

}

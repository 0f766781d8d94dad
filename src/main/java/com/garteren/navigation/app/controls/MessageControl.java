/*
 * Shows a single message box on the navigation screen: a missing-GPS-fix notice, a restricted-area
 * notice that may also be spoken, or nothing. Navigation and GPS callbacks set the noFix and
 * restrictedArea flags and then call updateLabel, which decides what is visible. GPS data arrives
 * only between onResume and onPause, and event handlers do nothing while the control is disabled.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.TTSLifecycle;
import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.segin.GPSListener;
import com.garteren.navigation.segin.Kernel;

public class MessageControl extends NavigationControl implements GPSListener, ActivityLifecycleListener {
	
	private TextView gpsFixView;
	private TTSLifecycle tts;
	private Activity activity;
	private GPSData currentgps;
	private boolean tunnel = false;
	boolean noFix = false;
	boolean restrictedArea = false;
	/**
	 * Set to true by hideMsg and cleared by showRestrictedAreaMsg, so speech is considered only on
	 * the first restricted-area display after the box was hidden. It starts false, so a display
	 * before any hide is silent.
	 */
	boolean noRestrictedMsg = false;
	private boolean enabled = true;
	/**
	 * Zero means no outage is being timed; otherwise it holds the clock time at which the current
	 * run of noFix began.
	 */
	private long noFixStartTime = 0;
	private long restrictedAreaMsgSpokenLastTime = 0;
	
	public MessageControl(Activity act,TTSLifecycle t) {
		super(act);
		
		gpsFixView = (TextView) act.findViewById(R.id.errorMsgBox);
		gpsFixView.setVisibility(View.GONE);
		main = gpsFixView;
		tts = t;
		activity = act;
	}
	
	@Override
	public void onUpdate(NavigationInformation i) {
		if(enabled) {
			// The base call makes the box visible, and updateLabel runs afterwards so it has the
			// final say.
			super.onUpdate(i);
			restrictedArea = i.getClosedArea();
			updateLabel();
		}
	}
	
	@Override
	public void onClosedArea(boolean i) {
		if(enabled) {
			super.onClosedArea(i);
			restrictedArea = i;
			updateLabel();
		}	
	}
	
	@Override
	public void onGPS(GPSData g) {
		if(enabled) {
			currentgps = g;
			// In tracking mode, any fix value not above zero counts as missing. Otherwise only a
			// fix of exactly zero outside a tunnel counts, so no notice appears in a tunnel.
			if (Kernel.getInstance().getNavigationService().isTrackingMode())
			{
				if (currentgps.getFix() > 0) {
					noFix = false;
				}
				else{
					noFix = true;
				}
			}
			else
			{
				if (currentgps.getFix() == 0 && !Kernel.getInstance().isInTunnel()) {
					noFix = true;
				}
				else{
					noFix = false;
				}
			}
			// Runs before updateLabel so that the 3 second timer is started or reset for this
			// reading.
			updateNoFixTime();
			updateLabel();
		}
	}
	
	private void updateNoFixTime() {
		if (noFix) {
			if (noFixStartTime == 0) {
				noFixStartTime = System.currentTimeMillis();
			}
		} else {
			// immediatly reset
			noFixStartTime = 0;
		}
	}

	public void onTunnelEntered() {
		super.onTunnelEntered();
		tunnel = true;
	}
	
	public void onTunnelLeft() {
		super.onTunnelLeft();
		tunnel = false;
	}
	
	public void onDestinationReached() {
		if(enabled) {
			restrictedArea = false;
			updateLabel();
		}
	}
	
	public void showNoFixMsg() {
		gpsFixView.setText(R.string.dlg_navigation_gpsFix);
		gpsFixView.setVisibility(View.VISIBLE);
	}
	
	public void showRestrictedAreaMsg() {
		if (noRestrictedMsg) {
			noRestrictedMsg = false;
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
			if(sharedPref.getBoolean("announce_manoeuvre", true)){
				boolean speak = false;
				// E.g. if it was spoken at 100000 ms, a display at 125000 ms stays silent and one
				// at 131000 ms speaks again.
				if (System.currentTimeMillis() - restrictedAreaMsgSpokenLastTime > 30000) { //Announce the message after every 30 sec 
					speak = true;
					restrictedAreaMsgSpokenLastTime = System.currentTimeMillis();
				}
				if (speak) {
					tts.speak(activity.getResources().getString(R.string.dlg_navigation_restrictedAreaAbbr));
				}
			}
		}
		gpsFixView.setText(R.string.dlg_navigation_restrictedAreaAbbr);
		gpsFixView.setVisibility(View.VISIBLE);
	}

	public void hideMsg() {
		gpsFixView.setVisibility(View.GONE);
		noRestrictedMsg = true;
	}
	
	/**
	 * The time is checked only when an event arrives, so the notice appears on the first update
	 * after 3 seconds. With noFixStartTime 10000, a call at 12000 hides the box and a call at
	 * 13500 shows it.
	 */
	public void updateLabel() {
		// Before 3 seconds pass the view stays hidden.
		if (noFix) {
			// show the message only once the fix has been missing for more than 3 seconds
			if (System.currentTimeMillis() - noFixStartTime > 3000) {
				showNoFixMsg();
			} else {
				gpsFixView.setVisibility(View.GONE);
			}
		} else if (restrictedArea) {
			showRestrictedAreaMsg();
		} else {
			hideMsg();
		}
	}
	
	/**
	 * Return true if there is currently no valid gps fix
	 */
	public boolean hasNoFix() {
		return noFix;
	}
	
	@Override
	public void onDestroy() {
		activity = null;
	}

	@Override
	public String getName() {
		return "MessageControl";
	}
	
	@Override
	public void onCreate() {
	}
	@Override
	public void onResume() {
		//we need to know if there is valid gps data
		Kernel.getInstance().getGPSService().addGPSListener(this, this.getId());
		
	}
	@Override
	public void onRestart() {
		
	}	
	@Override
	public void onStart() {
	}
	
	@Override
	public void onPause() {
		Kernel.getInstance().getGPSService().removeGPSListener(this, this.getId());
	}
	
	@Override
	public void onStop() {
	}

	public void enable() {
		enabled = true;
	}
	
	public void disable() {
		enabled = false;
		// Passing false sets the view INVISIBLE, so it keeps its place in the layout.
		hide(false);
	}

}

/*
 * Shows the distance to the next manoeuvre and its arrow, choosing a full or a small layout from
 * the distance and the layout in use, and copying both values into optional "tap" views when the
 * layout has them. Each onUpdate first calls selectViewsByDistance, which reassigns main and the
 * two view fields, and only then runs the base update. onManoever writes into whichever views were
 * chosen last. Tracking mode hides the control when it is built and again at the end of every
 * update.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.ManoeverArrow;

/**
 * This navigation control shows the next manoever information.
 * 
 */
public class NextManoeverControl extends NavigationControl implements ActivityLifecycleListener {
	
	/**
	 * Distance at or below which the full layout and the real arrow are used. onUpdate compares it
	 * with the rounded distance and onManoever with its own distToNextManeuver argument, so the
	 * layout choice and the arrow choice rest on separate inputs.
	 */
	public static final int MIN_DIST_FOR_FULL_MANOEVER = 5000;
	
	TextView manoeverDistanceView;
    ImageView manoeverArrowView;
    
    /**
     * Looked up only in onUpdate, so these stay null before the first update and whenever the
     * layout lacks these ids; each use checks for null.
     */
    TextView manoeverDistanceViewTap;
    ImageView manoeverArrowViewTap;
	
	private View mainTap;
    
    Activity activity;

	public NextManoeverControl(Activity activity) {
		super(activity);
		
		this.activity = activity;
		
        mainTap = activity.findViewById(R.id.NextManoever_Main_Tap);
		
		// A distance of 0 always picks the full-layout views, so resetControl below has non-null
		// views to clear; this call must come before it.
		selectViewsByDistance(0);
		
		resetControl();
		
		if (Kernel.getInstance().getNavigationService().isTrackingMode()) {
			main.setVisibility(View.GONE);
			if (mainTap!=null)
				mainTap.setVisibility(View.GONE);
		}
		else {
			main.setVisibility(View.VISIBLE);
			if (mainTap!=null)
				mainTap.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Infers landscape from the inflated layout, not from the device configuration: the small
	 * container exists only in the portrait layout.
	 */
	public boolean isLandscapeScreen() {
		return activity.findViewById(R.id.NextManoever_MainSmall) == null;
	}

	/**
	 * Hides every container and leaves main pointing at the chosen one, still hidden. Example:
	 * 7000 in portrait picks the small views; 7000 in landscape picks the full views because no
	 * small ones exist; 4000 picks the full views in either orientation.
	 */
	public void selectViewsByDistance(int distance) {
        
		main = activity.findViewById(R.id.NextManoever_Main);
        main.setVisibility(View.GONE);
		
		mainTap = activity.findViewById(R.id.NextManoever_Main_Tap);
		if (mainTap != null) mainTap.setVisibility(View.GONE);
		
		// In landscape the small container is absent, so findViewById returns null and
		// setVisibility would throw without this check.
		if (!isLandscapeScreen()) {
			main = activity.findViewById(R.id.NextManoever_MainSmall);
			main.setVisibility(View.GONE);
		}
		
		if (distance <= MIN_DIST_FOR_FULL_MANOEVER || isLandscapeScreen()) {
	        main = activity.findViewById(R.id.NextManoever_Main);
	        manoeverDistanceView = (TextView) activity.findViewById(R.id.NextManoever_Distance);
	        manoeverArrowView = (ImageView) activity.findViewById(R.id.NextManoever_Arrow);
		}
		else {
			main = activity.findViewById(R.id.NextManoever_MainSmall);
			manoeverDistanceView = (TextView) activity.findViewById(R.id.NextManoever_DistanceSmall);
	        manoeverArrowView = (ImageView) activity.findViewById(R.id.NextManoever_ArrowSmall);
		}
	}

	@Override
	public String getName() {
		return "NextManoeverControl";
	}

	@Override
	public void onUpdate(NavigationInformation navInfo) {
		// Done on every update so the layout switches as the distance crosses
		// MIN_DIST_FOR_FULL_MANOEVER.
		selectViewsByDistance(navInfo.getRoundedDistToNextManeuver());
		
		if (mainTap != null) {
			mainTap.setVisibility(View.VISIBLE);
		}
		
		// Runs after main has been reassigned, so the base update acts on the container just
		// chosen.
		super.onUpdate(navInfo);
		
		// hide prompter, show sign instead
		if (navInfo.getNextManeuver().hasSignPostInfo() && navInfo.getRoundedDistToNextManeuver() <= 3000
				&& activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// The 3000 limit is below the 5000 threshold, so between 3000 and 5000 the full
			// prompter still shows alongside sign-post data.
			main.setVisibility(View.GONE);
			if (mainTap != null) mainTap.setVisibility(View.GONE);
		}
		
		manoeverDistanceViewTap = (TextView) activity.findViewById(R.id.NextManoever_Distance_Tap);
        manoeverArrowViewTap = (ImageView) activity.findViewById(R.id.NextManoever_Arrow_Tap);
        
        // Checked last so tracking mode overrides every visibility choice made above.
        if (Kernel.getInstance().getNavigationService().isTrackingMode()) {
			main.setVisibility(View.GONE);
			if (mainTap != null) mainTap.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onManoever(ManoeverArrow currentArrow, int distToNextManeuver, ManoeverArrow afterNextArrow) {
		super.onManoever(currentArrow, distToNextManeuver, afterNextArrow);
        // Example: 4800 shows the arrow for the actual manoeuvre, while 5200 shows the
        // straight-ahead arrow arw_fwd.
        if (distToNextManeuver <= MIN_DIST_FOR_FULL_MANOEVER) {
        	manoeverArrowView.setImageResource(currentArrow.getDrawable());
        	if (manoeverArrowViewTap!=null) manoeverArrowViewTap.setImageResource(currentArrow.getDrawable());
        }
        else {
        	manoeverArrowView.setImageResource(R.drawable.arw_fwd);
        	if (manoeverArrowViewTap!=null) manoeverArrowViewTap.setImageResource(R.drawable.arw_fwd);
        }
        
        // Formatted once and written to both the main and the tap distance view so they always
        // agree.
        String nowDistString = DateTimeFormatter.formatNowDistance(
			distToNextManeuver, true, activity.getResources().getString(R.string.guidance_now));
		
		manoeverDistanceView.setText(nowDistString);
		if (manoeverDistanceViewTap!=null) manoeverDistanceViewTap.setText(nowDistString);
    }
	
	@Override
	public void onNavigationStopped() {
		if (mainTap != null) {
			mainTap.setVisibility(View.GONE);
		}
		
		super.onNavigationStopped();
		// Clears the text and arrow after the base class handles the stop.
		resetControl();
	}

	@Override
	public void onCreate() {
		
	}

	@Override
	public void onResume() {
		layoutControl();
	}

	@Override
	public void onRestart() {
		
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onStop() {
		
	}

	@Override
	public void onDestroy() {
		// Every later call that reaches activity would throw, so no update or lifecycle callback
		// may follow this one.
		activity = null;
	}
	
	private void resetControl() {
		manoeverDistanceView.setText("");
        manoeverArrowView.setImageResource(android.R.color.transparent);
	}
	
	private void layoutControl() {
	}
}

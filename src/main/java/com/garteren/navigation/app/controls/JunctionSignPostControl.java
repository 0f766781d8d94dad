/*
 * Shows sign posts only while a junction view is displayed. The junction callbacks set and clear
 * isInJunction, and onSignPost still passes each sign post to showSignPost but hides the view
 * again outside a junction. onUpdate also hides the view when the next maneuver has no sign post
 * info or its rounded distance exceeds 3000.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.view.View;

import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.sdk.SignPostInfo;
import com.garteren.navigation.segin.SignPostArrow;

public class JunctionSignPostControl extends SignPostControl {
	
	private boolean isInJunction = false;

	public JunctionSignPostControl(Activity activity, int viewId) {
		super(activity, viewId);
	}

	@Override
	public void onSignPost(SignPostArrow arrow, SignPostInfo signPostInfo) {
		showSignPost(arrow, signPostInfo, true);
		// Outside a junction the content is still updated, but the view is hidden straight away.
		if (!isInJunction) {
			hide();
		}
	}

	@Override
	public void onJunctionShow(int junctionType, boolean autoHide) {
		super.onJunctionShow(junctionType, autoHide);
		isInJunction = true;
	}
	
	@Override
	public void onJunctionHide() {
		super.onJunctionHide();
		// Hides before clearing the flag, so the sign post disappears together with the junction.
		hide();
		isInJunction = false;
	}
	
	@Override
	public void onUpdate(NavigationInformation nav_info) {
		// Only ever hides the view, never shows it; showing happens in onSignPost.
		if (!nav_info.getNextManeuver().hasSignPostInfo() || nav_info.getRoundedDistToNextManeuver() > 3000) {
			main.setVisibility(View.GONE);
		}
	}
}

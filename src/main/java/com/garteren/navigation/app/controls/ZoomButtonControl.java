/*
 * Makes the zoom button container this control's main view and ignores navigation updates.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;

import com.garteren.navigation.app.R;
import com.garteren.navigation.sdk.NavigationInformation;

public class ZoomButtonControl extends NavigationControl {
	private Activity activity;
	public ZoomButtonControl(Activity activity) {
		super(activity);
		this.activity = activity;
		main = this.activity.findViewById(R.id.buttons_zoom);
	}

	/**
	 * Left empty, so navigation updates never change the zoom buttons.
	 */
	@Override
	public void onUpdate(NavigationInformation info)
	{

	}
}

/*
 * Shows the current velocity from the latest GPS data in the SDK's localized unit for index 2, and
 * is always available. Value and unit are computed at each call rather than stored.
 */
package com.garteren.navigation.app.controls.naviInfo;

import android.content.Context;

import com.garteren.navigation.app.R;
import com.garteren.navigation.sdk.NavigationException;
import com.garteren.navigation.sdk.NavigationSDK;

/**
 * InfoProvider for speeds
 */
public class SpeedInfoProvider extends NaviInfoProvider {

	@Override
	public String getDescription(Context context) {
		return context.getResources().getString(R.string.dlg_navigation_info_speed);
	}

	@Override
	public String getMainText(Context context) {
		try {
			// The converted speed is truncated to a whole number, and an SDK exception shows "?".
			long value = (long) NavigationSDK
					.getLocalizedUnitValue(2, true,
							getCurrentGPSData().getVelocity());
			return String.valueOf(value);
		} catch (NavigationException e) {
			return "?";
		}
	}

	@Override
	public String getUnit(Context context) {
		String unit;
		try {
			unit = NavigationSDK.getLocalizedUnitName(2, true);
		} catch (NavigationException e) {
			unit = "";
		}
		return unit;
	}

	@Override
	public boolean getAvailability() {
		return true;
	}
}

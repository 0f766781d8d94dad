/*
 * Shows the current altitude from the latest GPS data, converted by the SDK into the localized
 * unit for index 1, and is always available. Nothing is cached, so each call converts the value or
 * looks up the unit anew.
 */
package com.garteren.navigation.app.controls.naviInfo;

import android.content.Context;

import com.garteren.navigation.app.R;
import com.garteren.navigation.sdk.NavigationException;
import com.garteren.navigation.sdk.NavigationSDK;

/**
 * InfoProvider for heights
 */
public class HeightInfoProvider extends NaviInfoProvider {

	@Override
	public String getDescription(Context context) {
		return context.getResources().getString(R.string.dlg_navigation_info_height);
	}

	@Override
	public String getMainText(Context context) {
		try {
			// The converted altitude is truncated to a whole number, and an SDK exception shows
			// "?".
			long altitude = (long) NavigationSDK.getLocalizedUnitValue(
					1, false, getCurrentGPSData()
							.getAltitude());
			return String.valueOf(altitude);
		} catch (NavigationException e) {
			return "?";
		}
	}

	@Override
	public String getUnit(Context context) {
		String unit;
		try {
			unit = NavigationSDK.getLocalizedUnitName(1,
					true);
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

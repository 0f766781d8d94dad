/*
 * Turns the remaining distance to the destination into a display value and unit for a navigation
 * info control, and is unavailable in tracking mode. setCurrentInfo formats the distance once and
 * splits it into the value and unit fields. getMainText and getUnit return those fields, and fall
 * back to "?" and an empty unit before the first update.
 */
package com.garteren.navigation.app.controls.naviInfo;

import android.content.Context;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.segin.Kernel;

/**
 * InfoProvider for distance
 */
public class DistanceInfoProvider extends NaviInfoProvider {

	/**
	 * Formatted value
	 */
	private String value;
	/**
	 * Formatted unit
	 */
	private String unit;

	@Override
	public boolean getAvailability() {
		return !Kernel.getInstance().getNavigationService().isTrackingMode();
	}

	@Override
	public String getDescription(Context context) {
		return context.getResources().getString(
				R.string.dlg_navigation_info_distance);
	}

	@Override
	public String getMainText(Context context) {
		if (value == null)
			return "?";
		else
			return value;
	}
	
	@Override
	public void setCurrentInfo(NavigationInformation value) {
		// A null update returns before the superclass call, so the stored info and the previous
		// texts are kept.
		if (value==null)
			return;
		
		super.setCurrentInfo(value);
		long distance = value.getDistToDestination();

		String distanceAndUnit = DateTimeFormatter.formatDistance(distance,
				false);
		boolean success = false;

		if (distanceAndUnit != null && !distanceAndUnit.isEmpty()) {
			// The last space separates number and unit, so "6,4 km" gives index 3, value "6,4" and
			// unit "km". No space (-1) or a leading space (0) leaves success false and yields "?".
			int lastIndex = distanceAndUnit.lastIndexOf(" ");

			if (lastIndex > 0) {
				this.value = distanceAndUnit.substring(0, lastIndex);
				this.unit = distanceAndUnit.substring(lastIndex + 1,
						distanceAndUnit.length());
				success = true;
			}
		}

		if (!success) {
			this.value = "?";
			this.unit = "";
		}
	}

	@Override
	public String getUnit(Context context) {
		if (unit == null) {
			return "";
		} else
			return unit;
	}
}

/*
 * Turns the distance to the next station into a display value and unit, and is unavailable in
 * tracking mode. setCurrentInfo formats the distance and splits it into the two fields that
 * getMainText and getUnit return. Before the first update they fall back to "?" and an empty unit.
 */
package com.garteren.navigation.app.controls.naviInfo;

import android.content.Context;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.segin.Kernel;

/**
 * InfoProvider for distance to the next station
 */
public class NextStationDistanceInfoProvider extends NaviInfoProvider {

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
		return context.getResources().getString(R.string.dlg_navigation_info_next_station_distance);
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
		long distance = value.getDistToNextStation();

		String distanceAndUnit = DateTimeFormatter.formatDistance(distance,
				false);
		boolean success = false;

		if (distanceAndUnit != null && !distanceAndUnit.isEmpty()) {
			// The last space separates number and unit, so "850 m" gives index 3, value "850" and
			// unit "m". No space or a leading space gives "?".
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

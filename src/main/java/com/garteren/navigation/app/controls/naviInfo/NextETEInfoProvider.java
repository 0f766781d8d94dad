/*
 * Shows the remaining time to the next station as a formatted time span and matching unit, only
 * outside tracking mode. It stores nothing itself and reads the inherited navigation info at each
 * call. It shows "?" and no unit until the first update arrives.
 */
package com.garteren.navigation.app.controls.naviInfo;

import android.content.Context;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.segin.Kernel;

/**
 * InfoProvider for Estimated time en route to the next station
 */
public class NextETEInfoProvider extends NaviInfoProvider {

	@Override
	public boolean getAvailability() {
		return !Kernel.getInstance().getNavigationService().isTrackingMode();
	}

	@Override
	public String getDescription(Context context) {
		return context.getResources().getString(
				R.string.dlg_navigation_info_next_station_ete);
	}

	@Override
	public String getMainText(Context context) {
		if (getCurrentInfo() == null)
			return "?";
		else {
			// Narrowed to int before formatting, the same as in getUnit, so text and unit agree.
			long ete = getCurrentInfo().getTimeToNextStation();
			return DateTimeFormatter
					.formatTimeSpan((int) (0 + ete));
		}
	}

	@Override
	public String getUnit(Context context) {
		if (getCurrentInfo() == null)
			return "";
		else {
			long ete = getCurrentInfo().getTimeToNextStation();
			return DateTimeFormatter.formatTimeSpanWithoutValue(
					(int) (0 + ete), context);
		}
	}
}

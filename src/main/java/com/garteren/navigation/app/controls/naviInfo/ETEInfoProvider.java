/*
 * Shows the remaining time to the destination as a formatted time span and a matching unit, only
 * outside tracking mode. It keeps no fields of its own and reads the inherited navigation info at
 * every call.
 */
package com.garteren.navigation.app.controls.naviInfo;

import android.content.Context;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.segin.Kernel;

/**
 * InfoProvider for Estimated time en route
 */
public class ETEInfoProvider extends NaviInfoProvider {

	@Override
	public boolean getAvailability() {
		return !Kernel.getInstance().getNavigationService().isTrackingMode();
	}

	@Override
	public String getDescription(Context context) {
		return context.getResources().getString(
				R.string.dlg_navigation_info_ete);
	}

	@Override
	public String getMainText(Context context) {
		if (getCurrentInfo() == null)
			return "?";
		else {
			long ete = getCurrentInfo().getTimeToDestination();
			// The time is narrowed to int before formatting, and getUnit formats the same value,
			// so the text and unit match.
			return DateTimeFormatter
					.formatTimeSpan((int) (0 + ete));
		}
	}

	@Override
	public String getUnit(Context context) {
		if (getCurrentInfo() == null)
			return "";
		else {
			long ete = getCurrentInfo().getTimeToDestination();
			return DateTimeFormatter.formatTimeSpanWithoutValue(
					(int) (0 + ete), context);
		}
	}
}

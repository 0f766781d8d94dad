/*
 * Shows the estimated time of arrival at the destination as a formatted clock time plus a separate
 * time unit string, only outside tracking mode. setCurrentInfo copies the arrival date out of each
 * update, and getMainText and getUnit format that stored date on demand.
 */
package com.garteren.navigation.app.controls.naviInfo;

import android.content.Context;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.segin.Kernel;

import java.util.Date;

/**
 * {@link NaviInfoProvider} for estimated time of arrival
 */
public class ETAInfoProvider extends NaviInfoProvider {

	/**
	 * Estimated time of arrival
	 */
	private Date estimatedTimeOfArrival;

	@Override
	public boolean getAvailability() {
		return !Kernel.getInstance().getNavigationService().isTrackingMode();
	}

	@Override
	public String getDescription(Context context) {
		return context.getResources().getString(R.string.dlg_navigation_info_eta);
	}

	@Override
	public String getMainText(Context context) {
		if (estimatedTimeOfArrival == null)
			return "?";
		else
			return DateTimeFormatter.formatTime(estimatedTimeOfArrival);
	}

	@Override
	public void setCurrentInfo(NavigationInformation value) {
		super.setCurrentInfo(value);
		// super runs first, so a null update clears the stored info while the previous arrival
		// date remains and is still displayed.
		if (value==null)
			return;
		
		estimatedTimeOfArrival = value.getEstimatedTimeOfArrival();
	}

	@Override
	public String getUnit(Context context) {
		if (estimatedTimeOfArrival == null) {
			return "";
		} else
			return DateTimeFormatter.formatTimeUnit(estimatedTimeOfArrival);
	}

}

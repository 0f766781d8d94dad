/*
 * Shows the clock time of arrival at the next station, only outside tracking mode. Each update
 * sets the stored calendar to the current time plus the seconds left to the next station.
 * getMainText and getUnit then format that instant.
 */
package com.garteren.navigation.app.controls.naviInfo;

import android.content.Context;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.segin.Kernel;

import java.util.Calendar;

/**
 * {@link NaviInfoProvider} for estimated time of arrival at the next station
 */
public class NextStationETAInfoProvider extends NaviInfoProvider {

	/**
	 * Current calendar
	 */
	private Calendar currentCalendar;

	@Override
	public boolean getAvailability() {
		return !Kernel.getInstance().getNavigationService().isTrackingMode();
	}

	@Override
	public String getDescription(Context context) {
		return context.getResources().getString(
				R.string.dlg_navigation_info_next_station_eta);
	}

	@Override
	public String getMainText(Context context) {
		if (currentCalendar == null)
			return "?";
		else
			return DateTimeFormatter.formatTime(currentCalendar.getTime());
	}

	@Override
	public void setCurrentInfo(NavigationInformation value) {
		super.setCurrentInfo(value);
		// super runs first, so a null update clears the stored info while the last calendar
		// remains and is still displayed.
		if (value == null)
			return;

		currentCalendar = Calendar.getInstance();
		int timeToDestinationSeconds = (int) getCurrentInfo()
				.getTimeToNextStation();

		// Adds the remaining seconds to the current time, so 90 seconds at 14:00:00 gives
		// 14:01:30.
		currentCalendar.add(Calendar.SECOND, 0 + timeToDestinationSeconds);
	}

	@Override
	public String getUnit(Context context) {
		if (currentCalendar == null) {
			return "";
		} else
			return DateTimeFormatter.formatTimeUnit(currentCalendar.getTime());
	}

}

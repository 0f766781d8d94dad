/*
 * Shows the range left for an electric vehicle, available only when the active profile is an EV
 * profile. On each GPS update, setCurrentGPSData reads the "EV_ReachableRange" user-data value,
 * scales it by 1000, formats it as a distance and splits it into value and unit. getMainText and
 * getUnit return those fields.
 */
package com.garteren.navigation.app.controls.naviInfo;

import android.content.Context;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.sdk.NavigationException;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.segin.Kernel;

/**
 * InfoProvider for remaining evRange for electric vehicles
 */
public class EVRangeInfoProvider extends NaviInfoProvider {

	/**
	 * Formatted remaining range
	 */
	private String value;

	/**
	 * Unit for remaining range
	 */
	private String unit;

	/**
	 * Constructs and initializes the {@link EVRangeInfoProvider}
	 */
	public EVRangeInfoProvider() {
		try {
			// Before the first GPS update, the unit is the SDK's localized name for unit index 0,
			// or empty if the SDK throws.
			unit = NavigationSDK.getLocalizedUnitName(0, true);
		} catch (NavigationException ne) {
			unit = "";
		}
	}

	@Override
	public boolean getAvailability() {
		return Kernel.getInstance().getProfileManager().isEVProfile();
	}

	@Override
	public String getDescription(Context context) {
		return context.getResources().getString(R.string.dlg_navigation_info_ev_range);
	}

	@Override
	public String getMainText(Context context) {
		if (this.value == null)
			return "?";
		else
			return this.value;
	}

	@Override
	public void setCurrentGPSData(GPSData value) {
		super.setCurrentGPSData(value);

		String reachableRange = Kernel.getInstance().getUserDataAccess()
				.getValueByKey("EV_ReachableRange", 0).getValue();

		try {
			// Parse the reachable range
			float evRange = Float.valueOf(reachableRange);
			// Multiplies by 1000 and truncates, so "12.5" becomes 12500 before formatting. A
			// string that Float cannot parse lands in the catch and shows "?" with no unit.
			String rangeWithUnit = DateTimeFormatter.formatDistance((long)(evRange * 1000), false);

			// Split the formatted remaining range
			int index = rangeWithUnit.lastIndexOf(" ");
			if (index > 0) {
				this.value = rangeWithUnit.substring(0, index);
				this.unit = rangeWithUnit.substring(index + 1,
						rangeWithUnit.length());
			} else {
				this.value = "?";
				this.unit = "";
			}
		} catch (NumberFormatException nfe) {
			this.value = "?";
			this.unit = "";
		}
	}

	@Override
	public String getUnit(Context context) {
		return unit;
	}
}

/*
 * Shows the battery state-of-charge target for an electric vehicle as a whole percentage, only
 * outside tracking mode and with an EV profile. Each GPS update rereads
 * "EV_BatteryCapacitySOCTarget" from user data. Until then the control shows "-" with no unit.
 */
package com.garteren.navigation.app.controls.naviInfo;

import android.content.Context;

import com.garteren.navigation.app.R;
import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.segin.Kernel;

/**
 * InfoProvider for electric vehicle battery SOC target
 */
public class EVSocTargetInfoProvider extends NaviInfoProvider {

	private String unit = "";

	private String value = "-";

	@Override
	public boolean getAvailability() {
		return !Kernel.getInstance().getNavigationService().isTrackingMode()
				&& Kernel.getInstance().getProfileManager().isEVProfile();
	}

	@Override
	public String getDescription(Context context) {
		return context.getResources().getString(R.string.dlg_navigation_info_ev_soc_target);
	}

	@Override
	public String getMainText(Context context) {
		return this.value;
	}

	@Override
	public void setCurrentGPSData(GPSData value) {
		super.setCurrentGPSData(value);

		String reachableRange = Kernel.getInstance().getUserDataAccess()
				.getValueByKey("EV_BatteryCapacitySOCTarget", 0).getValue();

		try {
			// Parse the SOC target
			long soc = Float.valueOf(reachableRange).longValue();
			
			if (soc > 100) {
				this.value = "-";
				this.unit = "";
			}
			else {
				this.value = String.valueOf(soc);
				this.unit = "%";
			}
		} catch (NumberFormatException nfe) {
			this.value = "-";
			this.unit = "";
		}
	}

	@Override
	public String getUnit(Context context) {
		return unit;
	}
}

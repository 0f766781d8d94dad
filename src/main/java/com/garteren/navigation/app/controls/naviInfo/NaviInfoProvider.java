package com.garteren.navigation.app.controls.naviInfo;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.sdk.NavigationInformation;

/**
 * Abstract provider for navigation information
 */
public abstract class NaviInfoProvider {
	/**
	 * NavigationInformation
	 */
	private NavigationInformation currentInfo;

	/**
	 * GPSData
	 */
	private GPSData currentGPSData;

	/**
	 * Sets the main text on the given {@link TextView}
	 * 
	 * @param mainText
	 *            {@link TextView} to use
	 * @param appendDescription
	 *            True, if the unit string should be appended
	 */
	public void setMainText(TextView mainText, boolean appendDescription) {
		// Nothing is written without a view and a context, since text lookup needs the context.
		if (mainText != null) {
			Context context = mainText.getContext();

			if (context != null) {
				String text = getMainText(context);

				// When appendDescription is set, the unit is joined to the value with one space,
				// e.g. "7 min".
				if (appendDescription)
					text = text + " " + getUnit(context);

				mainText.setText(text);
			}
		}
	}

	/**
	 * Sets the unit text on the given {@link TextView}
	 * 
	 * @param simpleText
	 *            {@link TextView} to use
	 */
	public void setUnitText(TextView simpleText) {
		if (simpleText != null) {
			// The unit always gets a leading space, and an empty unit still shows as a single
			// space.
			simpleText.setText(" " + getUnit(simpleText.getContext()));
		}
	}

	/**
	 * Sets the description text on the given {@link TextView}
	 * 
	 * @param descText
	 *            {@link TextView} to use
	 */
	public void setDescription(TextView descText) {
		if (descText != null) {
			Context context = descText.getContext();
			if (context != null) {
				// When descriptions are turned off, a single space is set instead of clearing the
				// view.
				if (isDescriptionEnabled(context))
					descText.setText(getDescription(context));
				else
					descText.setText(" ");
			}
		}
	}

	/**
	 * Checks if the description text in the {@link NaviInfoControl} is enabled
	 * by the App configuration.
	 * 
	 * @param context
	 *            Context to use for preferences
	 * @return <code>true</code>, if the description is enabled, else
	 *         <code>false</code>
	 */
	protected boolean isDescriptionEnabled(Context context) {
		// Descriptions are shown unless this preference has been set to false.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("navigation_controls_description_enabled", true);
	}

	/**
	 * Gets the navigation information
	 * 
	 * @return {@link NavigationInformation}
	 */
	public NavigationInformation getCurrentInfo() {
		return currentInfo;
	}

	/**
	 * Sets the navigation information
	 * 
	 * @param naviInfo
	 *            {@link NavigationInformation} to set and use
	 */
	public void setCurrentInfo(NavigationInformation naviInfo) {
		this.currentInfo = naviInfo;
	}

	/**
	 * Gets the current GPS information
	 * 
	 * @return {@link GPSData}
	 */
	public GPSData getCurrentGPSData() {
		return currentGPSData;
	}

	/**
	 * Sets the GPS information
	 * 
	 * @param gpsData
	 *            {@link GPSData} to set and use
	 */
	public void setCurrentGPSData(GPSData gpsData) {
		this.currentGPSData = gpsData;
	}

	/**
	 * Gets the translated description for this {@link NaviInfoControl}
	 * 
	 * @param context
	 *            Context to use for translations
	 * @return Description as {@link String}
	 */
	protected abstract String getDescription(Context context);

	/**
	 * Main-Text in the {@link NaviInfoControl} (e.g. "5")
	 * 
	 * @param context
	 *            Context to use for translations
	 * @return Value as {@link String}
	 */
	protected abstract String getMainText(Context context);

	/**
	 * Gets the translated Unit for this {@link NaviInfoControl}
	 * 
	 * @param context
	 *            Context to use for translations
	 * @return Unit as {@link String}
	 */
	protected abstract String getUnit(Context context);

	/**
	 * Indicates, if this {@link NaviInfoProvider} is available
	 * 
	 * @return <code>true</code>, if this {@link NaviInfoProvider} is available,
	 *         else <code>false</code>
	 */
	public abstract boolean getAvailability();
}

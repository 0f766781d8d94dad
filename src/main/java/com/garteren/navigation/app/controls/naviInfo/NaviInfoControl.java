package com.garteren.navigation.app.controls.naviInfo;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.garteren.navigation.app.activity.BaseActivity;
import com.garteren.navigation.app.controls.ActivityLifecycleListener;
import com.garteren.navigation.app.controls.NavigationControl;
import com.garteren.navigation.app.dialog.MapInfoControlsDialog;
import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.segin.GPSListener;
import com.garteren.navigation.segin.Kernel;

/**
 * NaviInfoControl displays text in the form 'mainText' 'unitText' 'descText'
 * <br/>
 * <b>Examples:</b><br/>
 * 7 min Duration<br/>
 * 6,4 km Distance<br/>
 * 
 */
public class NaviInfoControl extends NavigationControl implements
		ActivityLifecycleListener, GPSListener {

	/**
	 * Type of the information to show with the navigation is active 
	 */
	NaviInfoType navigationType = NaviInfoType.DISTANCE;
	/**
	 * Type of the information to show with the tracking mode is active 
	 */
	NaviInfoType trackingType = NaviInfoType.DISTANCE;

	/**
	 * Activity
	 */
	Activity activity;
	/**
	 * TextView with the main Text (e.g. 7)
	 */
	TextView mainText;
	/**
	 * TextView with the description Text (e.g. 'Distance')
	 */
	TextView descText;
	/**
	 * TextView with the unit Text (e.g. 'min')
	 */
	TextView unitText;

	/**
	 * By holding the preferences name changes to the navigation info controls
	 * can be saved / are specific for every control.
	 */
	String preferenceName;

	/**
	 * Gets the saved preferences for this control
	 * 
	 * @return the preferenceName
	 */
	public String getPreferenceName() {
		return preferenceName;
	}

	/**
	 * Constructs the control
	 * 
	 * @param activity
	 *            Holding activity
	 * @param control
	 *            ResourceId of the control
	 * @param mainTextView
	 *            ResourceId of the main text view
	 * @param descTextView
	 *            ResourceId of the description text view
	 * @param unitTextView
	 *            ResourceId of the unit text view
	 * @param fallbackTrackingType
	 *            Fallback information type, if none is set in the settings dialog	
	 * @param preferenceName
	 *            Name of the settings of this control
	 */
	public NaviInfoControl(Activity activity, int control, int mainTextView,
			int descTextView, int unitTextView,
			NaviInfoType fallbackTrackingType,
			String preferenceName) {
		// View ids of 0 mean the view is not used; the related field stays null and every later
		// setter skips it.
		super(activity);

		this.activity = activity;

		this.preferenceName = preferenceName;

		if (control != 0) {
			this.main = activity.findViewById(control);
			this.main.setOnClickListener(onClick);
		}

		if (mainTextView != 0)
			this.mainText = (TextView) activity.findViewById(mainTextView);

		if (descTextView != 0)
			this.descText = (TextView) activity.findViewById(descTextView);

		if (unitTextView != 0)
			this.unitText = (TextView) activity.findViewById(unitTextView);

		// default infos
		navigationType = getInfoTypeFromPreferences(activity);
		trackingType = fallbackTrackingType;

		// Reset the text boxes
		resetControl();
	}

	/**
	 * Gets the selected information type from the preferences
	 * 
	 * @param context The context to use
	 * @return The corresponding {@link NaviInfoType}
	 */
	private NaviInfoType getInfoTypeFromPreferences(Context context) {
		// Default values
		int savedNavigationType = PreferenceManager.getDefaultSharedPreferences(
				context).getInt(getPreferenceName(), 0);

		// Check if the value is actually allowed
		if (savedNavigationType < 0
				|| savedNavigationType >= NaviInfoType.values().length)
			savedNavigationType = 0;

		// Find the corresponding item for the ID
		for (NaviInfoType infoType : NaviInfoType.values()) {
			if (infoType.getId() == savedNavigationType)
				return infoType;
		}

		// Fallback if nothing is found
		return NaviInfoType.HEIGHT;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}

	/**
	 * Dropping the activity reference makes the click handler and a later preference lookup skip
	 * or fail, so no GPS updates should arrive after this.
	 */
	@Override
	public void onDestroy() {
		activity = null;
	}

	@Override
	public String getName() {
		return "NaviInfoControl";
	}

	@Override
	public void onNavigationStopped() {
		resetControl();
	}

	@Override
	public void onUpdate(NavigationInformation value) {
		setTextsFromNavigationInfo(value);
	}

	/**
	 * OnClickListener for the 'Show dialog' - button
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks are ignored once the activity is gone or is already disabled by an open
			// dialog.
			if (activity == null || !BaseActivity.isActivityEnabled(activity))
				return;

			// Disable the content of the activity so the dialog
			// can really go "modal"
			BaseActivity.enableDisableActivity(activity, false);

			// The dialog is opened for the type of the current mode so the choice is applied to
			// the matching field.
			if (Kernel.getInstance().getNavigationService().isTrackingMode())
				new MapInfoControlsDialog(activity, trackingType,
						NaviInfoControl.this, true).show();
			else
				new MapInfoControlsDialog(activity, navigationType,
						NaviInfoControl.this, false).show();
		}
	};

	/**
	 * Sets the texts of the {@link NaviInfoControl} according to
	 * {@link NavigationInformation}
	 * 
	 * @param value
	 *            Information to display
	 */
	private void setTextsFromNavigationInfo(NavigationInformation value) {
		// Only the navigation type's provider gets route information; the tracking provider is
		// never updated from here.
		navigationType.getProvider().setCurrentInfo(value);
	}

	/**
	 * Default: Reset the texts of this control
	 */
	private void resetControl() {
		if (mainText != null)
			mainText.setText(" ");

		if (descText != null)
			descText.setText(" ");

		if (unitText != null)
			unitText.setText(" ");
	}
	
	/**
	 * Runs on every GPS update and is the only place that writes the three text views.
	 */
	@Override
	public void onGPS(GPSData gpsData) {
		// The mode is read once so the provider and the type setter used below stay consistent.
		boolean isTrackingMode = Kernel.getInstance().getNavigationService().isTrackingMode();
		NaviInfoProvider provider = (isTrackingMode) ? trackingType
				.getProvider() : navigationType.getProvider();
		
		// Pass on the GPS data
		provider.setCurrentGPSData(gpsData);

		// Check, if the default is set and it is available. If not, refresh
		// to get the new value
		if (!provider.getAvailability()) {
			NaviInfoType newType = getInfoTypeFromPreferences(activity);

			if (isTrackingMode)
				setTrackingType(newType);
			else
				setNavigationType(newType);

			provider = newType.getProvider();
			provider.setCurrentGPSData(gpsData);

			if (!provider.getAvailability()) {
				resetControl();
				return;
			}
		}

		provider.setMainText(mainText, false);
		provider.setDescription(descText);
		provider.setUnitText(unitText);
	}

	/**
	 * Sets the new information type for the navigation
	 * 
	 * @param value
	 *            New information type
	 */
	public void setNavigationType(NaviInfoType value) {
		this.navigationType = value;
	}

	/**
	 * Sets the new information type for the tracking mode
	 * 
	 * @param value
	 *            New information type
	 */
	public void setTrackingType(NaviInfoType value) {
		this.trackingType = value;
	}
}

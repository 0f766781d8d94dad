/*
 * Shows an electric-vehicle energy panel in a split-screen area. When active, onGPS reads stored
 * EV values by key from the kernel's user data store, formats them into text views, mirrors them
 * onto the sliders and sets the energy gauge deflection. A configure button toggles a simulation
 * mode, whose static flag is shared by all instances; in it, slider drags write battery, outside
 * temperature and AC values back into the store, and releasing a slider makes the isochrone
 * service recompute from the current GPS position. Visibility depends on the EV profile, landscape
 * orientation and two preferences; onDestroy unregisters the preference listener that the
 * constructor registers.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.view.BatteryProgressBar;
import com.garteren.navigation.app.view.EnergyGaugeView;
import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.GPSListener;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.KeyValue;
import com.garteren.navigation.segin.MapViewNavigation;
import com.garteren.navigation.segin.UserDataAccess;

/**
 * Acts both as a preference listener, to recompute visibility, and as a GPS listener, to refresh
 * the displayed values.
 */
public class EVAssistant extends NavigationControl implements SharedPreferences.OnSharedPreferenceChangeListener, GPSListener
{
	private View m_view;
	private ScrollView noEvProfileView;
	private ScrollView scrollView;
	private SharedPreferences m_preferences;
	private Activity m_context;
	private EnergyGaugeView gaugeView;
	private BatteryProgressBar batteryProgress;
	private TextView acConsumptionView, outsideTempView, motorConsumptionView, staticConsumptionView;
	private ImageView configureButton;
	private SeekBar batterySlider, outsideTempSlider, acConsumptionSlider;
	private TextView simulationInfoText;
	/**
	 * True only after setVisibility has found landscape orientation and the "EVInfo" assistant
	 * selected; onGPS does nothing while it is false.
	 */
	private boolean active;
	/**
	 * Static, so the mode outlives a single instance, and a newly built control restores its
	 * sliders into the same mode.
	 */
	private static boolean inSimulationMode = false;
	
	/**
	 * Cached store entries that the setters modify and write back, so each write reuses the entry
	 * fetched in the constructor.
	 */
	private KeyValue keyBatCapacityFull, keyBatCapacitySOC, keyMotorConsumption, keyStaticConsumption, keyTempOutside, keyACConsumption;

	public static boolean isAllNeededDataThere() {
		return Kernel.getInstance().getProfileManager().isEVProfileAvailable();
	}
	
	public static boolean isInSimulationMode() {
		return inSimulationMode;
	}
	
	public EVAssistant(final Activity activity)
	{
		super(activity);
		m_context = activity;
		m_view = m_context.findViewById(R.id.assistant_ev);

		UserDataAccess userDataAccess = Kernel.getInstance().getUserDataAccess();
		// The key name is set on each fetched entry explicitly, so later addValueByKey calls store
		// it under that name whatever the lookup returned.
		keyBatCapacityFull = userDataAccess.getValueByKey("EV_BatteryCapacityFull", 0);
		keyBatCapacityFull.setKey("EV_BatteryCapacityFull");
		keyBatCapacitySOC = userDataAccess.getValueByKey("EV_BatteryCapacitySOC", 0);
		keyBatCapacitySOC.setKey("EV_BatteryCapacitySOC");
		keyMotorConsumption = userDataAccess.getValueByKey("EV_CurrentEngineConsumption", 0);
		keyMotorConsumption.setKey("EV_CurrentEngineConsumption");
		keyStaticConsumption = userDataAccess.getValueByKey("EV_CurrentStaticConsumption", 0);
		keyStaticConsumption.setKey("EV_CurrentStaticConsumption");
		keyTempOutside = userDataAccess.getValueByKey("EV_OutsideTemperatureCurrent", 0);
		keyTempOutside.setKey("EV_OutsideTemperatureCurrent");
		keyACConsumption = userDataAccess.getValueByKey("EV_CoolingHeatingCurrentPercent", 0);
		keyACConsumption.setKey("EV_CoolingHeatingCurrentPercent");
		
		noEvProfileView = (ScrollView)m_view.findViewById(R.id.assistant_ev_no_evProfile);
		scrollView = (ScrollView)m_view.findViewById(R.id.assistant_ev_controls);
		gaugeView = (EnergyGaugeView)m_view.findViewById(R.id.ev_energy_gauge);
		batteryProgress = (BatteryProgressBar)m_view.findViewById(R.id.ev_battery_state);
		acConsumptionView = (TextView)m_view.findViewById(R.id.ev_value_ac_consumption);
		outsideTempView = (TextView)m_view.findViewById(R.id.ev_value_outside_temperature);
		motorConsumptionView = (TextView)m_view.findViewById(R.id.ev_value_consumption_engine);
		staticConsumptionView = (TextView)m_view.findViewById(R.id.ev_value_consumption_other);
		configureButton = (ImageView)m_view.findViewById(R.id.ev_configure_button);
		simulationInfoText = (TextView)m_view.findViewById(R.id.ev_txt_simulation);
		batterySlider = (SeekBar)m_view.findViewById(R.id.ev_slider_battery);
		outsideTempSlider = (SeekBar)m_view.findViewById(R.id.ev_slider_outside_temperature);
		acConsumptionSlider = (SeekBar)m_view.findViewById(R.id.ev_slider_ac_consumption);
		// Entering the constructor already in simulation mode loads the slider positions from the
		// stored values before the sliders and the info text are shown.
		if (inSimulationMode) {
			initializeSimulationValues();
			batterySlider.setVisibility(View.VISIBLE);
			outsideTempSlider.setVisibility(View.VISIBLE);
			acConsumptionSlider.setVisibility(View.VISIBLE);
			simulationInfoText.setVisibility(View.VISIBLE);
		}
		else {
			batterySlider.setVisibility(View.GONE);
			outsideTempSlider.setVisibility(View.GONE);
			acConsumptionSlider.setVisibility(View.GONE);
			simulationInfoText.setVisibility(View.GONE);
		}
		
		// configure slider behavior
		batterySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onStopTrackingTouch(SeekBar seekBar){
				// Runs once, when the drag ends rather than on every progress step, and updates
				// the isochrone from the current position in Mercator coordinates.
				Position currentGpsPos = Kernel.getInstance().getGPSService().getCurrentGPSPos().getGPSPositionMerc();
				Kernel.getInstance().getIsochroneService().update(currentGpsPos, true);
			};
			public void onStartTrackingTouch(SeekBar seekBar){};
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser){
				// setProgress calls made by onGPS and initializeSimulationValues also fire this
				// callback with fromUser false, so skipping them stops values just read from being
				// written back.
				if(fromUser)
				{
					setBattery(progress);
				}
			};
		});
		outsideTempSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onStopTrackingTouch(SeekBar seekBar){
				Position currentGpsPos = Kernel.getInstance().getGPSService().getCurrentGPSPos().getGPSPositionMerc();
				Kernel.getInstance().getIsochroneService().update(currentGpsPos, true);
			};
			public void onStartTrackingTouch(SeekBar seekBar){};
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser){
				if(fromUser)
				{		
					// Progress starts at 0, so the offset maps progress 0 to -15 °C and progress
					// 40 to 25 °C.
					setTempOutside(progress + MIN_TEMP_OUTSIDE);
				}
			};
		});
		acConsumptionSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onStopTrackingTouch(SeekBar seekBar){
				Position currentGpsPos = Kernel.getInstance().getGPSService().getCurrentGPSPos().getGPSPositionMerc();
				Kernel.getInstance().getIsochroneService().update(currentGpsPos, true);
			};
			public void onStartTrackingTouch(SeekBar seekBar){};
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser){
				if(fromUser)
				{
					setACConsumption(progress);
				}
			};
		});
		
		// configure button behavior
		configureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View buttonView){
				toggleSimulationMode();
			}
		});
		
		m_preferences = PreferenceManager.getDefaultSharedPreferences(m_context);

		// register for preferences change
		m_preferences.registerOnSharedPreferenceChangeListener(this);
		
		// show isochrone map when the battery status bar is clicked
		batteryProgress.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View buttonView) {
				// A trace id of -1 is treated as meaning there is no isochrone, and the click then
				// does nothing; clicks in activities other than MainActivity are also ignored.
				int traceId = Kernel.getInstance().getIsochroneTraceId();
				if (activity instanceof MainActivity) {
					if (traceId != -1) {
						MapViewNavigation mapView = ((MainActivity)activity).getMapView();
						mapView.setMapInteractionTimer();
						// Pauses map following and switches to a north-up 2D overview before
						// zooming to the trace, so that the zoom is not immediately overridden by
						// tracking.
						mapView.setMapPaused();
						mapView.setFixPoint(new Position(0,0));
						mapView.setIsRouteOverviewMode(true);
						mapView.set3dMode(false);
						mapView.setNorthenAdjusted(true);
						mapView.setOrientation(0);
						mapView.zoom2Trace(traceId, 0, 0);
					}
				}		
			}
		});

		// Outside simulation mode, rewrites the stored values with duration 1 after filling the
		// sliders from them.
		if (!inSimulationMode) {
			initializeSimulationValues();
			// resetSimulationValues takes the temperature and AC values from the slider positions,
			// so it has to run after initializeSimulationValues has loaded them from the store.
			resetSimulationValues();
		}
		// Runs last, because it needs m_preferences and all the view references assigned above.
		setVisibility();
	}

	/**
	 * The state of charge is derived from the slider's relative position rather than from
	 * newValue; with a maximum of 100, progress 73 stores "73.0". The entry is stored at priority
	 * 10 and again at priority 6, both with duration 0, whereas resetSimulationValues uses
	 * duration 1.
	 */
	private void setBattery(int newValue) {
		UserDataAccess userDataAccess = Kernel.getInstance().getUserDataAccess();
		float newProgress = (float)batterySlider.getProgress()/(float)batterySlider.getMax();
		keyBatCapacitySOC.setValue(String.valueOf(100.0 * newProgress));
		keyBatCapacitySOC.setDuration(0);
		keyBatCapacitySOC.setPriority(10);
		userDataAccess.addValueByKey(keyBatCapacitySOC);
		keyBatCapacitySOC.setPriority(6);
		userDataAccess.addValueByKey(keyBatCapacitySOC);
	}
	
	/**
	 * Receives the already offset temperature in °C, not the raw slider progress, and stores it at
	 * the same two priorities as the battery value.
	 */
	private void setTempOutside(int newValue) {
		UserDataAccess userDataAccess = Kernel.getInstance().getUserDataAccess();
		keyTempOutside.setValue(String.valueOf(newValue));
		keyTempOutside.setDuration(0);
		keyTempOutside.setPriority(10);
		userDataAccess.addValueByKey(keyTempOutside);
		keyTempOutside.setPriority(6);
		userDataAccess.addValueByKey(keyTempOutside);
	}
	
	/**
	 * The slider progress is stored directly as the AC percentage, e.g. progress 35 stores "35".
	 */
	private void setACConsumption(int newValue) {
		UserDataAccess userDataAccess = Kernel.getInstance().getUserDataAccess();
		keyACConsumption.setValue(String.valueOf(newValue));
		keyACConsumption.setDuration(0);
		keyACConsumption.setPriority(10);
		userDataAccess.addValueByKey(keyACConsumption);
		keyACConsumption.setPriority(6);
		userDataAccess.addValueByKey(keyACConsumption);
	}
	
	private void toggleSimulationMode() {
		// Leaving simulation mode writes the reset values before clearing the flag. Entering it
		// loads the slider positions before showing the sliders, so they never appear at stale
		// positions.
		if (inSimulationMode) {
			batterySlider.setVisibility(View.GONE);
			outsideTempSlider.setVisibility(View.GONE);
			acConsumptionSlider.setVisibility(View.GONE);
			simulationInfoText.setVisibility(View.GONE);
			resetSimulationValues();
			inSimulationMode = false;
		} else {
			initializeSimulationValues();
			batterySlider.setVisibility(View.VISIBLE);
			outsideTempSlider.setVisibility(View.VISIBLE);
			acConsumptionSlider.setVisibility(View.VISIBLE);
			simulationInfoText.setVisibility(View.VISIBLE);
			inSimulationMode = true;
		}
	}
	
	/**
	 * Each stored string is parsed as a float and truncated, e.g. temperature "21.7" gives 21 and
	 * slider progress 36. Any exception, such as a missing or unparsable value, puts that slider
	 * at 0, which for temperature means -15 °C.
	 */
	private void initializeSimulationValues() {
		UserDataAccess userDataAccess = Kernel.getInstance().getUserDataAccess();
		try {
			int batCapSOC = Float.valueOf(userDataAccess.getValueByKey("EV_BatteryCapacitySOC", 0).getValue()).intValue();
			batterySlider.setProgress(batCapSOC);
		} catch (Exception e) {
			batterySlider.setProgress(0);
		}
		try {
			int acPercent = Float.valueOf(userDataAccess.getValueByKey("EV_CoolingHeatingCurrentPercent", 0).getValue()).intValue();
			acConsumptionSlider.setProgress(acPercent);
		} catch (Exception e) {
			acConsumptionSlider.setProgress(0);
		}
		try {
			String val = userDataAccess.getValueByKey("EV_OutsideTemperatureCurrent", 0).getValue();
			int temp = Float.valueOf(val).intValue();
			outsideTempSlider.setProgress(temp - MIN_TEMP_OUTSIDE);
		} catch (Exception e) {
			outsideTempSlider.setProgress(0);
		}
	}
	
	/**
	 * Re-stores full capacity and state of charge with their current entry values, and temperature
	 * and AC taken from the sliders, all with duration 1 and priority 10.
	 */
	private void resetSimulationValues() {
		UserDataAccess userDataAccess = Kernel.getInstance().getUserDataAccess();
		keyBatCapacityFull.setDuration(1);
		keyBatCapacityFull.setPriority(10);
		userDataAccess.addValueByKey(keyBatCapacityFull);
		keyBatCapacitySOC.setDuration(1);
		keyBatCapacitySOC.setPriority(10);
		userDataAccess.addValueByKey(keyBatCapacitySOC);
		keyTempOutside.setValue(String.valueOf(outsideTempSlider.getProgress() + MIN_TEMP_OUTSIDE));
		keyTempOutside.setDuration(1);
		keyTempOutside.setPriority(10);
		userDataAccess.addValueByKey(keyTempOutside);
		keyACConsumption.setValue(String.valueOf(acConsumptionSlider.getProgress()));
		keyACConsumption.setDuration(1);
		keyACConsumption.setPriority(10);
		userDataAccess.addValueByKey(keyACConsumption);
	}
	
	public void setVisibility()
	{
		String assistantMode = m_preferences.getString("active_splitscreen_assistant", "None");
		boolean evProfile = Kernel.getInstance().getProfileManager().isEVProfile();
		// Without an EV profile the controls are replaced by the placeholder view; the orientation
		// check below can still hide the whole panel.
		if(!evProfile) {
			scrollView.setVisibility(View.GONE);
			configureButton.setVisibility(View.GONE);
			simulationInfoText.setVisibility(View.GONE);
			noEvProfileView.setVisibility(View.VISIBLE);
		} else {
			scrollView.setVisibility(View.VISIBLE);
			configureButton.setVisibility(View.VISIBLE);
			simulationInfoText.setVisibility(View.VISIBLE);
			noEvProfileView.setVisibility(View.GONE);
		}
		if (m_view != null)
		{
			// Any orientation other than landscape hides the panel and marks it inactive, whatever
			// assistant is selected.
			if (m_context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
			{
				m_view.setVisibility(View.GONE);
				active = false;
				return;
			}
			else {
				// Active only when the split-screen assistant preference is exactly "EVInfo"; its
				// default, "None", leaves the panel hidden.
				active = "EVInfo".equals(assistantMode);
				m_view.setVisibility(active? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	public void onUpdate(NavigationInformation nav_info)
	{
		// Adds nothing to the base behaviour; the displayed values are refreshed in onGPS instead.
		super.onUpdate(nav_info);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (key.equals("active_splitscreen_assistant"))
		{
			setVisibility();
		}
		// A routing-profile change can switch the EV profile on or off, so it also needs
		// visibility recomputed.
		if (key.equals("options_routing_profile"))
		{
			setVisibility();
		}
	}
	
	public void onDestroy() {
		// Undoes the registration made in the constructor, so that preference changes no longer
		// reach this control.
		m_preferences.unregisterOnSharedPreferenceChangeListener(this);
		if (m_view != null)
		{
			m_view.setVisibility(View.GONE);
		}
	}
	
	public void onGPS(GPSData rbGPSData) {
		if(!active)
			return;

		float motorConsumption = 0.0f;
		float powerNet = 0.0f;
		float accelerationConsumption = 0.0f;
		
		UserDataAccess userDataAccess = Kernel.getInstance().getUserDataAccess();
		try {
			// Rounded rather than truncated, unlike initializeSimulationValues, so 49.6 shows as
			// 50. The battery slider is kept in step with the stored value.
			float batCapSOC = Float.valueOf(userDataAccess.getValueByKey("EV_BatteryCapacitySOC", 0).getValue());
			batteryProgress.setProgress(Math.round(batCapSOC));
			batterySlider.setProgress(Math.round(batCapSOC));
		} catch (Exception e) {
			batteryProgress.setProgress(0);
			batterySlider.setProgress(0);
		}
		try {
			String value = userDataAccess.getValueByKey("EV_CurrentAccelerationConsumption", 0).getValue();
			accelerationConsumption = Float.valueOf(value).floatValue();
		} catch (Exception e) {
			accelerationConsumption = 0.0f;
		}
		try {
			String value = userDataAccess.getValueByKey("EV_CurrentEngineConsumption", 0).getValue();
			motorConsumption = Float.valueOf(value).floatValue();
			// The engine text shows engine and acceleration consumption combined, e.g. 12.5 and
			// 3.25 give "15.75 kW", formatted with the default locale.
			String consumptionText = String.format("%1$.2f kW", motorConsumption+accelerationConsumption);
			motorConsumptionView.setText(consumptionText);
		} catch (Exception e) {
			motorConsumptionView.setText("?");
		}
		try {
			String value = userDataAccess.getValueByKey("EV_CurrentStaticConsumption", 0).getValue();
			// formatConsumption throws on an unparsable value before powerNet is assigned, so
			// powerNet then stays 0 and the text shows "?".
			staticConsumptionView.setText(formatConsumption(value));
			powerNet = Float.valueOf(value).floatValue();
		} catch (Exception e) {
			staticConsumptionView.setText("?");
		}
		try {
			int value = Float.valueOf(userDataAccess.getValueByKey("EV_CoolingHeatingCurrentPercent", 0).getValue()).intValue();
			acConsumptionView.setText(formatPercent(value));
			acConsumptionSlider.setProgress(value);
		} catch (Exception e) {
			acConsumptionView.setText("?");
		}
		try {
			int temp = Float.valueOf(userDataAccess.getValueByKey("EV_OutsideTemperatureCurrent", 0).getValue()).intValue();
			outsideTempView.setText(formatTemperature(temp));
			outsideTempSlider.setProgress(temp - MIN_TEMP_OUTSIDE);
		} catch (Exception e) {
			outsideTempView.setText("?");
		}
		int direction = motorConsumption+accelerationConsumption < 0 ? -1 : (motorConsumption+accelerationConsumption == 0 ? 0 : 1);
		// Engine, acceleration and static consumption are summed, e.g. 15.75 + 1.5 gives 17.25; a
		// value that failed to read adds 0.
		float currentDeflection = motorConsumption+accelerationConsumption + powerNet;
		gaugeView.setDeflection(currentDeflection);
		// invalidates all
		gaugeView.invalidate();
		batteryProgress.invalidate();
	}
	
	private String formatTemperature(int temperature) {
		// Html.fromHtml decodes the entity into a degree sign, so 21 becomes "21°C".
		return String.valueOf(temperature) + Html.fromHtml("&#176;C"); 
	}
	
	private String formatPercent(int percent) {
		return String.valueOf(percent) + " %"; 
	}
	
	private String formatConsumption(String consumptionStr) {
		// Throws on null or unparsable input, and onGPS catches this to show "?".
		double consumption = Double.valueOf(consumptionStr).doubleValue();
		return String.format("%1$.2f kW", consumption);
	}
	
	/**
	 * Lower end of the temperature slider; slider progress is always the temperature plus 15.
	 */
	private static final int MIN_TEMP_OUTSIDE = -15;
}

/*
 * Shows mobile data usage against a user-set limit and lets the user edit that limit and the day
 * on which the billing interval starts. The Kernel's MobileDataService holds the real values.
 * updateFields copies all of them into the preference widgets, and onSharedPreferenceChanged
 * writes edits back to the service or refreshes single bars when the matching key changes. The
 * activity listens to the default shared preferences between onResume and onPause; the extra
 * registration in onAfterKernelCheck is undone by the first onPause. A TextWatcher on the limit
 * field rolls back keystrokes that break the number format or exceed 50000.
 */
package com.garteren.navigation.app.activity.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.MobileDataService;
import com.garteren.navigation.segin.preferences.NumberPickerPreference;
import com.garteren.navigation.segin.preferences.ProgressBarPreference;

import java.util.Calendar;

public class MobileDataPreferencesActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences mPreferences;
	private CheckBoxPreference mDataDoLimit;
	private EditTextPreference mLimitEdit;
	private ProgressBarPreference mProgressUsage;
	private ProgressBarPreference mProgressUsageRoaming;
	private ProgressBarPreference mProgressTime;
	private ProgressBarPreference mProgressTimeRoaming;
	private NumberPickerPreference mDatePicker;
	/**
	 * Text of the limit field captured just before each change, so that an invalid keystroke can
	 * be rolled back to it.
	 */
	private String editLimitBuffer;
	
	public MobileDataPreferencesActivity() {
		super(true);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		addPreferencesFromResource(R.xml.mobile_data_preference);
        initActionBar();
        
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        mDataDoLimit = (CheckBoxPreference) findPreference("mobile_data_do_limit");
        mLimitEdit = (EditTextPreference) findPreference("mobile_data_limit_text");
        mProgressUsage = (ProgressBarPreference) findPreference("mobile_data_progress");
        mProgressUsageRoaming = (ProgressBarPreference) findPreference("mobile_data_progress_roaming");
        mProgressTime = (ProgressBarPreference) findPreference("mobile_data_progress_time");
        // The two driving-time bars are found and filled like the others but kept hidden from the
        // user.
        mProgressTime.setVisible(false);
        mProgressTimeRoaming = (ProgressBarPreference) findPreference("mobile_data_progress_time_roaming");
        mProgressTimeRoaming.setVisible(false);
        mDatePicker = (NumberPickerPreference) findPreference("mobile_data_number_picker");
        // The picker offers days 1 to 31 as the interval start day.
        mDatePicker.setMinValue(1);
        mDatePicker.setMaxValue(31);
        
        // The 50000 ceiling is checked on the raw number typed, before the times-1024 conversion
        // in onSharedPreferenceChanged.
        setInputAnalyzer(mLimitEdit, 50000);
	
        mPreferences.registerOnSharedPreferenceChangeListener(this);
        
        updateFields();	
	}
	
	/**
	 * Pulls current volumes, minutes, the limit and the start day from MobileDataService and
	 * pushes them into every widget. The usage and roaming bars share the same maximum, the data
	 * limit. With the limit at 0, both bars therefore have a maximum of 0.
	 */
	private void updateFields() {
		//labels
		String labelUsage = getString(R.string.dlg_settings_mobile_data_usage);
		String labelUsageRoaming = getString(R.string.dlg_settings_mobile_data_usage_roaming);
		String labelTime = getString(R.string.dlg_settings_mobile_data_hours_text);
		String labelTimeRoaming = getString(R.string.dlg_settings_mobile_data_hours_roaming_text);
		
		//values
		int dV = Kernel.getInstance().getMobileDataService().getDataVolume();
		int dVR = Kernel.getInstance().getMobileDataService().getDataVolumeRoaming();
		int mIT = Kernel.getInstance().getMobileDataService().getMinutesInCurrentInterval();
		int mIR = Kernel.getInstance().getMobileDataService().getMinutesRoamingInCurrentInterval();
		int dL = Kernel.getInstance().getMobileDataService().getDataVolumeLimit();
		
		// The picker and the limit field are editable only while the service reports that limiting
		// is on.
		enableInputControls(Kernel.getInstance().getMobileDataService().isLimited());
		
		//Usage
		if(mProgressUsage != null) {
			mProgressUsage.setProgressHeader(labelUsage);
			mProgressUsage.setMax(dL);
			String progressText = Utils.getRoundedMegaOrKiloBytes(dV);
			mProgressUsage.setProgress(dV, progressText);
		}
		//UsageRoaming
		if(mProgressUsageRoaming != null) {
			mProgressUsageRoaming.setProgressHeader(labelUsageRoaming);
			mProgressUsageRoaming.setMax(dL);
			String progressText = Utils.getRoundedMegaOrKiloBytes(dVR);
			mProgressUsageRoaming.setProgress(dVR, progressText);
		}
		//Time for current interval
		if(mProgressTime != null) {
			mProgressTime.setProgressHeader(labelTime);
			// Driving minutes are shown on a fixed scale of 240 minutes: 60 minutes fills a
			// quarter of the bar.
			mProgressTime.setMax(240);
			String progressText = mIT + " min";
			mProgressTime.setProgress(mIT, progressText);
		}
		//Roaming time for current interval
		if(mProgressTimeRoaming != null) {
			mProgressTimeRoaming.setProgressHeader(labelTimeRoaming);
			mProgressTimeRoaming.setMax(240);
			String progressText = mIR  + " min";
			mProgressTimeRoaming.setProgress(mIR, progressText);
		}
		
		//Interval start date
		int startDate = Kernel.getInstance().getMobileDataService().getCurrentIntervalStartDay();
		mDatePicker.setSummary(String.valueOf(startDate));
		
		//Editing not allowed
		if(!mPreferences.getBoolean("mobile_data_editing", true)) {
			mDataDoLimit.setEnabled(false);
			mLimitEdit.setEnabled(false);
			mProgressUsage.setEnabled(false);
			mProgressUsageRoaming.setEnabled(false);
			mProgressTime.setEnabled(false);
			mProgressTimeRoaming.setEnabled(false);
			mDatePicker.setEnabled(false);
		}
	}
	
	/**
	 * Null checks let this run even if a key is missing from the XML.
	 */
	private void enableInputControls(boolean isEnabled) {
		if(mDatePicker != null) {
			mDatePicker.setEnabled(isEnabled);
		}
		if(mLimitEdit != null) {
			mLimitEdit.setEnabled(isEnabled);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers again on every resume because onPause unregisters; updateFields then catches
		// up on changes made while paused.
		mPreferences.registerOnSharedPreferenceChangeListener(this);
		updateFields();
		HACKRefreshPreferenceListAdapterToAvoidNPFLEX958();
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering here too covers the case where the listener is still attached at destroy.
		mPreferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		
		mPreferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarDefaultApplicationIcon();
		actionBar.setTitle(R.string.dlg_settings_mobile_data);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		
		// A non-numeric limit falls back to 0. The field's text is reset to "0", which stores that
		// value and fires this listener once more with parsable text.
		if(key.equals("mobile_data_limit_text")) { //dataLimitText
			String text = prefs.getString(key, "0");
			double limit = 0.0;
			try {
				limit = Double.parseDouble(text);
			} catch (NumberFormatException nfe) {
				limit = 0.0;
				if (mLimitEdit != null) {
					mLimitEdit.setText("0");
				}
			}
			MobileDataService mds = Kernel.getInstance().getMobileDataService();
			// The typed value is multiplied by 1024 and truncated to an int: "2.5" gives 2560,
			// which becomes both the service limit and the maximum of both usage bars.
			int roundedLim = (int) (limit * 1024);
			mds.setDataVolumeLimit(roundedLim);
			mProgressUsage.setMax(roundedLim);
			mProgressUsageRoaming.setMax(roundedLim);
			
		} else if(key.equals("mobile_data_number_picker")) { //dataNumberPicker
			// Picking a new start day clears the stored driving times and volumes, then passes the
			// picked day together with today's date to the service.
			int num = mDatePicker.getValue();
			Kernel.getInstance().getMobileDataService().resetDrivingTimes();
			Kernel.getInstance().getMobileDataService().resetVolumes();
			Calendar cal = Calendar.getInstance();
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			// Calendar.MONTH counts from 0, so March arrives as 2 and is passed on as 3.
			month++;
			int year = cal.get(Calendar.YEAR);
			Kernel.getInstance().getMobileDataService().setCurrentIntervalStartDay(num, day, month, year);
			// A full refresh is needed because the resets changed every value shown.
			updateFields();
		
		} else if(key.equals("mobile_data_driving_minutes")) {
			int mIT = Kernel.getInstance().getMobileDataService().getMinutesInCurrentInterval();
			String progressText = mIT + " min";
			mProgressTime.setProgress(mIT, progressText);
		} else if(key.equals("mobile_data_driving_minutes_roaming")) {
			int mIR = Kernel.getInstance().getMobileDataService().getMinutesRoamingInCurrentInterval();
			String progressText = mIR  + " min";
			mProgressTimeRoaming.setProgress(mIR, progressText);
		} else if(key.equals("mobile_data_do_limit")){
			// Turning limiting on or off only enables or disables the input controls; the bars
			// keep their values.
			enableInputControls(Kernel.getInstance().getMobileDataService().isLimited());
		} else if(key.equals("mobile_data_volume")) {
			int dV = Kernel.getInstance().getMobileDataService().getDataVolume();
			String progressText = Utils.getRoundedMegaOrKiloBytes(dV);
			mProgressUsage.setProgress(dV, progressText);
		} else if(key.equals("mobile_data_volume_roaming")) {
			int dVR = Kernel.getInstance().getMobileDataService().getDataVolumeRoaming();
			String progressText = Utils.getRoundedMegaOrKiloBytes(dVR);
			mProgressUsageRoaming.setProgress(dVR, progressText);
		}
	}
	/**
	 * Inputfield checkup
	 * 
	 * @param editText preference whose input is checked
	 * @param kiloBytes maximum accepted value
	 */
	private void setInputAnalyzer(final EditTextPreference editText, final int kiloBytes) {
		
		// beforeTextChanged stores the old text and onTextChanged validates the new one. The empty
		// string is let through, so the field can be cleared completely.
		editText.getEditText().addTextChangedListener(new TextWatcher() {
		
			public void afterTextChanged(Editable s) {}
	
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				editLimitBuffer = s.toString();
			}
	
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
					if (s != null && s.length() > 0) {
		
						String input = s.toString();
						double userInput = 0;
						boolean error = false;
						
						// The match must cover the whole input. It needs a leading digit from 1 to
						// 9 and allows at most two decimals: "12.34" and "12." pass, while "0.5",
						// "012" and "12.345" are rejected.
						if(input.matches("^[1-9]+[0-9]*\\.?[0-9]{0,2}")) {
							try {
								userInput = Double.valueOf(input);
							} catch(NumberFormatException nfe) {
								error = true;
							}
						} else {
							error = true;
						}
						
						// A value above the ceiling, such as "50001", counts as an error just like
						// a format error.
						if(userInput < 0.0 || userInput > kiloBytes ||error == true) {
							EditText editText2Analyze = editText.getEditText();
							// Restoring the buffered text fires this watcher again, this time with
							// the earlier text. The cursor is put back where the edit started.
							editText2Analyze.setText(editLimitBuffer);
							if(start > 0) editText2Analyze.setSelection(start);
							
							highlightEditText(editText2Analyze);
							return;
						}
					}
			}
		});
	}
	/**
	 * Shows Toast of invalid input
	 * @param v EditText
	 */
	private void highlightEditText(EditText v) {
		
		// Only shows a short toast; the EditText itself is not changed here.
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.
				dlg_settings_warning_value_invalid), Toast.LENGTH_SHORT).show();

	}
}

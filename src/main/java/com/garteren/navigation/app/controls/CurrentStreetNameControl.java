/*
 * Shows the name of the current street in a text view and reads it aloud when tapped, if a speech
 * client has been set. On each navigation update, the text of a user hint takes priority over the
 * street name, and hints are still shown while the control is disabled. The colours follow the
 * day/night preference. Auto mode asks the kernel whether it is day, and night mode varies with
 * screen orientation. The preference listener restyles the view only when that key changes.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.TTSLifecycle;
import com.garteren.navigation.app.util.StringFormatter;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.UserHintHelper;
import com.garteren.navigation.segin.preferences.DayNightMode;

public class CurrentStreetNameControl extends NavigationControl implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	private String streetName;
	private Activity activity;
	private boolean enabled = true;
	private TTSLifecycle tts;

	public CurrentStreetNameControl(Activity activity)
	{
		super(activity);
		this.activity = activity;

		main = activity.findViewById(R.id.CurrentStreetName);
		main.setOnClickListener(this);
		main.setVisibility(View.GONE);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// The preference is a stored string, and AUTO's value is the default when nothing is set.
		setDesign(DayNightMode.getFromValue(preferences.getString("map_day_night", DayNightMode.AUTO.getValue())));
	}

	private void setDesign(DayNightMode dayOnly)
	{
		boolean day;
		switch(dayOnly)
		{
		case AUTO:
			day = Kernel.getInstance().isDay();
			break;
		case NIGHT:
			day = false;
			break;
		// Any mode other than AUTO or NIGHT uses the light design.
		default:
			day = true;
			break;
		}
		
		if(day)
		{
			main.setBackgroundColor(Color.WHITE);
			((TextView) main).setTextColor(Color.BLACK);
		}
		else
		{
			int ori = Application.getScreenOrientation(activity);
			// At night in portrait, a bottom-border drawable is used instead of a solid colour.
			// Landscape uses a dark grey fill.
			if(ori == Configuration.ORIENTATION_PORTRAIT)
			{
				TextView txtView = (TextView) main;
				txtView.setBackgroundResource(R.drawable.border_bottom);
				txtView.setTextColor(Color.WHITE);
			}
			else
			{
				main.setBackgroundColor(0xFF222222);
				((TextView) main).setTextColor(Color.WHITE);
			}
		}
	}
	
	public void onUpdate(NavigationInformation information)
	{
		UserHintHelper userHint = Kernel.getInstance().getUserHintHelper();
		boolean userHintShow = userHint.getUserHintSmallSignShow(); 
		// A disabled control still updates when a user hint is shown, so hints are not lost.
		if (!enabled && !userHintShow)
			return;
		
		// Called only after the check above, so inherited update handling is skipped while
		// disabled without a hint.
		super.onUpdate(information);

		if(userHintShow)
			streetName = userHint.getUserHintSmallSignText();
		else
		{
			streetName = information.getCurrentStreetName();
			streetName = StringFormatter.formatStreetName(streetName);
		}
		
		((TextView) main).setText(streetName);
	}

	public void onClick(View view)
	{
		// Speaks the last text shown, which may be hint text rather than a street name.
		if(tts != null)
			tts.speak(streetName);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if("map_day_night".equals(key))
			setDesign(DayNightMode.getFromValue(sharedPreferences.getString("map_day_night", DayNightMode.AUTO.getValue())));
	}
	
	public void setTTS(TTSLifecycle ttsClient)
	{
		this.tts = ttsClient;
	}
	

	public boolean isVisible()
	{
		return main.getVisibility() == View.VISIBLE;
	}

	@Override
	public String getName() {
		return "CurrentStreetNameControl";
	}

	public void enable() {
		enabled = true;
	}

	/**
	 * Hides the view at once; the view's text is left as it was.
	 */
	public void disable() {
		enabled = false;
		hide(false);
	}
}

/*
 * Drives a junction image view from guidance callbacks. onJunctionShow passes the junction type
 * and the auto-hide flag to the JunctionView, and onJunctionHide passes type value 0 with
 * auto-hide off. Tapping the view asks the guidance info service to hide the junction. The
 * day/night mode comes from the "map_day_night" preference at construction, defaulting to AUTO,
 * and is updated when that preference changes.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.view.JunctionView;
import com.garteren.navigation.sdk.JunctionType;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.preferences.DayNightMode;

public class JunctionControl extends NavigationControl implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	private JunctionView junctionView;

	public JunctionControl(Activity activity)
	{
		super(activity);

		// Stores the view in the inherited main field and makes this control its click handler.
		main = activity.findViewById(R.id.Junction_ImageView);
		main.setOnClickListener(this);
		junctionView = ((JunctionView) main);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);		
		DayNightMode mapDayNight = DayNightMode.getFromValue(prefs.getString("map_day_night", DayNightMode.AUTO.getValue()));
		junctionView.setDayNight(mapDayNight);
	}

	@Override
	public String getName()
	{
		return "JunctionControl";
	}

	@Override
	public void onUpdate(NavigationInformation nav_info)
	{
		// Only clears the inherited invalidate flag; the junction image changes only through the
		// junction callbacks.
		if (invalidate)
			invalidate = false;
	}

	@Override
	public void onJunctionShow(int junctionType, boolean autoHide)
	{
		super.onJunctionShow(junctionType, autoHide);
		Log.d("JunctionView", "Val:" + junctionType + "Dir: " + autoHide);
		junctionView.processJunction(JunctionType.fromValue(junctionType), autoHide);
	}

	@Override
	public void onJunctionHide()
	{
		// Reuses processJunction with type value 0 and auto-hide off instead of a separate hide
		// call on the view.
		junctionView.processJunction(JunctionType.fromValue(0), false);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (key.equals("map_day_night"))
		{
			DayNightMode dayNight = DayNightMode.getFromValue(sharedPreferences.getString("map_day_night", DayNightMode.AUTO.getValue()));
			junctionView.setDayNight(dayNight);
		}
	}

	public void onClick(View v)
	{
		Kernel.getInstance().getGuidanceInfoService().hideJunctionView();
	}
}

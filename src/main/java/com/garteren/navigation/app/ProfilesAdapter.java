/*
 * Lists travel profiles as two parallel arrays, profile names and their localized names, filled by
 * update from the profile manager. Each row shows the localized name above the raw name.
 */
package com.garteren.navigation.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.ProfileManager;

import java.util.Locale;

public class ProfilesAdapter extends ArrayAdapter<String> {
	protected final Activity context;
	protected String[] profiles;
	protected String[] localized;
	protected ProfileManager manager;

	public ProfilesAdapter(Context context, int textViewResourceId, ProfileManager manager) {
		super(context, textViewResourceId);
		this.context = (Activity)context;
		this.manager = manager;
		// The arrays are null until update runs and getCount would fail, so the constructor fills
		// them at once.
		update();
	}

	public void update() {
		// The kernel's profile manager gets the upper-cased default language as locale, e.g. "en"
		// becomes "EN", before profiles are reread; only afterwards are both arrays fetched.
		Kernel.getInstance().getProfileManager().setLocale(Locale.getDefault().getLanguage().toUpperCase());
		Kernel.getInstance().getProfileManager().readProfiles();
		profiles = manager.getAvailableProfiles();
		localized = manager.getLocalizedProfileNames();
	}

	@Override
	public int getCount() {
		return profiles.length;
	}

	@Override
	public String getItem(int position)
	{
		return profiles[position];
	}
	
	public String getLocalizedName(int position) {
		// Uses the same index as getItem, relying on both arrays having matching order and length.
		return localized[position];
	}

	@Override
	public long getItemId(int position)
	{
		return (profiles.length > 0 ? position : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (profiles.length < 1) {
			return null;
		}

		View rowView = convertView;

		if (rowView == null) {
			// Create a new view
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.profiles_edit_list, null, true);
		}
		
		TextView textTop = (TextView)rowView.findViewById(R.id.profiles_edit_row_text);
		textTop.setText(localized[position]);
		
		TextView textBottom = (TextView)rowView.findViewById(R.id.profiles_edit_row_text_desc);
		textBottom.setText(profiles[position]);

		return rowView;
	}
}

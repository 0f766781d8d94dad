/*
 * Shows profiles as radio rows with one preselected entry, the manager's current profile. When
 * limiteToCurrentProfile is set, the parent's arrays are replaced by one-element arrays holding
 * just that profile.
 */
package com.garteren.navigation.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garteren.navigation.segin.ProfileManager;

public class RouteOverviewProfilesAdapter extends ProfilesAdapter {
	private int selected = 0;

	public RouteOverviewProfilesAdapter(Context context, int textViewResourceId, ProfileManager manager, boolean limiteToCurrentProfile) {
		super(context, textViewResourceId, manager);
		String currentProfile = manager.getCurrentProfile();
		if (limiteToCurrentProfile) {
			// Replaces the arrays after the parent's update; calling update later restores the
			// full list but leaves selected unchanged.
			profiles = new String[1];
			localized = new String[1];
			profiles[0] = currentProfile;
			localized[0] = manager.getLocalizedProfileName(currentProfile);
		}

		// If the current profile is not in the list, selected stays 0.
		for (int i = 0; i < profiles.length; ++i) {
			if (currentProfile.equals(profiles[i])){
				selected = i;					
				break;
			}
		}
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
			rowView = inflater.inflate(R.layout.row_route_overview_profiles, null, true);
		}

		TextView textTop = (TextView)rowView.findViewById(R.id.route_overview_profiles_text);
		RadioButton radio = (RadioButton)rowView.findViewById(R.id.route_overview_profiles_radio);

		textTop.setText(localized[position]);

		// Only the row whose position equals selected is checked; every other recycled row is
		// explicitly cleared.
		if (getSelected() == position) {
			radio.setChecked(true);
		} else {
			radio.setChecked(false);
		}

		return rowView;
	}

	public int getSelected() {
		return selected;
	}

	public String getSelectedProfile() {
		return profiles[selected];
	}
	
	public void setSelected(int sel) {
		// No range check here; getSelectedProfile indexes profiles with this value.
		selected = sel;
	}
}

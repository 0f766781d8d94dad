package com.garteren.navigation.app.dialog;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.TextView;

import com.garteren.navigation.app.controls.naviInfo.NaviInfoType;

/**
 * Single-choice list of the navigation info types that are available now; the row of the selected
 * type is checked. The row layout is a TextView (a CheckedTextView shows the choice).
 */
class InfoControlsAdapter extends ArrayAdapter<NaviInfoType> {
	/**
	 * The type whose row is checked. If it is not among the available types, no row is checked.
	 */
	private NaviInfoType selected;

	/**
	 * @param activity
	 *            Activity the list is shown in
	 * @param layout
	 *            Row layout, a TextView
	 * @param selected
	 *            Type selected when the list opens
	 */
	public InfoControlsAdapter(Activity activity, int layout, NaviInfoType selected) {
		super(activity, layout);
		this.selected = selected;

		// Types whose information can't be given now (e.g. the distance while tracking, the range
		// without an EV profile) are not offered.
		for (NaviInfoType type : NaviInfoType.values()) {
			if (type.getProvider().getAvailability())
				add(type);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout must be a TextView, or this cast throws ClassCastException.
		TextView row = (TextView) super.getView(position, convertView, parent);
		NaviInfoType type = getItem(position);

		row.setText(type.getDescription(getContext()));
		// A plain TextView row cannot show a choice, so the check is only set on Checkable rows.
		if (row instanceof Checkable)
			((Checkable) row).setChecked(type == selected);

		return row;
	}

	/**
	 * Selects the type at the given position of the list
	 * 
	 * @param position
	 *            Position in the list
	 */
	public void setSelected(int position) {
		// Only stores the choice. Rows already on screen show it after their next getView.
		selected = getItem(position);
	}

	/**
	 * Gets the selected type
	 * 
	 * @return {@link NaviInfoType}
	 */
	public NaviInfoType getSelected() {
		return selected;
	}
}

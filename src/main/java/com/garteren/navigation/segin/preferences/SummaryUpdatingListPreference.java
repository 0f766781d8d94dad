package com.garteren.navigation.segin.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class SummaryUpdatingListPreference extends ListPreference {
	public SummaryUpdatingListPreference(Context context) {
		super(context);
	}

	public SummaryUpdatingListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * get summary text
	 * 
	 * summary is a string with one %s as placeholder for the selected value
	 */
	@Override
	public CharSequence getSummary() {
		CharSequence entry = getEntry();
		CharSequence summary = super.getSummary();

		if(summary != null && entry != null) {
			return String.format(summary.toString(), entry);
		} else {
			return null;
		}
	}
	
	@Override
	public void setValue(String value) {
		super.setValue(value);
		// Notifies listeners so the shown summary is formatted again with the new entry.
		notifyChanged();
	}
}

/*
 * Fills a summary-updating list with one entry per routing engine that the Kernel reports, so the
 * stored selection is the engine's index as a string.
 */
package com.garteren.navigation.segin.preferences;

import android.content.Context;
import android.util.AttributeSet;

import com.garteren.navigation.segin.Kernel;

public class RoutingEnginePreference extends SummaryUpdatingListPreference {
	
	public RoutingEnginePreference(Context context) {
		super(context);
		init();
	}
	
	public RoutingEnginePreference(Context mContext, AttributeSet attrs) {
		super(mContext, attrs);
		init();
	}
	
	// entries are the engine names, entry values the engine indices
	private void init() {
		// Both arrays are sized from this one count, so name i always pairs with value
		// String.valueOf(i).
		int count = Kernel.getInstance().getRoutingEngineCount();
		CharSequence[] entries = new CharSequence[count];
		
		for(int i = 0; i < count; i++) {
			entries[i] = Kernel.getInstance().getRoutingEngine(i).getName(getContext());	
		}
		
		setEntries(entries);
		
		CharSequence[] entryValues = new CharSequence[count];
		
		for(int i = 0; i < count; i++) {
			entryValues[i] = String.valueOf(i);
		}
		
		setEntryValues(entryValues);
	}
	
}

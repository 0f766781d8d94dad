package com.garteren.navigation.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text field of a search summary (country, town, street, house number, POI). It is a TextView
 * of its own type so that AddressSummaryActivity can find and clear all summary fields in its view
 * tree.
 */
public class SearchSummaryTextView extends TextView
{
	/**
	 * Only this two-argument constructor is declared, the one that layout inflation uses.
	 */
	public SearchSummaryTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}

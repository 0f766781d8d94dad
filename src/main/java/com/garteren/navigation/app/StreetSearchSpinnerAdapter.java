/*
 * Builds spinner rows that pair each entry string with the drawable at the same index of the
 * streetSearchSpinnerImages typed array. The closed spinner view and the drop-down rows are both
 * built by getCustomView.
 */
package com.garteren.navigation.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class StreetSearchSpinnerAdapter extends ArrayAdapter<String>
{
	protected final Activity context;
	protected String[] spinnerEntries;
	protected TypedArray images;
	
	public StreetSearchSpinnerAdapter(Context context, int textViewResourceId, String[] spinnerEntries)
	{
		super(context, textViewResourceId, spinnerEntries);
		this.context = (Activity)context;
		this.spinnerEntries = spinnerEntries;
		// The typed array is obtained once and kept for the adapter's lifetime; entries and images
		// are matched by index, so each entry shows the image at its own position.
		this.images = context.getResources().obtainTypedArray(R.array.streetSearchSpinnerImages);
	}
	
	public View getDropDownView (int position, View convertView, ViewGroup parent)
    {	
    	return getCustomView(position, convertView, parent);
    }
	
	public View getView (int position, View convertView, ViewGroup parent)
    {	
    	return getCustomView(position, convertView, parent);    	    
	}
	
	public View getCustomView(int position, View convertView, ViewGroup parent)
    {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on every call, ignoring convertView.
		convertView = inflater.inflate(R.layout.row_street_search_spinner, parent, false);
		
		TextView spinnerText = (TextView)convertView.findViewById(R.id.searchSpinnerText);
		// spinnerEntries is the same array handed to the superclass, so this text matches
		// getItem(position).
		spinnerText.setText(spinnerEntries[position]);
		
		ImageView spinnerImage = (ImageView)convertView.findViewById(R.id.searchSpinnerImage);
		spinnerImage.setImageDrawable(images.getDrawable(position));
		
		return convertView;
    }
}

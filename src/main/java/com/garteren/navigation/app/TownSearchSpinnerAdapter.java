/*
 * Renders each spinner entry, both in the closed spinner and in its drop-down list, as a row
 * pairing the entry's text with the drawable at the same index in a resource image array. Entries
 * and images are matched by position, so the image array needs at least as many items as there are
 * entries.
 */
package com.garteren.navigation.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class TownSearchSpinnerAdapter extends ArrayAdapter<String>
{
	protected final Activity context;
    protected TypedArray images;
    protected String[] spinnerEntries;

    public TownSearchSpinnerAdapter(Context context, int id, String[] spinnerEntries)
    {
        super(context, id, spinnerEntries);
        // The context must be an Activity, because its layout inflater builds the rows; any other
        // Context fails this cast.
        this.context = (Activity) context;
        this.spinnerEntries = spinnerEntries;
        this.images = context.getResources().obtainTypedArray(R.array.streetSearchSpinnerImages);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent)
    {
        // A fresh row is inflated on every call and convertView is ignored, so nothing from a
        // recycled row carries over.
        View row = context.getLayoutInflater().inflate(R.layout.row_street_search_spinner, parent, false);

		TextView tv = (TextView) row.findViewById(R.id.searchSpinnerText);
		tv.setText(spinnerEntries[position]);

		ImageView icon = (ImageView) row.findViewById(R.id.searchSpinnerImage);
		icon.setImageDrawable(images.getDrawable(position));

        return row;
    }
}

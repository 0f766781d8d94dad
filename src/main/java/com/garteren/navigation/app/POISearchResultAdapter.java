/*
 * Lists POI search results straight from the model: count, items and rows all read it, not the
 * adapter's own array. Each row shows the result's name and its distance in metres.
 */
package com.garteren.navigation.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garteren.navigation.sdk.POISearchResult;
import com.garteren.navigation.segin.models.POISearchModel;

public class POISearchResultAdapter extends ArrayAdapter<POISearchResult> {
	protected final Activity context;
	protected POISearchModel model;

	public POISearchResultAdapter(Context context, int textViewResourceId, POISearchModel model) {
		super(context, textViewResourceId);
		// The context must be an Activity, since its layout inflater builds the rows; any other
		// Context fails this cast.
		this.context = (Activity)context;
		this.model = model;
	}

	@Override
	public int getCount() {
		return model.count();
	}

	@Override
	public POISearchResult getItem(int position)
	{
		return model.getResult(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is simply the position.
		return (model.count() > 0 ? position : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(model.count() < 1) {
			return null;
		}
		
		View rowView = convertView;

		if (rowView == null) {
			// Create a new view
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.poi_result_row, null, true);
		}

		// Set the text for the view
		POISearchResult r = model.getResult(position);
		TextView text = (TextView)rowView.findViewById(R.id.poiResultText);
		text.setText(r.getName());
		
		TextView distance = (TextView)rowView.findViewById(R.id.poiResultDistance);
		// The distance is appended with an "m" suffix, e.g. 250 becomes "250m".
		distance.setText(r.getDistance() + "m");

		return rowView;
	}
}

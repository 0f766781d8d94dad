/*
 * Shows search results from the model as single-line rows, reading count and items from the model
 * rather than the adapter's own array. Street results have their names compacted and normalized
 * before display; other types show the name unchanged.
 */
package com.garteren.navigation.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garteren.navigation.app.util.StringUtils;
import com.garteren.navigation.sdk.SearchResult;
import com.garteren.navigation.segin.models.SearchModel;
import com.garteren.navigation.segin.models.SearchModelType;

public class SearchAdapter extends ArrayAdapter<SearchResult> {
	protected final Activity context;
	protected SearchModel model;

	public SearchAdapter(Context context, int textViewResourceId, SearchModel model) {
		super(context, textViewResourceId);
		// The context must be an Activity because its layout inflater builds the rows.
		this.context = (Activity)context;
		this.model = model;
	}

	@Override
	public int getCount() {
		return model.count();
	}

	@Override
	public SearchResult getItem(int position)
	{
		return model.getResult(position);
	}

	@Override
	public long getItemId(int position)
	{
		return (model.count() > 0 ? position : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// An empty model makes getView return null instead of a row.
		if(model.count() < 1) {
			return null;
		}
		
		View rowView = convertView;

		if (rowView == null) {
			// Create a new view
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.row_search_result, null, true);
		}

		// Set the text for the view
		String text = model.getResult(position).getName();
		// The type is checked per row, e.g. a STREET model sanitizes the name but adds no
		// house-number mask.
		boolean compactifyStreetName = model.getType() == SearchModelType.STREET;
		String sanitized = compactifyStreetName ?
				StringUtils.compactifyAndNormalizeStreetName(text, true /*sanitize*/, false /*addHouseNumberMask*/) :
				text;

		TextView textOne = (TextView)rowView.findViewById(R.id.searchResultItem);
		textOne.setText(sanitized);

		return rowView;
	}
}

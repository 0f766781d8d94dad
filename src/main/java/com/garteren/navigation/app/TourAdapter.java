/*
 * Fills a list with one row per tour, reading count and items straight from a TourModel rather
 * than from the ArrayAdapter's own storage, so the list reflects the model as it is at each call.
 * Each row shows the tour's name, falling back to its file name when the name is empty, plus a
 * description built from the tour's count and, when known, its last access date in the device's
 * date format.
 */
package com.garteren.navigation.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garteren.navigation.segin.SeginTour;
import com.garteren.navigation.segin.models.TourModel;

import java.text.DateFormat;

public class TourAdapter extends ArrayAdapter<SeginTour>
{
	protected Activity activity;
	protected TourModel model;
	
	public TourAdapter(Activity activity, int id, TourModel model)
	{
		super(activity, id);
		this.model = model;
		this.activity = activity;
	}
	
	@Override
	public int getCount()
	{
		return model.count();
	}
	
	@Override
	public SeginTour getItem(int position)
	{
		return model.at(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// With an empty model every id is 0; otherwise the position itself serves as the id.
		if (model.count() > 0)
		{
			return position;
		}
		else
		{
			return 0;
		}
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// With getCount at 0 the list has no rows to ask for; if it asks anyway, null is returned.
		if (model.count() < 1)
		{
			return null;
		}
		
		// A recycled row is reused as it is; both text views are overwritten below, so no text
		// from its previous tour remains.
		if (convertView == null)
		{
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			convertView = layoutInflater.inflate(R.layout.row_tour, null, true);
		}

		SeginTour tour = model.at(position);
		
		TextView tourName = (TextView) convertView.findViewById(R.id.tourName);
		String name = tour.getName();
		if (name.isEmpty()) name = tour.getFileNameWithoutPath();
		tourName.setText(name);

		TextView tourDescription = (TextView) convertView.findViewById(R.id.tourDescription);
		
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity);
		String description = String.format(activity.getString(R.string.dlg_tour_info_text), tour.count());
		// A last access time at the epoch or earlier is treated as never accessed and adds no date
		// to the description.
		if (tour.getLastAccessTime().getTime().getTime() > 0) {
			String date = dateFormat.format(tour.getLastAccessTime().getTime());
			description += String.format(activity.getString(R.string.dlg_tour_info_text_access_time), date);
		}

		tourDescription.setText(description);
		
		return convertView;
	}
}

package com.garteren.navigation.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garteren.navigation.segin.Country;
import com.garteren.navigation.segin.models.CountryModel;

/**
 * Country list of the address search spinner over the CountryModel; the positions are the model's
 * indices. The row layout is a TextView showing the country name. Registered as listener of the
 * model, it refreshes the list when the countries change.
 */
public class CountryAdapter extends BaseAdapter implements CountryModel.OnCountriesChangedListener
{
	private final LayoutInflater inflater;
	private final int resource;
	private final CountryModel countryModel;

	public CountryAdapter(Context context, int resource, CountryModel countryModel)
	{
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.countryModel = countryModel;
	}

	@Override
	public int getCount()
	{
		// The count is read from the model on every call, so notifyDataSetChanged shows the
		// model's current countries.
		return countryModel.count();
	}

	@Override
	public Country getItem(int position)
	{
		return countryModel.getCountry(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position is the id. Ids therefore change when the model's order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The selected item and the drop-down rows use the same TextView row.
		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return getCustomView(position, convertView, parent);
	}

	private View getCustomView(int position, View convertView, ViewGroup parent)
	{
		// A recycled view comes from this adapter, so it is a row of the same layout.
		TextView row = (TextView) convertView;
		if (row == null)
		{
			row = (TextView) inflater.inflate(resource, parent, false);
		}

		row.setText(getItem(position).getName());

		return row;
	}

	@Override
	public void onCountriesChanged()
	{
		// Makes the spinner read the count and rows anew.
		notifyDataSetChanged();
	}
}

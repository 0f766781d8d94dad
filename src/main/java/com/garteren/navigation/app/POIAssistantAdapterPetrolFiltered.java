package com.garteren.navigation.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.garteren.navigation.app.controls.POIAssistant;
import com.garteren.navigation.sdk.POISearchResult;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.models.POILineSearchModel;

import java.util.ArrayList;
import java.util.List;

public class POIAssistantAdapterPetrolFiltered extends POIAssistantAdapter 
{
	/**
	 * The filter is 11 characters: the first is the "accept POIs without fuelcard data" flag, and
	 * the other 10 are fuelcard slots.
	 */
	private String fuelcardFilter = "XXXXXXXXXXX"; // Filter without SPACES!
	private boolean isFilterSet = false;
	
	/**
	 * Indices into the model's ahead results that pass the filter.
	 */
	private List<FilteredPOI> myModel = new ArrayList<FilteredPOI>();
	

	public POIAssistantAdapterPetrolFiltered(Activity activity, POIAssistant poiAssistant)
	{
		super(activity, poiAssistant);
		
		// register preferences changed listener
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		preferences.registerOnSharedPreferenceChangeListener(sharedPreferenceListener);

    	fuelcardFilter = preferences.getString("poi_assistant_petrol_filtered_filter", "XXXXXXXXXXX");
    	
    	// In case the filter does not have the Format: XXXXXXXXXXX, clear the filter
    	if (fuelcardFilter.length() != 11)
    	{
    		fuelcardFilter = "XXXXXXXXXXX";
    		// Store the new value
    		SharedPreferences.Editor editor = preferences.edit();
    		editor.putString("poi_assistant_petrol_filtered_filter", fuelcardFilter);
    		editor.commit();
    	}

    	// The all-'X' filter counts as "no filter", and the unfiltered parent behaviour is used.
    	if (fuelcardFilter.length() == 11 && !fuelcardFilter.equals("XXXXXXXXXXX"))
    	{
			isFilterSet = true;
		}
		else
			isFilterSet = false;
	}

	@Override
	public POILineSearchModel getModel() {
		return super.getModel();
	}

	@Override
	public int getCount()
	{
		if (isFilterSet)
			return myModel.size(); 
		else
			return super.getCountAhead();
	}
	
	@Override
	public int getCountAhead()
	{
		if (isFilterSet)
			return myModel.size();
		else
			return super.getCountAhead();
	}
	
	@Override
	public POISearchResult getItem(int position)
	{
		return super.getItem(position);
	}
	
	@Override
	public POISearchResult getItemAhead(int position)
	{
		if (isFilterSet)
		{
			// Out-of-range positions return null instead of throwing.
			if (position < myModel.size())
			{
				return super.getItemAhead(myModel.get(position).poiIndexAhead);
			}
			else
				return null;
		}
		else
			return super.getItemAhead(position);
	}

	@Override
	public long getItemId(int position)
	{
		// This uses the filtered list size even when no filter is set.
		if (myModel.size() > 0)
			return position;
		return 0;
	}
	
	/**
	 * The position passed to selectitem is the index of the filtered model.
	 */
	public void selectItem(int position)
	{
		if (isFilterSet)
		{
			if (position >= 0)
				selectedItem = getItemAhead(position);
			else
				selectedItem = null;
		}
		else
			super.selectItem(position);
			
	}

	@Override
	public void notifyDataSetChanged()
	{
		// The parent runs its unfiltered visibility and selection logic first; the filtered branch
		// then overrides both.
		super.notifyDataSetChanged();
		
		if (isFilterSet)
		{
			// The parent skips its work when the model is null, but SynchronizeMyModel reads model
			// directly.
			if (model == null)
				return;

			// Prepare the own model
			SynchronizeMyModel();
	
			int postCount = 0;
			
			postCount = getCountAhead();
	
			// Display the "No result found" view?
			LinearLayout mView = (LinearLayout) poiAssistant.getAssistantView().findViewById(R.id.assistantNoResultFound);
			GridView mListView = (GridView) poiAssistant.getAssistantView().findViewById(R.id.assistantGridView);
	
			// do not show in tracking mode
			final boolean isInTrackingMode = Kernel.getInstance().getNavigationService().isTrackingMode();
			if (isInTrackingMode)
			{
				mView.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
			}
			else if (postCount == 0 )
			{
				mView.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
			else
			{
				mView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
			
			// Examine if the selected item is still present
			boolean entryFound = false;
			if (selectedItem != null)
			{
				for (int i = 0; i < postCount; i++)
				{
					POISearchResult res = getItemAhead(i);
					if (selectedItem.equals(res))
					{
						entryFound = true;
						break;
					}
				}
			}
			if (!entryFound)
				selectedItem = null;
		}
		else
			super.notifyDataSetChanged();
		
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	if (isFilterSet)
    	{
			ViewHolder viewHolder;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = (LinearLayout) inflater.inflate(R.layout.assistant_entry, parent, false);
				
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Unlike the parent, the item is taken through getItemAhead, so the position is mapped
			// through the filtered index list.
			POISearchResult item = getItemAhead(position);
			if (item == null || getCount() < 1) {
				setEmptyView(viewHolder);
			}
			else
			{
				setDistanceAndUnit(item, viewHolder);
				
				viewHolder.poiEntryDescription1.setText(item.getName());
				
				if (item.equals(selectedItem)) {
					viewHolder.poiEntryIconWithout.setImageResource(R.drawable.assistant_more);
					viewHolder.poiEntryBackground.setBackgroundResource(R.drawable.assistant_entry_selected);
				}
				else {
					viewHolder.poiEntryBackground.setBackgroundResource(R.drawable.assistant_entry_normal);
					Drawable bitmap = bmpMap.get(item.getIconName());
					if (bitmap == null) {
						String renderingPath = Kernel.getInstance().getRenderingPath();
						String iconName = item.getIconName();
						Bitmap bmp = BitmapFactory.decodeFile(renderingPath + "/bmp/" + iconName + ".png");
						bitmap = new BitmapDrawable(getContext().getResources(), bmp);
						bmpMap.put(item.getIconName(), bitmap);
					}
					viewHolder.poiEntryIconWithout.setImageDrawable(bitmap);
				}
			}
	        return convertView;
    	}
    	else
    		return super.getView(position, convertView, parent);
    }

	/**
	 Filtering according to the POIDescription
	 Parameters:
	 	description	- contains the fuelcard information after a '#',
	 	              e.g. "Example Station#1111119199"
	
	 The first character of the filter decides whether POIs without
	 fuelcard information are accepted ('X'). The following 10 characters
	 are compared with the fuelcards of the POI; a POI fits if one
	 fuelcard is 'X' in both the filter and the POI.
	*/
	private boolean checkIfItemDescriptionFitsFilter(String description)
	{
		if (description == null || description.isEmpty())
			return false;
    
		// Only the text after the first '#' is read; any later '#' sections are ignored.
		String[] part2 = description.split("#");
		
		if (part2.length > 1)
		{
			// There is a fuelcard string.
			
			if (part2[1].length() >= 10)
			{
				// There are at least 10 fuelcard definitions
				
				if (fuelcardFilter.charAt(0) == 'X' && part2[1].equals("0000000000"))
					return true;
				
				// The POI fits if any fuelcard matches the filter
				for (int i = 0; i < 10; i++)
				{
			        if (checkFuelCardFilter(i, part2[1]))
			        	return true;
				}
			}
			else
			{
				// Card data shorter than 10 characters is handled like missing data.
				if (fuelcardFilter.charAt(0) == 'X')
					return true;
			}
		}
		else
		{
			// There is no fuel card information available. If this POI is required, return true
			if (fuelcardFilter.charAt(0) == 'X')
				return true;
		}
		
		return false;
	}

	private boolean checkFuelCardFilter(int index, String fuelcard)
	{
	    // Filter slot 0 is the accept-unknown flag, so POI card i is compared with filter
	    // character i+1.
	    int nr1 = index + 1;
	    
	    // Start - position of fuelcards to be investigated (First fuelcard has index 1!)
	    if (fuelcardFilter.charAt(nr1) == 'X' && fuelcard.charAt(index) == 'X')
	    {
	        // 'X' in the filter and 'X' in the POI
	        return true;
	    }
	    return false;
	}

	private void SynchronizeMyModel()
	{
		// In this function the own model will be filled. It is rebuilt on every call, because the
		// results may change in place while their counts stay the same.
	    final int countAhead = model.countAhead();

	    // Get the fuel card definitions to be used for this search as a string
	    fuelcardFilter = PreferenceManager.getDefaultSharedPreferences(activity).getString("poi_assistant_petrol_filtered_filter","XXXXXXXXXXX");


	    // Recreate my model
	    myModel.clear();
		for (int i = 0; i < countAhead; i++)
		{
			String description = model.getResultAhead(i).getDescription();

			if (checkIfItemDescriptionFitsFilter(description) == true)
			{
				FilteredPOI poi = new FilteredPOI();
				poi.poiIndexAhead = i;
				myModel.add(poi);
			}
		}
	}

	// Only data item to store the allowed index from the ahead model
	private class FilteredPOI
	{
		int poiIndexAhead = 0;
	}

	/**
	 * The listener is held in a field because SharedPreferences keeps only weak references to
	 * registered listeners.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			// Reload the fuelcard filter from the preferences
			if (key.equals("poi_assistant_petrol_filtered_filter"))
			{
		    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		    	// The length is not checked here, so only values of exactly 11 characters enable
		    	// the filter.
		    	fuelcardFilter = preferences.getString("poi_assistant_petrol_filtered_filter", "XXXXXXXXXXX");
		    	if (fuelcardFilter.length() == 11 && !fuelcardFilter.equals("XXXXXXXXXXX"))
		    	{
					isFilterSet = true;
				}
				else
					isFilterSet = false;
			}
		}
	};

}

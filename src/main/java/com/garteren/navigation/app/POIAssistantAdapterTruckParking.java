package com.garteren.navigation.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garteren.navigation.app.controls.POIAssistant;
import com.garteren.navigation.sdk.POISearchResult;
import com.garteren.navigation.segin.Kernel;

public class POIAssistantAdapterTruckParking extends POIAssistantAdapter {

	/**
	 * A single space rather than an empty string, so the number field keeps its height while
	 * showing nothing.
	 */
	String info_parking_nr = " ";
	
	public POIAssistantAdapterTruckParking(Activity activity, POIAssistant poiAssistant)
	{
		super(activity, poiAssistant);
		
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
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
		
		POISearchResult item = model.getResultAhead(position);
		if (item == null || getCount() < 1) {
			setEmptyView(viewHolder);
		}
		else
		{
			setDistanceAndUnit(item, viewHolder);
			
			// Show icon with number field
			viewHolder.poiEntryInfoNumber.setVisibility(View.VISIBLE);
			viewHolder.poiEntryIconWithout.setVisibility(View.GONE);
			viewHolder.poiEntryIconWith.setVisibility(View.VISIBLE);
			// setDistanceAndUnit is called a second time with the same arguments.
			setDistanceAndUnit(item, viewHolder);
			
			viewHolder.poiEntryDescription1.setText(item.getName());
			
			String renderingPath = Kernel.getInstance().getRenderingPath();
			String iconName = item.getIconName();
			if (item.equals(selectedItem)) {
				viewHolder.poiEntryIconWith.setImageResource(R.drawable.assistant_more);
				viewHolder.poiEntryBackground.setBackgroundResource(R.drawable.assistant_entry_selected);
			}
			else {
				viewHolder.poiEntryBackground.setBackgroundResource(R.drawable.assistant_entry_normal);
				Drawable bitmap = bmpMap.get(item.getIconName());
				if (bitmap == null) {
					Bitmap bmp = BitmapFactory.decodeFile(renderingPath + "/bmp/" + iconName + ".png");
					bitmap = new BitmapDrawable(getContext().getResources(), bmp);
					bmpMap.put(item.getIconName(), bitmap);
				}
				viewHolder.poiEntryIconWith.setImageDrawable(bitmap);
			}
			
			// Extract the parking number from the POIDescription
			extractTruckParkingInformation(item.getDescription());
			
			viewHolder.poiEntryInfoNumber.setText(info_parking_nr);
		}
        return convertView;
    }
    
	/**
	 Extracting the truck parking information from the '#'-separated description String.
	 The fourth field holds the number of parking places; '0' and '-1' are shown as blank.
	
	Parameters:
		picture	- contains the parking information
		
	The data is put in the attribute: info_parking_nr
	*/
	private void extractTruckParkingInformation(String picture)
	{
		// If nothing else will be extracted, do not show the blue number field
		info_parking_nr = " ";
		
		if (picture == null || picture.isEmpty())
			return;
		
		// Index 3 is the fourth '#'-separated field. For example, "A#B#C#25" shows 25.
		String[] part2 = picture.split("#");
		
		if (part2.length >= 4)
		{
			// There is enough information to extract it
			info_parking_nr = part2[3];
			
			if (info_parking_nr.equals("0") || info_parking_nr.equals("-1"))
			{
				info_parking_nr = " ";
				return;
			}
		}
		else
		{
			// Nothing to extract
			return;
		}
		
	}
    
}

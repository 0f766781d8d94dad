/*
 * A list adapter for assistant rows that puts a departure time where the distance normally goes
 * and adds arrival-time and cost lines. The journey data comes from one static PTAService shared
 * by every instance. Rows are recycled through a ViewHolder kept in the view's tag. POI icons are
 * decoded from the rendering path once per icon name and cached in bmpMap. clearService empties
 * the shared journey data.
 */
package com.garteren.navigation.research.iemm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garteren.navigation.app.POIAssistantAdapter;
import com.garteren.navigation.app.controls.POIAssistant;
import com.garteren.navigation.sdk.POISearchResult;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigator.app.R;

public class PTAAdapter extends POIAssistantAdapter {

	/**
	 * This is static, so every adapter and PTAAssistant's details dialogs read the same journey
	 * data, and clearing it affects all of them.
	 */
	public static PTAService ptaService = new PTAService();
	
	public PTAAdapter(Activity activity, POIAssistant poiAssistant) {
		super(activity, poiAssistant);
	}
	
	/**
	 * Empties the stored journey data and sets destinationId to -1.
	 */
	public void clearService() {
		ptaService.ptaInformations.clear();
		ptaService.destinationId = -1;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// create a new view if no reused view exists
		if (convertView == null) {
			// The row is inflated with attachToRoot false because the list attaches it. The holder
			// is stored as the tag so recycled rows skip the view lookups.
			LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.assistant_entry, parent, false);
			viewHolder = new ViewHolder(linearLayout);
			linearLayout.setTag(viewHolder);
			convertView = linearLayout;
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// set descriptions visible
		viewHolder.poiEntryDescription2.setVisibility(View.VISIBLE);
		// Every row, new or recycled, starts from the placeholder texts, which the POI's own
		// journey information then replaces.
		viewHolder.poiEntryDescription3.setVisibility(View.VISIBLE);
		
		viewHolder.poiEntryDescription2.setText("Ankunft --:--");
		viewHolder.poiEntryDescription3.setText("Kosten 0,00 EUR");

		POISearchResult poi = model.getResultAhead(pos);
		// A row is filled only when the model returns a POI for this position and the adapter is
		// non-empty; otherwise the row is shown as empty.
		if (poi != null && getCount() >= 1) {
			setDistanceAndUnit(poi, viewHolder);

			viewHolder.poiEntryDescription1.setText(poi.getName());
			
        	PTAService.PTAInformation ptaInformation = ptaService.getPTAInformation(poi);

			if (ptaInformation != null) {
				if (!ptaInformation.departureTime.isEmpty()) {
					// This overwrites the distance value and unit that setDistanceAndUnit set just
					// above, so that call must come first.
					viewHolder.poiEntryDistanceValue.setText(ptaInformation.departureTime);
				}	 
				if (!ptaInformation.departureTime.isEmpty()) {
					viewHolder.poiEntryDistanceUnit.setText("Uhr");
				}
				if (!ptaInformation.arrivalTime.isEmpty()) {
					viewHolder.poiEntryDescription2.setText("Ankunft "+ptaInformation.arrivalTime + " Uhr");
				}		
				if (!ptaInformation.totalCost.isEmpty()) {
					viewHolder.poiEntryDescription3.setText("Kosten "+ptaInformation.totalCost);
				}
			}
			
			// The selected row gets the "more" icon and the selected background. Other rows get
			// the normal background and their own POI icon.
			if (poi.equals(selectedItem)) {
				viewHolder.poiEntryIconWithout.setImageResource(R.drawable.assistant_more);
				viewHolder.poiEntryBackground.setBackgroundResource(R.drawable.assistant_entry_selected);
			} else {
				viewHolder.poiEntryBackground.setBackgroundResource(R.drawable.assistant_entry_normal);
				
				// Icons are cached by name. On a miss the file is decoded from disk, e.g. icon
				// name "x" loads renderingPath + "/bmp/x.png", and the result is stored for later
				// rows.
				Drawable drawable = bmpMap.get(poi.getIconName());
		        if (drawable == null) {
					Bitmap bitmap = BitmapFactory.decodeFile(Kernel.getInstance().getRenderingPath() + "/bmp/" + poi.getIconName() + ".png");
					drawable = new BitmapDrawable(getContext().getResources(), bitmap);
					bmpMap.put(poi.getIconName(), drawable);
		        }
		        viewHolder.poiEntryIconWithout.setImageDrawable(drawable);					
			}
		}
		else {
			setEmptyView(viewHolder);
		}

		return convertView;
	}	

}

/*
 * Adapts the ahead results of a POILineSearchModel to a grid of POI rows, and keeps one selected
 * result and a cache of decoded icons. The count, the items and the row content all read
 * countAhead and getResultAhead, so setModel must come first; with no model the count is 0.
 * notifyDataSetChanged switches between the grid and the no-result view, and drops a selection
 * that has left the results. Each row shows the POI name and the distance still to drive to it.
 */
package com.garteren.navigation.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garteren.navigation.app.controls.POIAssistant;
import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.sdk.POISearchResult;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.models.POILineSearchModel;

import java.util.HashMap;
import java.util.Map;

public class POIAssistantAdapter extends ArrayAdapter<POISearchResult> 
{
	/**
	 * Source of every row; it is null until setModel is called, and the count stays 0 until then.
	 */
	protected POILineSearchModel model;
	protected Activity activity;
	
	/**
	 * Matched with equals, so it survives a reordering of the results; notifyDataSetChanged clears
	 * it once no result equals it.
	 */
	protected POISearchResult selectedItem = null;
	
	protected POIAssistant poiAssistant = null;
	
	/**
	 * Cache keyed by icon name, so each icon file is decoded only once per adapter.
	 */
	protected Map<String, Drawable> bmpMap;
	
	public POIAssistantAdapter(Activity activity, POIAssistant poiAssistant)
	{
		super(activity, R.layout.assistant_entry);
		
		this.activity = activity;
		
		this.poiAssistant = poiAssistant;
		
		this.bmpMap = new HashMap<String, Drawable>();
	}

	public POILineSearchModel getModel()
	{
		return this.model;
	}

	public void setModel(POILineSearchModel my_model)
	{
		this.model = my_model;
	}
	
	@Override
	public int getCount()
	{
		// Because of this delegation, a subclass that overrides getCountAhead also changes the
		// size the list sees.
		return getCountAhead();
	}
	
	public int getCountAhead()
	{
		if (model == null)
			return 0;
		else
			return model.countAhead();
	}
	
	@Override
	public POISearchResult getItem(int position)
	{
		// This uses getResultAhead, the same list the rows are built from. It also does not check
		// for a null model.
		return model.getResultAhead(position);
	}
	
	public POISearchResult getItemAhead(int position)
	{
		return model.getResultAhead(position);
	}

	@Override
	public long getItemId(int position)
	{
		if (getCount() > 0)
			return position;
		return 0;
	}
	
	public void selectItem(int position)
	{
		// A negative position such as -1 clears the selection instead of looking up a result.
		if (position >= 0)
			selectedItem = getItemAhead(position);
		else
			selectedItem = null;
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		
		// super has already notified the observers; without a model there is nothing to count or
		// compare.
		if (model == null)
			return;
		
		int postCount = 0;
		
		postCount = model.countAhead();
		
		// Display the "No result found" view?
		LinearLayout mView = (LinearLayout) poiAssistant.getAssistantView().findViewById(R.id.assistantNoResultFound);
		GridView mListView = (GridView) poiAssistant.getAssistantView().findViewById(R.id.assistantGridView);
		
		// do not show in tracking mode
		final boolean isInTrackingMode = Kernel.getInstance().getNavigationService().isTrackingMode();
		// Tracking mode hides both views; otherwise exactly one of them is shown, and the
		// no-result view appears only when the count is 0.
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
				POISearchResult res = model.getResultAhead(i);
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated once and its ViewHolder is stored in the tag, so recycled rows
		// skip the findViewById lookups.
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
		// A recycled row may still hold another POI's text and icons, so an empty slot has to be
		// cleared.
		if (item == null || getCount() < 1) {
			setEmptyView(viewHolder);
		}
		else
		{
			setDistanceAndUnit(item, viewHolder);
			
			viewHolder.poiEntryDescription1.setText(item.getName());
			
			// Because rows are reused, both branches set the background and the icon; otherwise a
			// row that was selected before keeps its highlight.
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

	protected void setDistanceAndUnit(POISearchResult item, ViewHolder viewHolder)
	{
		// Remaining distance of the driver to the destination
		
		long distToDestination = Kernel.getInstance().getGuidanceInfoService().getNavigationInformation().getDistToDestination();
		
		// Distance between the driver's position and the starting point of the route 
		// (non-negative value smaller or equal to the overall route length)
		long length = Kernel.getInstance().getNavigationService().getRouteInformation(-1).getLength();
		
		// Clamps passedDist into 0..length; with length 10000, a distToDestination of 12000 gives
		// 0. With distToDestination 7000, passedDist is 3000, so a POI whose lot point is at 5000
		// and lies 200 off the route is 5000 - 3000 + 200 = 2200 away.
		long passedDist = Math.max(length - distToDestination, 0);
		passedDist = Math.min(passedDist, length);

		// Distance from the current driver's position to the POI
		long distance = item.getDistanceStartToLotPoint() - passedDist + item.getDistanceLotPointToPOI();
		
		String distText = DateTimeFormatter.formatDistance(distance, false);
		
		String distValue = "?"; 
		String distUnit = "";
		
		if (distText != null && !distText.isEmpty())
		{
			// Split, e.g., "500 m"
			int spaceIdx = distText.lastIndexOf(" ");
			// The split is at the last space. A spaceIdx of 0 or -1, as in "500m", keeps the
			// defaults "?" and an empty unit.
			if (spaceIdx > 0)
			{
				distValue = distText.substring(0, spaceIdx);
				distUnit = distText.substring(spaceIdx + 1, distText.length());
			}
		}
		
    	viewHolder.poiEntryDistanceValue.setText(distValue);
    	viewHolder.poiEntryDistanceUnit.setText(distUnit);
	}
	
	/**
	 * Blanks every text and makes both icons transparent, so a recycled row shows nothing for a
	 * missing result.
	 */
	protected void setEmptyView(ViewHolder viewHolder) {
		viewHolder.poiEntryInfoNumber.setText("");
		viewHolder.poiEntryDescription1.setText("");
		viewHolder.poiEntryDescription2.setText("");
		viewHolder.poiEntryDescription3.setText("");
		viewHolder.poiEntryDistanceValue.setText("");
		viewHolder.poiEntryDistanceUnit.setText("");
		viewHolder.poiEntryIconWith.setImageResource(android.R.color.transparent);
		viewHolder.poiEntryIconWithout.setImageResource(android.R.color.transparent);
	}
	
	/**
	 * The constructor sets each row's default look: name, distance and the icon without a number
	 * are shown, and the number, the other descriptions and the numbered icon are hidden.
	 */
	static public class ViewHolder {
		public TextView poiEntryInfoNumber;
		public TextView poiEntryDescription1;
		public TextView poiEntryDescription2;
		public TextView poiEntryDescription3;
		public TextView poiEntryDistanceValue;
		public TextView poiEntryDistanceUnit;
		public ImageView poiEntryIconWith;
		public ImageView poiEntryIconWithout;
		public LinearLayout poiEntryBackground;
		
		public ViewHolder(View root) {
			poiEntryInfoNumber = (TextView) root.findViewById(R.id.assistantPoiEntryInfoNumber);
			poiEntryDescription1 = (TextView) root.findViewById(R.id.assistantPoiEntryDescription1);
			poiEntryDescription2 = (TextView) root.findViewById(R.id.assistantPoiEntryDescription2);
			poiEntryDescription3 = (TextView) root.findViewById(R.id.assistantPoiEntryDescription3);
			poiEntryIconWith = (ImageView) root.findViewById(R.id.assistantPoiEntryIconWithNumber);
			poiEntryIconWithout = (ImageView) root.findViewById(R.id.assistantPoiEntryIconWithoutNumber);
			poiEntryDistanceValue = (TextView) root.findViewById(R.id.assistantPoiEntryDistanceValue);
			poiEntryDistanceUnit = (TextView) root.findViewById(R.id.assistantPoiEntryDistanceUnit);
			poiEntryBackground = (LinearLayout) root.findViewById(R.id.assistantPoiEntryBackground);

			poiEntryInfoNumber.setVisibility(View.GONE);
			poiEntryDescription1.setVisibility(View.VISIBLE);
			poiEntryDescription2.setVisibility(View.GONE);
			poiEntryDescription3.setVisibility(View.GONE);
			poiEntryIconWithout.setVisibility(View.VISIBLE);
			poiEntryIconWith.setVisibility(View.GONE);
			poiEntryDistanceValue.setVisibility(View.VISIBLE);
			poiEntryDistanceUnit.setVisibility(View.VISIBLE);
			poiEntryBackground.setVisibility(View.VISIBLE);
		}
	}
	
	
	public POISearchResult getSelectedItem()
	{
		return selectedItem;
	}

}

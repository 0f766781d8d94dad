/*
 * Builds one checkable row per POI layer from the model held by the base adapter: the layer name,
 * an icon and a checkbox. The icon is sought among the bundled drawables, then as a PNG in the
 * external drawable folder, and otherwise replaced by a fallback image. The checkbox mirrors an
 * integer preference keyed by the image name.
 */
package com.garteren.navigation.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.models.POILayerModel;

import java.lang.reflect.Field;

public class POILayerAdapterCheckable extends POILayerAdapterBase {

	public POILayerAdapterCheckable(Context context, int textViewResourceId, POILayerModel model) {
		super(context, textViewResourceId, model);
	}

	@Override
	public View getCustomView(int position, View convertView, ViewGroup parent) {
		if (model.count() < 1) {
			return null;
		}

		String poiLayerName = model.getPoiLayer(position);

		// A recycled row is reused as it is, so it must come from the same RelativeLayout row
		// layout.
		RelativeLayout relLayout = (RelativeLayout)convertView;
		if (relLayout == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			relLayout = (RelativeLayout)inflater.inflate(R.layout.poi_layer_row_checkable, null, true);
		}
		TextView textView = (TextView)relLayout.findViewById(R.id.poiLayerText);
		textView.setText(poiLayerName);
		
		// Set a reference to the Checkbox for this row.
		CheckBox ck = (CheckBox)relLayout.findViewById(R.id.poiLayerCheckBox);
		
		ImageView image = (ImageView)relLayout.findViewById(R.id.poiLayerImage);
		String resourceName = model.getPoiLayerImage(position).toLowerCase();

	    // search in the bundled drawable resources
        try {
            // Looks up the drawable id by reflection on the lowercased name; a missing field
            // throws, as does any other failure in this block, and both lead to the fallback
            // below.
            Field idField = R.drawable.class.getField(resourceName);
            int resourceID = idField.getInt(null);
            image.setImageResource(resourceID);
        } catch (final Exception e) {
            // not found
        	if (context instanceof Activity) {
        		Activity activity = (Activity)context;
        		// fallback: lookup drawable in external folder
                final Bitmap map = BitmapFactory.decodeFile(Kernel.getInstance().getExternalDrawablePath(activity) + model.getPoiLayerImage(position) + ".png");
                
    	        // The file name keeps the original case, e.g. "Fuel" is sought as fuel among the
    	        // drawables but as Fuel.png on disk.
    	        if (map != null) {
    	        	image.setImageDrawable(new BitmapDrawable(activity.getResources(), map));	        	
    	        } else {
    	            image.setImageResource(R.drawable.p_fallback);
    	        }
    	        
        	} else {
        		image.setImageResource(R.drawable.p_fallback);
        	}
        }
	    
	    String poiGroupKey = "map_poi_" + model.getPoiLayerImage(position);
	    // Any nonzero value means visible; an absent key reads as 0 and leaves the box unchecked.
	    boolean visible = (preferences.getInt(poiGroupKey, 0) != 0);
	    ck.setChecked(visible);
		
		return relLayout;
	}
}

/*
 * Builds one row per POI layer, showing the layer name and an image. The image is first looked up
 * as a drawable resource named after the lowercased image name, then as a PNG file under the
 * external drawable path, and last the fallback drawable is used.
 */
package com.garteren.navigation.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.models.POILayerModel;

public class POILayerAdapter extends POILayerAdapterBase {
	
    public POILayerAdapter(Context context, int textViewResourceId, POILayerModel model) {
    	super(context, textViewResourceId, model);
    }

    /**
     * Returns no view when the model is empty. A given convertView is reused; otherwise a
     * poi_layer_row is inflated.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
    	if (this.model.count() < 1)
    		return null;
    	
        // ... Inflate the customized view!
        String name = model.getPoiLayer(position);
		LinearLayout rowView = (LinearLayout) convertView;
		if (rowView == null) {
			rowView = (LinearLayout) context.getLayoutInflater().inflate(R.layout.poi_layer_row, null, true);
		}

		TextView titleText = (TextView) rowView.findViewById(R.id.poiLayerText);
		titleText.setText(name);

		ImageView imageView = (ImageView) rowView.findViewById(R.id.poiLayerImage);
		try {
			// The reflection lookup of an R.drawable field throws when no field has that name,
			// which leads into the catch. For example, image "Fuel" looks for field "fuel", then
			// for the file named Fuel.png without lowercasing.
			int id = R.drawable.class.getField(model.getPoiLayerImage(position).toLowerCase()).getInt(null);
			imageView.setImageResource(id);
		} catch (Exception e) {
			// try to load from the external drawable path
			if (context instanceof Activity) {
                Activity activity = (Activity) context;
				Bitmap bitmap = BitmapFactory.decodeFile(Kernel.getInstance().getExternalDrawablePath(activity) + model.getPoiLayerImage(position) + ".png");
				if (bitmap != null)
					imageView.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
				else
					imageView.setImageResource(R.drawable.p_fallback);
			}
			else
				imageView.setImageResource(R.drawable.p_fallback);
		}

		return rowView;
    }
}

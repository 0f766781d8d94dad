/*
 * Abstract list adapter that takes its size, items and ids from a POILayerModel rather than from
 * the ArrayAdapter's own storage; every row is built by the subclass's getCustomView.
 */
package com.garteren.navigation.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garteren.navigation.segin.models.POILayerModel;

public abstract class POILayerAdapterBase extends ArrayAdapter<String> {
	protected final Activity context;
	protected POILayerModel model;
	protected SharedPreferences preferences;

    public POILayerAdapterBase(Context context, int textViewResourceId,POILayerModel model) {
        super(context, textViewResourceId);
        // The cast requires an Activity; any other Context throws ClassCastException here.
        this.context = (Activity) context;
        this.model = model;

        // These are the default shared preferences of the context, kept for subclasses.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getCount() {
        return this.model.count();
    }

    public String getItem(int position) {
        return this.model.getPoiLayer(position);
    }

    /**
     * The id is the position itself, or 0 when the model is empty.
     */
    public long getItemId(int position) {
    	if (this.model.count() > 0)
    		return position;
    	return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	return getCustomView(position, convertView, parent);
    }

    // This function is implemented in the child classes
    public abstract View getCustomView(int position, View convertView, ViewGroup parent);
}

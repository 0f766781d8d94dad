/*
 * Shows a fixed list of eleven fuel-card options as checkable rows and stores which ones are
 * enabled in a single string preference. Character i of that string belongs to entry i: 'X' marks
 * it enabled and '0' disabled, and an absent preference reads as all eleven enabled. getFilterAt
 * and setFilterAt each reread the preference, so rows rendered later reflect earlier changes.
 */
package com.garteren.navigation.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PetrolFilteredAdapter extends ArrayAdapter<String> {
    protected final Activity context;
    protected SharedPreferences preferences;
    /**
     * Holds string resource ids; its length of 11 must match the length of the filter string,
     * since positions index both.
     */
    int[] fuelCardStrings = new int[11];

    /**
     * The fuel card entries are indexed like the characters of the filter preference.
     */
    public PetrolFilteredAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = (Activity)context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        fuelCardStrings[0] = R.string.dlg_settings_petrol_assistant_fuelcard_none;
        fuelCardStrings[1] = R.string.poi_assistant_fuelcard_dkv;
        fuelCardStrings[2] = R.string.poi_assistant_fuelcard_uta;
        fuelCardStrings[3] = R.string.poi_assistant_fuelcard_novofleet;
        fuelCardStrings[4] = R.string.poi_assistant_fuelcard_routex;
        fuelCardStrings[5] = R.string.poi_assistant_fuelcard_logpay;
        fuelCardStrings[6] = R.string.poi_assistant_fuelcard_eurowag;
        fuelCardStrings[7] = R.string.poi_assistant_fuelcard_as24;
        fuelCardStrings[8] = R.string.poi_assistant_fuelcard_aris;
        fuelCardStrings[9] = R.string.poi_assistant_fuelcard_ids;
        fuelCardStrings[10] = R.string.poi_assistant_fuelcard_inforkom;
    }

    @Override
    public int getCount() {
        return fuelCardStrings.length;
    }

    @Override
    public String getItem(int position) {
        // Resolves the resource id at this position into text through the activity.
        return context.getString(fuelCardStrings[position]);
    }

    @Override
    public long getItemId(int position) {
        return (fuelCardStrings.length > 0 ? position : 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        if (fuelCardStrings.length < 1) {
            return null;
        }

        String layerName = getItem(position);

        RelativeLayout relLayout = (RelativeLayout)convertView;
        if (relLayout == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Reuses the checkable POI layer row layout, so the same text and checkbox ids are
            // looked up below.
            relLayout = (RelativeLayout)inflater.inflate(R.layout.poi_layer_row_checkable, null, true);
        }
        TextView textView = (TextView)relLayout.findViewById(R.id.poiLayerText);
        textView.setText(layerName);

        // Set a reference to the Checkbox for this row.
        CheckBox ck = (CheckBox)relLayout.findViewById(R.id.poiLayerCheckBox);

        // The checkbox state comes from the filter preference, never from the recycled view.
        boolean checked = getFilterAt(position);
        ck.setChecked(checked);

        return relLayout;
    }


    public boolean getFilterAt(int index) {
        String default_filter = "XXXXXXXXXXX";
        String filter = preferences.getString("poi_assistant_petrol_filtered_filter", default_filter);
        // The stored string must be at least index + 1 characters long; any character other than
        // 'X' counts as unchecked.
        return (filter.charAt(index) == 'X');
    }

    public void setFilterAt(int index, boolean enabled) {
        String default_filter = "XXXXXXXXXXX";
        String filter = preferences.getString("poi_assistant_petrol_filtered_filter", default_filter);
        char[] fc = filter.toCharArray();
        // Only the one character changes, e.g. clearing index 2 of the default gives
        // "XX0XXXXXXXX".
        fc[index] = enabled ? 'X' : '0';
        filter = String.valueOf(fc);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("poi_assistant_petrol_filtered_filter", filter);
        // commit writes synchronously, so a following getFilterAt already sees the new string.
        editor.commit();
    }
}

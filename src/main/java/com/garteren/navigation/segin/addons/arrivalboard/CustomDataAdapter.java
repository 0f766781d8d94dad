/*
 * Shows the custom data fields of one Location as rows of name, bracketed format and value. Count
 * and items are read from the Location on each call, so after a field's value changes,
 * notifyDataSetChanged is enough to redraw the list.
 */
package com.garteren.navigation.segin.addons.arrivalboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garteren.navigator.app.R;

public class CustomDataAdapter extends ArrayAdapter<CustomDataField> {

    private Location location;
    private int res;

    public CustomDataAdapter(Context context, int textviewid, Location location) {
        super(context, textviewid);
        this.location = location;
        this.res = textviewid;
    }

    @Override
    public int getCount() {
        return location.countCustomDataFields();
    }

    @Override
    public CustomDataField getItem(int position) {
        // Each call fetches the field from the Location again; nothing is cached in the adapter.
        return location.getCustomDataField(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi;

        if (convertView == null) {
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(res, null);
        }

        TextView name = (TextView) convertView.findViewById(R.id.custom_data_name);
        TextView format = (TextView) convertView.findViewById(R.id.custom_data_format);
        TextView value = (TextView) convertView.findViewById(R.id.custom_data_value);

        CustomDataField data = getItem(position);
        name.setText(data.getName());
        format.setText("[" + data.getFormat() + "]");
        // An empty value shows a request prompt in the error colour. Both branches set the text
        // colour, so a recycled row never keeps the red of an earlier field.
        if (data.getValue().isEmpty()) {
            value.setText(R.string.dlg_settings_arrivalboard_custom_data_request);
            value.setTextColor(getContext().getResources().getColor(R.color.error));
        } else {
            value.setText(data.getValue());
            value.setTextColor(getContext().getResources().getColor(android.support.v4.R.color.secondary_text_default_material_light));
        }

        return convertView;
    }
}

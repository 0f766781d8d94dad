/*
 * Lists the arrival-board search results from an ArrivalBoardModel as radio-button rows, with an
 * extra leading "not selected" row, and tracks the one selected Location. List positions are
 * shifted by one against model indices, so position 0 is the empty choice and position n is model
 * result n-1.
 */
package com.garteren.navigation.segin.addons.arrivalboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garteren.navigator.app.R;

public class ArrivalBoardAdapter extends ArrayAdapter<Location> {

    private Location selected;
    private ArrivalBoardModel model;

    private int res;

    public ArrivalBoardAdapter(Context context, int textviewid, ArrivalBoardModel model) {
        super(context, textviewid);
        this.model = model;
        this.res = textviewid;
    }

    @Override
    public int getCount() {
        // One more than the model count, to make room for the "not selected" row at position 0.
        return model.count() + 1;
    }

    @Override
    public Location getItem(int position) {
        // Takes a model index, not a list position; getView and setSelected subtract one before
        // calling it.
        return model.getResult(position);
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
            // A new row is inflated only when no recycled view is passed in.
            convertView = vi.inflate(res, null);
        }

        TextView tv_name = (TextView) convertView.findViewById(R.id.row_arrivalboard_name);
        TextView tv_address = (TextView) convertView.findViewById(R.id.row_arrivalboard_address);
        RadioButton radio = (RadioButton) convertView.findViewById(R.id.row_arrivalboard_radio);

        // Row 0 is the "not selected" entry, the model results follow after it
        if (position < 1) {
            tv_name.setText(getContext().getString(R.string.dlg_settings_arrivalboard_not_selected));
            tv_address.setVisibility(View.GONE);
            // This row is checked exactly when nothing is selected.
            radio.setChecked(selected == null);
        } else {
            Location location = getItem(position - 1);
            tv_name.setText(location.getName());
            Address address = location.getAddress();
            tv_address.setVisibility(View.VISIBLE);
            // City, post code, street and house number are joined with single spaces.
            tv_address.setText(address.getCity() + " " + address.getPostCode() + " " + address.getStreet() + " " + address.getHouseNumber());
            radio.setChecked(location.equals(selected));
        }

        return convertView;
    }

    public Location getSelected() {
        return selected;
    }

    /**
     * Takes a list position: 0 clears the selection, any other value selects model result i-1.
     * Example: position 3 selects model result 2.
     */
    public void setSelected(int i) {
        if (i == 0) {
            selected = null;
        } else {
            selected = getItem(i - 1);
        }
    }

}

/*
 * Shows an alert dialog with a single-choice list of station states taken from the
 * listStationStates string array. The row at the given state starts out checked, and getSelected
 * reports the current choice. Tapping a row only moves the selection inside the inner adapter and
 * redraws the list. The OK and Cancel handlers passed in become the positive and negative buttons,
 * and they read the choice through getSelected. A row's position serves as the state id and also
 * chooses the icon: 0 unvisited, 1 visited, 2 skipped.
 */
package com.garteren.navigation.app;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 *
 * Dialog to show station state states.<br>
 * Allows user to change states of a station.
 *
 */
public class StationStateDialog extends AlertDialog
{
	private StationStateAdapter adapter;

    private ListView listView;

    /**
     * Creates a dialog with the stations states.
     * @param context Context for access
     * @param onOk Event handler
     * @param onCancel Event handler
     * @param state State of the current station
     */
    public StationStateDialog(Context context,
                 DialogInterface.OnClickListener onOk,
                 DialogInterface.OnClickListener onCancel,
                 int state)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.stattions_state_dialog, (ViewGroup)getCurrentFocus());
        this.setView(view);

        this.setTitle(R.string.dlg_station_state_title);

        // The state becomes the initially selected position. getView below inflates its own row
        // layout, so the single-choice layout id passed here does not shape those rows.
        this.adapter = new StationStateAdapter(context, android.R.layout.simple_list_item_single_choice, context.getResources().getStringArray(R.array.listStationStates), state);

        listView = (ListView)view.findViewById(R.id.stations_state_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The redraw is needed because getView reads the selection when it sets each radio
                // button; without it the old radio would stay checked.
                adapter.setSelected(position);
                adapter.notifyDataSetChanged();
            }
        } );

        String btnCancel = context.getResources().getString(R.string.general_cancel);
        String btnOk = context.getResources().getString(R.string.general_ok);

        // The handlers receive only the dialog and button; they get the selection through
        // getSelected.
        this.setButton(AlertDialog.BUTTON_NEGATIVE, btnCancel, onCancel);
        this.setButton(AlertDialog.BUTTON_POSITIVE, btnOk, onOk);
    }

    /**
     * Returns the current selected item
     * @return Id of the current station state
     */
    public int getSelected()
    {
        // The value is the list position and is used as the state id without mapping.
        return adapter.getSelected();
    }

    class StationStateAdapter extends ArrayAdapter<String>
    {
        /**
         * Not range-checked. A state of 5 with three entries checks no row, and getSelected
         * returns 5 until the user taps a row.
         */
        private int selected = 0;

        public StationStateAdapter(Context context, int textViewResourceId, String[] objects, int selected)
        {
            super(context, textViewResourceId, objects);
            this.selected = selected;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflates a new row on every call and ignores convertView; getLayoutInflater here
            // belongs to the enclosing dialog.
            View rowView = getLayoutInflater().inflate(R.layout.row_station_state, null);

            TextView text = (TextView)rowView.findViewById(R.id.text);
            ImageView icon = (ImageView)rowView.findViewById(R.id.icon);
            RadioButton radio = (RadioButton)rowView.findViewById(R.id.radio);

            if (this.getSelected() == position)
            {
                radio.setChecked(true);;
            }
            else
            {
                radio.setChecked(false);
            }

            text.setText(getItem(position));
            icon.setImageResource(getIcon(position));

            return rowView;
        }

        public int getSelected()
        {
            return selected;
        }

        public void setSelected(int selected)
        {
            this.selected = selected;
        }

        /**
         * Any position other than 1 or 2 gets the unvisited icon.
         */
        private int getIcon(int position)
        {
            switch (position)
            {
                case 0:
                    return R.drawable.menue_tour_unvisited;
                case 1:
                    return R.drawable.menue_tour_visited;
                case 2:
                    return R.drawable.menue_tour_skipped;
                default:
                    return R.drawable.menue_tour_unvisited;
            }
        }
    }
}

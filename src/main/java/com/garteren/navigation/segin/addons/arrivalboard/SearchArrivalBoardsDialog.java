/*
 * Shows a non-cancelable dialog that lists arrival-board locations from the model and hands the
 * user's choice back through the OnArrivalBoardSelection callback. The constructor inflates the
 * layout, connects the adapter, creates all three buttons and preselects the first row. onCreate
 * then replaces the neutral button's handler, because the button exists only after the dialog is
 * created. OK with a selected location opens a CustomDataDialog for it, while Cancel, or OK with
 * no selection, reports onPreviousDestinationSelected.
 */
package com.garteren.navigation.segin.addons.arrivalboard;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigator.app.R;

public class SearchArrivalBoardsDialog extends AlertDialog {

	@SuppressWarnings("unused")
    ArrivalBoardModel model;
	private ListView listView;
	private ArrivalBoardAdapter adapter;
	private Context context;
	
	public SearchArrivalBoardsDialog(Context context, ArrivalBoardModel model,
            final ArrivalBoardService.OnArrivalBoardSelection onArrivalBoardSelection) {
		super(context, 0);
		this.model = model;
		this.context = context;
		
		LayoutInflater inflator = this.getLayoutInflater();
		View v = inflator.inflate(R.layout.arrivalboard_dialog, (ViewGroup) getCurrentFocus());
		
		// Together these block dismissal by touching outside or pressing back, so the dialog
		// closes only through its buttons.
		setCanceledOnTouchOutside(false);
	    setCancelable(false);
		this.setView(v);
		setTitle(R.string.dlg_settings_arrivalboard_search_title);
		setIcon(R.drawable.menue_route_arrivalboard);
		listView = (ListView) v.findViewById(R.id.arrivalboard_dialog_listview);
		adapter = new ArrivalBoardAdapter(context, R.layout.row_arrivalboard, model);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter, not the ListView, holds the selection; notifyDataSetChanged redraws
				// the rows so the highlight follows the tap.
				adapter.setSelected(position);
				adapter.notifyDataSetChanged();
			}
		});
		
		this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.general_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onArrivalBoardSelection.onPreviousDestinationSelected();
                    }
                });
	    // The empty listener only makes AlertDialog create the neutral button; its working click
	    // handler is attached in onCreate.
	    setButton(
                DialogInterface.BUTTON_NEUTRAL, context.getResources().getString(R.string.dlg_settings_arrivalboard_link),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
	    this.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.general_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null selection is handled like Cancel, so the caller always gets one
                        // of its two callbacks.
                        Location loc = adapter.getSelected();
                        if (loc == null) {
                            onArrivalBoardSelection.onPreviousDestinationSelected();
                        } else {
                            // The same callback is passed on, so the second dialog finishes the
                            // selection.
                            new CustomDataDialog(getContext(), loc, onArrivalBoardSelection).show();
                        }
                    }
                });
		
		// Preselecting row 0 lets OK work without a tap.
		adapter.setSelected(0);
		adapter.notifyDataSetChanged();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The neutral button opens the preferences without closing the dialog
        Button neutralButton = getButton(DialogInterface.BUTTON_NEUTRAL);
        // A listener set directly on the Button replaces AlertDialog's own handler, which would
        // dismiss the dialog after the click.
        neutralButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Kernel.getInstance().RequestAction(StateID.StateArrivalBoardPreferences, context, ArrivalBoardPreferencesActivity.NO_BACK_TO_MAIN);
            }
        });
    }

	public void search() {
	}
}

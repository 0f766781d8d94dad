/*
 * Lets the user pick one NaviInfoType for a NaviInfoControl from a single-choice list. Tapping a
 * row marks it in the adapter, redraws the list and at once stores the type's id in the default
 * shared preferences under the control's preference name. OK then hands the adapter's selection to
 * the control as either its tracking type or its navigation type, depending on the flag given at
 * construction. Whenever the dialog stops, the owning activity is re-enabled through BaseActivity.
 */
package com.garteren.navigation.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.BaseActivity;
import com.garteren.navigation.app.controls.naviInfo.NaviInfoControl;
import com.garteren.navigation.app.controls.naviInfo.NaviInfoType;

public class MapInfoControlsDialog extends AlertDialog {
	private Activity activity;
	private NaviInfoControl control;
	private ListView listView;
	/**
	 * Chooses which setter of the control the OK button calls: true sets the tracking type, false
	 * sets the navigation type.
	 */
	private boolean forTrackingMode;

	/**
	 * Shared by the row click listener and the OK listener, so both read the same current
	 * selection.
	 */
	InfoControlsAdapter adapter;

	/**
	 * Handles item click within the list view
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			adapter.setSelected(position);
			NaviInfoType selected = adapter.getSelected();
			adapter.notifyDataSetChanged();
			Context ctx = activity;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			Editor editor = prefs.edit();
			// The preference is written on every tap, before OK is pressed, so a later Cancel
			// still leaves the last tapped id stored while the control itself stays unchanged.
			editor.putInt(control.getPreferenceName(), selected.getId()).commit();
		}
	};

	private OnClickListener positiveOnClickListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (forTrackingMode) {
				control.setTrackingType(adapter.getSelected());
			}
			else {
				control.setNavigationType(adapter.getSelected());
			}
		}
	};

	/**
	 * Does nothing; AlertDialog closes itself after any of its buttons is pressed, so Cancel only
	 * skips applying the selection to the control.
	 */
	private OnClickListener negativeOnClickListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	};

	public MapInfoControlsDialog(Activity activity, NaviInfoType selected, NaviInfoControl control, boolean forTrackingMode) {
		super(activity);
		this.activity = activity;
		this.control = control;
		this.forTrackingMode = forTrackingMode;

		View view = (View)getLayoutInflater().inflate(R.layout.map_info_controls_dialog, (ViewGroup)getCurrentFocus());
		setView(view);

		setTitle(R.string.dlg_navigation_info_title);

		// initialize ListView and its adapter
		this.adapter = new InfoControlsAdapter(activity, R.layout.row_info_control, selected);
		this.listView = (ListView)view.findViewById(R.id.map_info_controls_dialog_listview);

		this.listView.setAdapter(adapter);
		this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		String strCancel = activity.getResources().getString(R.string.general_cancel);
		this.setButton(AlertDialog.BUTTON_NEGATIVE, strCancel, negativeOnClickListener);
		this.setButton(AlertDialog.BUTTON_POSITIVE, this.activity.getResources().getString(R.string.general_ok), positiveOnClickListener);
		this.listView.setOnItemClickListener(itemClickListener);
	}

    @Override
    protected void onStop() {
    	// Runs whenever the dialog stops, whichever button closed it, so the activity is
    	// re-enabled in every case.
    	BaseActivity.enableDisableActivity(activity, true);
    };
}

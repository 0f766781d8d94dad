/*
 * Shows the routing profiles of the kernel's profile manager in an alert dialog where tapping a
 * row marks it as selected. The caller supplies the OK and Cancel listeners and, typically from
 * the OK listener, reads the choice through getSelectedProfile. The selection state lives only in
 * the adapter, which the item click updates.
 */
package com.garteren.navigation.app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.RouteOverviewProfilesAdapter;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.ProfileManager;

public class RouteOverviewProfilesDialog extends AlertDialog { 

	private RouteOverviewProfilesAdapter adapter;
	private ListView listView;
	private ProfileManager manager;
	
	public RouteOverviewProfilesDialog(Context context, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		super(context);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);		
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.route_overview_profiles_dialog, (ViewGroup) this.getCurrentFocus());
		
		setView(view);
		setTitle(R.string.dlg_settings_profile);
		// The preference defaults to true, so when it was never stored, switching counts as
		// allowed and disabled is false.
		boolean disabled = !preferences.getBoolean("routing_profile_allow_switching", true);
		manager = Kernel.getInstance().getProfileManager();
		adapter = new RouteOverviewProfilesAdapter(context,R.layout.profiles_edit_list,manager, disabled);
		
		listView = (ListView) view.findViewById(R.id.route_overview_profiles_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Stores the tapped row in the adapter, then refreshes the list so it redraws with
				// the new selection.
				adapter.setSelected(position);
				adapter.notifyDataSetChanged();					
			}
		});
		
		String cancel = context.getResources().getString(R.string.general_cancel);
		String ok = context.getResources().getString(R.string.general_ok);						
		
		setButton(BUTTON_NEGATIVE, cancel, cancelListener); 
		setButton(BUTTON_POSITIVE, ok, okListener); 
	}

	/**
	 * Reflects the last tapped row, whichever button closes the dialog.
	 */
	public String getSelectedProfile(){
		return adapter.getSelectedProfile();
	}
	
}

/*
 * Shows the top-level settings menu from the menu_settings layout. Each tapped entry is sent to
 * the Kernel as a state request, with this activity as the caller. Every click handler first
 * checks BaseActivity.isActivityEnabled, so taps are ignored while that check fails. The download
 * entry is hidden, and gets no listener, when Application.useOfflineRegistration() is true.
 * onResume then adjusts the menu from the navigation service's state.
 */
package com.garteren.navigation.app.activity.preferences;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.LinearLayout;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.BaseActivity;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.StateID;

public class PreferencesActivity extends BaseActivity {

	private LinearLayout menueNavigation;
	private LinearLayout menueCurrentRoute;
	private LinearLayout menueMap;
	private LinearLayout menueRoute;
	private LinearLayout menueAssistants;
	private LinearLayout menueSystem;
	private LinearLayout menueDownload;
	private View menueCurrentRouteDivider;

	public PreferencesActivity() {
		super(true);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		setContentView(R.layout.menu_settings);
		initActionBar();

		// Views are looked up only after setContentView, since findViewById returns nothing before
		// the layout is inflated.
		menueNavigation = (LinearLayout) PreferencesActivity.this.findViewById(R.id.menueNavigation);
		menueCurrentRoute = (LinearLayout) findViewById(R.id.menueCurrentRoute);
		menueMap = (LinearLayout) findViewById(R.id.menueMap);
		menueRoute = (LinearLayout) findViewById(R.id.menueRoute);
		menueAssistants = (LinearLayout) findViewById(R.id.menueAssistants);
		menueSystem = (LinearLayout) findViewById(R.id.menueSystem);
		menueDownload = (LinearLayout) findViewById(R.id.menueDownload);
		menueCurrentRouteDivider = findViewById(R.id.menueCurrentRouteDivider);

		// Under offline registration the download entry is hidden with GONE, so it takes no space
		// in the menu.
		if (Application.useOfflineRegistration()) {
			menueDownload.setVisibility(View.GONE);
		} else {
			menueDownload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (BaseActivity.isActivityEnabled(PreferencesActivity.this)) {
						// The Kernel picks the screen for each StateID; this activity only names
						// the state and passes itself.
						Kernel.getInstance().RequestAction(StateID.StateDownloadBase, PreferencesActivity.this);
					}
				}
			});
		}

		menueNavigation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (BaseActivity.isActivityEnabled(PreferencesActivity.this)) {
					Kernel.getInstance().RequestAction(StateID.StateAddressManagement, PreferencesActivity.this);
				}
			}
		});

		menueCurrentRoute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (BaseActivity.isActivityEnabled(PreferencesActivity.this)) {
					// The current-route entry leads to the stations state.
					Kernel.getInstance().RequestAction(StateID.StateStations, PreferencesActivity.this);
				}
			}
		});

		menueMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (BaseActivity.isActivityEnabled(PreferencesActivity.this)) {
					Kernel.getInstance().RequestAction(StateID.StateMapPreferences, PreferencesActivity.this);
				}
			}
		});

		menueRoute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (BaseActivity.isActivityEnabled(PreferencesActivity.this)) {
					Kernel.getInstance().RequestAction(StateID.StateRoutePreferences, PreferencesActivity.this);
				}
			}
		});

		menueAssistants.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (BaseActivity.isActivityEnabled(PreferencesActivity.this)) {
					Kernel.getInstance().RequestAction(StateID.StateAssistantsPreferences, PreferencesActivity.this);
				}
			}
		});

		menueSystem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (BaseActivity.isActivityEnabled(PreferencesActivity.this)) {
					Kernel.getInstance().RequestAction(StateID.StateSystemPreferences, PreferencesActivity.this);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While isEnsureNavigationEnabled() is true, the navigation entry is disabled rather than
		// hidden. Nothing re-enables it in a later onResume, so it stays disabled while this
		// activity instance lives.
		if (Kernel.getInstance().getNavigationService().isEnsureNavigationEnabled()) {
			BaseActivity.setViewEnabled(menueNavigation, false);
		}
		
		// In tracking mode the current-route entry and its divider are both hidden, so no stray
		// divider line is left behind. As above, nothing shows them again on a later resume.
		if (Kernel.getInstance().getNavigationService().isTrackingMode()){
			menueCurrentRoute.setVisibility(View.GONE);
			menueCurrentRouteDivider.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		// Enables the up arrow, then sets the default icon and the settings menu title.
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarDefaultApplicationIcon();
		actionBar.setTitle(R.string.dlg_menu_title);
	}
}

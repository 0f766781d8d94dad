/*
 * Shows the traffic assistant settings and applies their effect when the screen is destroyed. On
 * creation it records the stored traffic_avoid flag. On destroy it reloads the current profile and
 * forces rerouting only if that flag changed meanwhile. Outside trunk or developer mode, the
 * developer category is removed after the XML is loaded.
 */
package com.garteren.navigation.app.activity.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.R;
import com.garteren.navigation.segin.Kernel;

public class TrafficAssistantPreferencesActivity extends BasePreferenceActivity
{
    /**
     * Snapshot of traffic_avoid taken in onAfterKernelCheck, compared against the current value in
     * reroutingNeeded.
     */
    private boolean oldTrafficAvoidState = false;

    public TrafficAssistantPreferencesActivity()
    {
        super( true );
    }

    @Override
    protected void onAfterKernelCheck(Bundle savedInstanceState)
    {
        super.onAfterKernelCheck( savedInstanceState );

        addPreferencesFromResource( R.xml.traffic_assistant_preference );

        initActionBar();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        oldTrafficAvoidState = prefs.getBoolean( "traffic_avoid" , false );

        if(!Application.isTrunkOrDeveloperMode( this ) ) {
            removeDeveloperPreferences();
        }
    }

    private void removeDeveloperPreferences()
    {
        PreferenceCategory developerCategory = (PreferenceCategory) findPreference( "preferences_category_developer" );
        // The whole developer category is removed from the root screen, not its entries one by
        // one.
        getPreferenceScreen().removePreference( developerCategory );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Reload the current profile so the changed settings take effect
        Kernel.getInstance().getProfileManager().refreshCurrentProfile();
        
        // Example: if traffic_avoid was false on entry and true now, rerouting is forced; toggling
        // it twice gives no reroute.
        if( reroutingNeeded() ) 
        {
            Kernel.getInstance().getGuidanceInfoService().forceRerouting();
        }

        super.onDestroy();
    }

    private boolean reroutingNeeded(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean trafficAvoid  = prefs.getBoolean( "traffic_avoid" , false );
        return oldTrafficAvoidState != trafficAvoid;
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setActionBarDefaultApplicationIcon();
        actionBar.setTitle( R.string.dlg_settings_traffic );
    }
}

/*
 * Builds the map settings screen from the map_preferences XML once the base class has run its
 * kernel check, then wires two nested preference screens to kernel actions. Each screen is kept
 * only when its model reports at least one entry: the map design screen depends on
 * RendererInfoModel.count(), the POI screen on a POILayerFilteredModel built for the current
 * locale. A screen whose count is zero is removed from the root. Tapping a kept screen asks the
 * Kernel singleton to switch state, passing this activity along.
 */
package com.garteren.navigation.app.activity.preferences;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.R;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigation.segin.models.POILayerFilteredModel;
import com.garteren.navigation.segin.models.RendererInfoModel;

/**
 * Activity to handle map settings
 */
public class MapPreferencesActivity extends BasePreferenceActivity {

    public MapPreferencesActivity() {
        super(true);
    }

    @Override
    protected void onAfterKernelCheck(Bundle savedInstanceState) {
        super.onAfterKernelCheck(savedInstanceState);
        // The XML must be inflated before generateScreenPreferencesLauncher runs, because
        // findPreference looks up keys that this resource defines.
        addPreferencesFromResource(R.xml.map_preferences);
        initActionBar();
        generateScreenPreferencesLauncher();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets an OnPreferenceClickListener on the map design and POI layer preference screens,
     * or removes a screen when there is nothing to select in it
     */
    private void generateScreenPreferencesLauncher() {

        RendererInfoModel rendererInfoModel = new RendererInfoModel();
        int rendererInfoCount = rendererInfoModel.count();

        PreferenceScreen screen = (PreferenceScreen) findPreference("map_design_settings");
        // With zero renderers there is nothing to pick, so the entry is dropped rather than
        // opening an empty selection.
        if(rendererInfoCount > 0) {

            screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Returning true marks the click as handled, so the preference framework does
                    // not open the nested screen itself; the Kernel state takes over instead.
                    Kernel.getInstance().RequestAction(StateID.StateMapDesignSelectPreference,
                            MapPreferencesActivity.this);
                    return true;
                }
            });
        } else {
            getPreferenceScreen().removePreference(screen);
        }

        PreferenceScreen poiScreen = (PreferenceScreen) findPreference("map_poi_settings");
        // The POI layer count depends on the locale ISO code, so the POI entry can appear in one
        // language and be absent in another.
        POILayerFilteredModel poiLayerModel = new POILayerFilteredModel(Application.getLocaleIsoCode());
        int filteredCount = poiLayerModel.count();

        if(filteredCount > 0) {

            poiScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Kernel.getInstance().RequestAction(StateID.StateMapPoiSettings,
                            MapPreferencesActivity.this);
                    return true;
                }
            });
        } else {
            getPreferenceScreen().removePreference(poiScreen);
        }
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Enables the up arrow in the action bar, then sets the default icon and the map settings
        // title.
        actionBar.setDisplayHomeAsUpEnabled(true);
        setActionBarDefaultApplicationIcon();
        actionBar.setTitle(R.string.dlg_settings_map);
    }
}

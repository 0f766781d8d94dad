/*
 * A POI assistant whose corridor search covers one layer, looked up by the name "rm_vrn" in the
 * kernel's POI line search service. The filter and model are static and shared by all instances.
 * The constructor always sets the layer, replaces the model and reloads preferences.
 * checkForChanges does the same only when the looked-up layer ID differs from the filter's. The
 * adapter and details dialog are the PTA variants, which share one PTAService that is cleared when
 * navigation starts.
 */
package com.garteren.navigation.research.iemm;

import android.app.Activity;
import android.view.View;

import com.garteren.navigation.app.POIAssistantAdapter;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.controls.POIAssistant;
import com.garteren.navigation.sdk.POISearchFilter;
import com.garteren.navigation.sdk.POISearchResult;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.models.POILineSearchModel;
import com.garteren.navigator.app.R;

import java.util.Arrays;

public class PTAAssistant extends POIAssistant {

    /**
     * Because these are static, creating a new instance replaces the model that any earlier
     * instance used.
     */
    private static POISearchFilter filter;
    private static POILineSearchModel model;
    private static final String layerName = "rm_vrn";
    
    /**
     * Creates a new instance of the POIAssistant
     * 
     * @param mainActivity the main activity
     */
    public PTAAssistant(MainActivity mainActivity) {
        super(mainActivity);

        filter = getFilter();
        int pos_layer_id = Kernel.getInstance().getPOILineSearchService().getLayerID(layerName);

        int[] layerIds = {pos_layer_id};
        filter.setLayerIDs(layerIds);

        // getModel only builds a model when the field is null. Releasing first makes the new model
        // use the updated filter instead of returning the old one.
        releaseModel();
        model = getModel(filter);

        initFromPreferences();
    }

    @Override
    public void checkForChanges() {
        // Re-apply the layer if its ID has changed since the filter was set up

        filter = getFilter();

        if (filter != null) {
            int pos_layer_id = Kernel.getInstance().getPOILineSearchService().getLayerID(layerName);

            int[] layerIds = {pos_layer_id};

            // Arrays.equals compares element by element, e.g. stored {5} and current {7} rebuild
            // the model, while {5} and {5} do nothing.
            if(!Arrays.equals(layerIds, filter.getLayerIDs())) {
                filter.setLayerIDs(layerIds);

                releaseModel();
                model = getModel(filter);

                initFromPreferences();
            }
        }
    }

    public static boolean isAllNeededDataThere() {
        // True unless the layer lookup yields 0xFFFF.
        boolean posDataPresent = Kernel.getInstance().getPOILineSearchService().getLayerID(layerName) != 0xFFFF;
        return posDataPresent;
    }

    @Override
    public int getLayerSearchWidth(int layerId) {
        // The layerId argument is ignored, so every layer gets the same width and length from
        // shared preferences: 2000 and 5000 by default.
        return m_preferences.getInt("poi_assistant_pta_corridor_width", 2000);
    }

    @Override
    public int getLayerSearchLength(int layerId) {
        return m_preferences.getInt("poi_assistant_pta_corridor_length", 5000);
    }

    @Override
    public String getAssistantTitle() {
        return getActivity().getResources().getString(R.string.poi_assistant_pta_description);
    }

    @Override
    public View getAssistantView() {
        return getActivity().findViewById(R.id.assistant_pta);
    }

    @Override
    public POISearchFilter getFilter() {
        if (filter == null) {
            return new POISearchFilter();
        }

        return filter;
    }

    @Override
    protected POILineSearchModel getModel(POISearchFilter filter){
        if (null == model) {
            model = new POILineSearchModel(filter);
        }

        return model;
    }

    @Override
    protected void releaseModel() {
        if (null != model) {
            model.delete();
            model = null;
        }
    }

    @Override
    protected POIAssistantAdapter createAdapter(Activity activity) {
        return new PTAAdapter(activity, this);
    }

    @Override
    protected POIDetailsDialogPTA createDetailsDialog(MainActivity mainActivity, POISearchResult poi) {
    	 // The cast needs m_adapter to be a PTAAdapter, which createAdapter supplies. The dialog
    	 // then reads the same static service as the list rows.
    	 PTAService ptaService = ((PTAAdapter) m_adapter).ptaService;
        return new POIDetailsDialogPTA(mainActivity, poi, ptaService);
    }

    @Override
    public void onNavigationStarted() {
        // After the base handling, the shared journey data is cleared.
        super.onNavigationStarted();
        ((PTAAdapter) m_adapter).clearService();
    }
    
    @Override
    public String getAssistantName() {
        return "PTA";
    }

}

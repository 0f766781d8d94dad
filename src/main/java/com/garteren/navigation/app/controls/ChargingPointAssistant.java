/*
 * Configures a POI assistant that searches a corridor along the route for charging points in one
 * named layer. The layer name comes from preferences and is resolved to a layer ID, which becomes
 * the only layer in the search filter. The filter, layer name and line-search model are static, so
 * every instance shares them and the most recent constructor or checkForChanges call wins. A new
 * model is built only after the old one is deleted, because getModel reuses any model that already
 * exists.
 */
package com.garteren.navigation.app.controls;

import android.view.View;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.sdk.POISearchFilter;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.models.POILineSearchModel;

import java.util.Arrays;

public class ChargingPointAssistant extends POIAssistant
{
	private static String layerName = "Ladestationen";
	private int layerID;
	private static POISearchFilter filter;
	
	private static POILineSearchModel model;

	public ChargingPointAssistant(MainActivity activity)
	{
		super(activity);
		// Replaces the static default, which also changes what isAllNeededDataThere checks.
		layerName = m_preferences.getString("poi_assistant_charging_points_layer", "Ladestationen");
		layerID = Kernel.getInstance().getPOILineSearchService().getLayerID(layerName);
		
		filter = getFilter();
		filter.setLayerIDs(new int[] { layerID });

		// Needed because getModel returns any existing static model unchanged, which would leave
		// it bound to the old filter.
		releaseModel();
		model = getModel(filter);
		
		initFromPreferences();
	}
	
	@Override
	public int getLayerSearchWidth(int currentLayerID)
	{
		return m_preferences.getInt("poi_assistant_charging_points_corridor_width", 50);
	}

	@Override
	public int getLayerSearchLength(int currentLayerID)
	{
		return m_preferences.getInt("poi_assistant_charging_points_corridor_length", 1000);
	}

	@Override
	public String getAssistantTitle()
	{
		return getActivity().getResources().getString(R.string.poi_assistant_charging_points_description);
	}
	

	@Override
	public View getAssistantView()
	{
		return getActivity().findViewById(R.id.assistant_charging_point);
	}
	
	@Override
	public POISearchFilter getFilter()
	{
		// Returns a new, unstored filter when none has been set yet; the caller stores it.
		if(filter == null)
			return new POISearchFilter();
		
		return filter;
	}
	
	@Override
	public void checkForChanges()
	{
		filter = getFilter();
		if(filter == null)
			return;
		
		int ID = Kernel.getInstance().getPOILineSearchService().getLayerID(layerName);
		// Rebuilding is skipped when the filter already holds exactly the current layer ID.
		if(Arrays.equals(new int[] { ID }, filter.getLayerIDs()))
			return;
		
		filter.setLayerIDs(new int[] { ID });
		
		releaseModel();
		model = getModel(filter);
		
		initFromPreferences();
	}
	
	@Override
	protected POILineSearchModel getModel(POISearchFilter filter)
	{
		if(model == null)
			model = new POILineSearchModel(filter);
		return model;
	}
	
	@Override
	protected void releaseModel()
	{
		if(model != null) 
		{
			model.delete();
			model = null;
		}
	}
	
	@Override
	public String getAssistantName()
	{
		return "ChargingPoints";
	}
	
	/**
	 * Checks the static layer name, which is the value set by the most recent constructor.
	 */
	public static boolean isAllNeededDataThere()
	{
		// 65535 is returned when the layer is not available
		return Kernel.getInstance().getPOILineSearchService().getLayerID(layerName) != 65535;
	}

}

/*
 * Configures a POI assistant that searches a corridor on the "Tankstellen" layer, with the
 * corridor width and length taken from preferences. The constructor and checkForChanges both point
 * the filter at that layer's ID, rebuild the line search model and then reload preferences. The
 * filter and model live in static fields, so every instance works on the same pair, and a newly
 * constructed instance deletes and replaces the previous model.
 */
package com.garteren.navigation.app.controls;

import android.view.View;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.sdk.POISearchFilter;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.models.POILineSearchModel;

import java.util.Arrays;

public class PetrolAssistant extends POIAssistant
{
	private static final String layerName = "Tankstellen";
	/**
	 * Static and shared by all instances; getFilter makes a fresh filter only while this is still
	 * null.
	 */
	private static POISearchFilter filter;
	private static POILineSearchModel model;


	public PetrolAssistant(MainActivity mainActivity)
	{
		super(mainActivity);

		filter = getFilter();
		int[] layerIDs = { Kernel.getInstance().getPOILineSearchService().getLayerID(layerName) };
		filter.setLayerIDs(layerIDs);
		// getModel returns the cached model whenever one exists, so the old model is deleted first
		// to force a new one built on the updated filter.
		releaseModel();
		model = getModel(filter);

		initFromPreferences();
	}

	@Override
	public void checkForChanges()
	{
		filter = getFilter();
		if (filter != null)
		{
			int[] layerIDs = { Kernel.getInstance().getPOILineSearchService().getLayerID(layerName) };
			// Compares single-element arrays, so the model is rebuilt only when the layer ID
			// looked up now differs from the one in the filter.
			if (!Arrays.equals(layerIDs, filter.getLayerIDs()))
			{
				// layer ID changed: rebuild the search model
				filter.setLayerIDs(layerIDs);
				releaseModel();
				model = getModel(filter);
				initFromPreferences();
			}
		}
	}

	public static boolean isAllNeededDataThere()
	{
		// for International: if there is no layer "Tankstellen" then the
		// MainActivity button Is not visible
		return Kernel.getInstance().getPOILineSearchService().getLayerID(layerName) != 65535;
	}
	
	@Override
	public int getLayerSearchWidth(int layerID)
	{
		// The same width is returned for every layerID; it is 50 when the preference has never
		// been set.
		return (m_preferences.getInt("poi_assistant_petrol_corridor_width", 50));
	}

	@Override
	public int getLayerSearchLength(int layerID)
	{
		return (m_preferences.getInt("poi_assistant_petrol_corridor_length", 1000));
	}

	@Override
	public String getAssistantTitle()
	{
		return getActivity().getResources().getString(R.string.poi_assistant_petrol_description);
	}

	@Override
	public View getAssistantView()
	{
		return getActivity().findViewById(R.id.assistant_petrol);
	}

	@Override
	public POISearchFilter getFilter()
	{
		if (filter == null)
		{
			return new POISearchFilter();
		}

		return filter;
	}

	@Override
	protected POILineSearchModel getModel(POISearchFilter filter)
	{
		// Builds a model only when none is cached; otherwise the filter argument is ignored.
		if (model == null)
		{
			model = new POILineSearchModel(filter);
		}

		return model;
	}

	@Override
	protected void releaseModel()
	{
		if (model != null)
		{
			model.delete();
			model = null;
		}
	}

	@Override
	public String getAssistantName()
	{
		return "Petrol";
	}
}

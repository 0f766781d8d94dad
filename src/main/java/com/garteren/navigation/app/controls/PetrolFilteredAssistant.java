/*
 * Configures a POI assistant that searches a corridor on the "TankstellenIncs" layer, with its own
 * corridor preferences, list adapter and details dialog. The constructor and checkForChanges both
 * point the filter at that layer's ID, rebuild the line search model and reload preferences. The
 * filter and model sit in static fields of this class, apart from those of PetrolAssistant, so all
 * instances of this assistant share one pair. A new instance deletes the previous model before
 * building its own.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.view.View;

import com.garteren.navigation.app.POIAssistantAdapter;
import com.garteren.navigation.app.POIAssistantAdapterPetrolFiltered;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.dialog.POIDetailsDialogPetrolFiltered;
import com.garteren.navigation.sdk.POISearchFilter;
import com.garteren.navigation.sdk.POISearchResult;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.models.POILineSearchModel;

import java.util.Arrays;

public class PetrolFilteredAssistant extends POIAssistant
{
	private static final String layerName = "TankstellenIncs";
	private static POISearchFilter filter;
	/**
	 * Static and shared by all instances; releaseModel deletes it and sets it to null, so getModel
	 * then builds a fresh one.
	 */
	private static POILineSearchModel model;

	public PetrolFilteredAssistant(MainActivity mainActivity)
	{
		super(mainActivity);

		filter = getFilter();
		int[] layerIDs = { Kernel.getInstance().getPOILineSearchService().getLayerID(layerName) };
		filter.setLayerIDs(layerIDs);
		// getModel returns a cached model unchanged, so the old one is released first to get a
		// model built on the filter with the new layer ID.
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
			// The single-element arrays differ only when the layer's ID has changed, and only then
			// are the filter and model rebuilt and preferences reloaded.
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
		// if there is no layer "TankstellenIncs" then the
		// MainActivity button Is not visible
		return Kernel.getInstance().getPOILineSearchService().getLayerID(layerName) != 65535;
	}

	@Override
	public int getLayerSearchWidth(int layerID)
	{
		// Default corridor width is 50 and default length is 1000 when these preferences are
		// unset; layerID does not change the result.
		return (m_preferences.getInt("poi_assistant_petrol_filtered_corridor_width", 50));
	}
	@Override
	public int getLayerSearchLength(int layerID)
	{
		return (m_preferences.getInt("poi_assistant_petrol_filtered_corridor_length", 1000));
	}

	@Override
	public String getAssistantTitle()
	{
		return getActivity().getResources().getString(R.string.poi_assistant_petrol_filtered_description);
	}

	@Override
	public View getAssistantView()
	{
		return getActivity().findViewById(R.id.assistant_petrol_filtered);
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
	protected POIAssistantAdapter createAdapter(Activity activity)
	{
		// Supplies the petrol-filtered adapter in place of the base assistant's adapter.
		return new POIAssistantAdapterPetrolFiltered(activity, this);
	}

	@Override
	protected POIDetailsDialogPetrolFiltered createDetailsDialog(MainActivity activity, POISearchResult selectedPOI)
	{
		// Opens the petrol-filtered details dialog for the POI the user selected.
		return new POIDetailsDialogPetrolFiltered(activity, selectedPOI);
	}

	@Override
	public String getAssistantName()
	{
		return "PetrolFiltered";
	}
}

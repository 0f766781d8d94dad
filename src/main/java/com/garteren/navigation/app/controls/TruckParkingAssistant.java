/*
 * Sets up a POI line search for truck parking over two named layers, each with its own fixed
 * corridor width. The filter and model are static, so every instance shares them. The constructor
 * runs initialize, which looks up both layer IDs from the kernel's line search service and puts
 * them on the filter. It then drops the old model, builds a new one from that filter and reloads
 * preferences. checkForChanges does the same lookup later and rebuilds only when an ID has
 * changed.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import com.garteren.navigation.app.POIAssistantAdapter;
import com.garteren.navigation.app.POIAssistantAdapterTruckParking;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.dialog.POIDetailsDialogTruckParking;
import com.garteren.navigation.sdk.POISearchFilter;
import com.garteren.navigation.sdk.POISearchResult;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.models.POILineSearchModel;

import java.util.Arrays;

/**
 * Assistant for finding truck parking points along the route.
 *
 */
public class TruckParkingAssistant extends POIAssistant {

	// The layers to search on.
	private final static String[] layerNames = {"tpe", "Industriegebiete"};
	/**
	 * Corridor widths matched by position to layerNames, so the first width goes with the first
	 * layer; both arrays must keep the same order.
	 */
	private final static int[] layerWidths = {1000, 3000};

	// The filter used
	private static POISearchFilter filter = null;

	// The model used
	private static POILineSearchModel model = null;

	/**
	 * Constructor.
	 *
	 * @param activity	The main activity
	 */
	public TruckParkingAssistant(MainActivity activity) {
		super(activity);
		initialize();
	}

	public void initialize() {
		filter = getFilter();
		int id1 = Kernel.getInstance().getPOILineSearchService().getLayerID(layerNames[0]);
		int id2 = Kernel.getInstance().getPOILineSearchService().getLayerID(layerNames[1]);
		int[] layerIds = {id1, id2};
		filter.setLayerIDs(layerIds);
		filter.setCorridorSearchWidths(layerWidths);
		// The old model must be released first, because getModel returns an existing model
		// unchanged and would ignore the updated filter.
		releaseModel();
		model = getModel(filter);
		initFromPreferences();
	}

	@Override
	public void checkForChanges() {
		filter = getFilter();
		if (filter != null) {
			int[] layerIds = filter.getLayerIDs();
			int id1 = Kernel.getInstance().getPOILineSearchService().getLayerID(layerNames[0]);
			int id2 = Kernel.getInstance().getPOILineSearchService().getLayerID(layerNames[1]);
			int[] currentLayerIDs = {id1, id2};
			// Compares element by element in order; a null array from getLayerIDs never equals the
			// lookup, so that case also rebuilds the model.
			if (!Arrays.equals(currentLayerIDs, layerIds)) {
				filter.setLayerIDs(currentLayerIDs);
				filter.setCorridorSearchWidths(layerWidths);
				releaseModel();
				model = getModel(filter);
				initFromPreferences();
			}
		}
	}

	/**
	 * Is all data needed for parking search there?
	 *
	 * @return	Everything OK or not?
	 */
	public static boolean isAllNeededDataThere() {
		int layerId = Kernel.getInstance()
				.getPOILineSearchService()
				.getLayerID(layerNames[0]);
		int layerId2 = Kernel.getInstance()
				.getPOILineSearchService()
				.getLayerID(layerNames[1]);
		// True if either lookup returns an ID other than 0xffff, so one usable layer is enough to
		// allow the search.
		return layerId != 0xffff || layerId2 != 0xffff;
	}

	@Override
	public int getLayerSearchWidth(int index) {
		// The index is ignored, so both layers get the same preference width, defaulting to 1000
		// when it is unset.
		return m_preferences.getInt("poi_assistant_truck_parking_corridor_width", 1000);
	}

	@Override
	public int getLayerSearchLength(int index) {
		return m_preferences.getInt("poi_assistant_truck_parking_corridor_length", 10000);
	}

	@Override
	public String getAssistantTitle() {
		Resources res = getActivity().getResources();
		return res.getString(R.string.poi_assistant_truck_parking_description);
	}

	@Override
	public View getAssistantView() {
		return getActivity().findViewById(R.id.assistant_truck_parking);
	}

	@Override
	public POISearchFilter getFilter() {
		if (filter == null) {
			return new POISearchFilter();
		}
		return filter;
	}

	@Override
	protected POILineSearchModel getModel(POISearchFilter filter) {
		// Created lazily; the filter argument is used only when no model exists yet.
		if (model == null) {
			model = new POILineSearchModel(filter);
		}
		return model;
	}

	@Override
	protected void releaseModel() {
		if (model != null) {
			model.delete();
			model = null;
		}
	}

	@Override
	protected POIAssistantAdapter createAdapter(Activity activity) {
		return new POIAssistantAdapterTruckParking(activity, this);
	}

	@Override
	protected POIDetailsDialogTruckParking createDetailsDialog(MainActivity mainActivity, POISearchResult result) {
		return new POIDetailsDialogTruckParking(mainActivity, result);
	}

	@Override
	public String getAssistantName() {
		return "TruckParking";
	}
}

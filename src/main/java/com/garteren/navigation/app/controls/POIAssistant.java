/*
 * Base for splitscreen POI assistants. Subclasses supply the name, view, filter, model and
 * per-layer search sizes, and this class ties them to the shared preference
 * "active_splitscreen_assistant". When the preference names this assistant, initFromPreferences
 * shows its view, activates each filter layer in the POI line search service and hands the model
 * to the grid adapter; otherwise it hides the view, deactivates those layers and clears the model.
 * Preference changes, onResume and navigation start all re-run that logic. Tapping a grid item
 * zooms the map to it and drops a pin, tapping it again opens details, and ending map interaction
 * removes the pin and clears the selection.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garteren.navigation.app.POIAssistantAdapter;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.dialog.POIDetailsDialog;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.sdk.POISearchFilter;
import com.garteren.navigation.sdk.POISearchResult;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.MapViewNavigation;
import com.garteren.navigation.segin.OnUserInteractionListener;
import com.garteren.navigation.segin.models.POILineSearchModel;

/**
 * Abstract navigation control that mainly manages the grid POI assistants (aka splitscreen). While the assistant is
 * the active one, its POI layers are activated for the line search; otherwise they are deactivated.
 * 
 */
public abstract class POIAssistant extends NavigationControl implements ActivityLifecycleListener,
		OnUserInteractionListener, SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {
	/**
	 * Static, so every assistant instance shares the 2-second throttle in onUpdate.
	 */
	private static long lastUpdateTime = 0;

	private MainActivity activity;
	private GridView m_poiList;

	/**
	 * -1 means no pin image exists; otherwise it holds the id from NavigationSDK.addImage, reused
	 * by positionImage and released in userInteractionStop.
	 */
	private int pinId = -1;

	protected POIAssistantAdapter m_adapter;
	protected SharedPreferences m_preferences;

	public POIAssistant(MainActivity activity) {
		super(activity);
		m_preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		this.activity = activity;

		// createAdapter and getAssistantView run inside this constructor, before subclass field
		// initialisers, so overrides must not depend on subclass fields.
		m_adapter = createAdapter(activity);
		m_poiList = (GridView) getAssistantView().findViewById(R.id.assistantGridView);
		m_poiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				POISearchResult result = m_adapter.getItemAhead(position);
				POISearchResult selectedResult = m_adapter.getSelectedItem();

				// A second tap on the item that is already selected opens the details dialog; any
				// other tap moves the map and changes the selection.
				if (selectedResult != null && selectedResult.equals(result)) {
					createDetailsDialog(POIAssistant.this.activity, result).show();
				} else {
					MapViewNavigation map = POIAssistant.this.activity.getMapView();

					// Derives the zoom: the panel width in pixels, the midpoint of the POI and its
					// lot point as the centre, and a scale fitting their span times 1.6 into half
					// the free area. Example: screen 1200, panel 400 gives free width 800 and half
					// 400; an x-span of 1000 needs 1600, and 1600/400 is 4, so the scale is 400
					// unless the height ratio is larger.
					int densityIndependentPixelWidth = (int) activity.getResources().getDimension(
							R.dimen.PTV_Assistant_Size);
					int screenWidth = activity.getWindow().getDecorView().getWidth();
					double relativeCustomScreenWidth = (double) densityIndependentPixelWidth / (double) screenWidth;
					Position position1 = result.getPos();
					Position position2 = result.getPosLotPoint();
					Position position3 = new Position((position1.getX() + position2.getX()) / 2,
							(position1.getY() + position2.getY()) / 2);
					int maxAvailableWidth = screenWidth - densityIndependentPixelWidth;
					int maxAvailableHeight = activity.getWindow().getDecorView().getHeight();
					float requiredWidth = (Math.abs(position2.getX() - position1.getX()) * 1.6f);
					float requiredHeight = (Math.abs(position1.getY() - position2.getY()) * 1.6f);
					float scale = Math.max(
							(requiredWidth) / (maxAvailableWidth - (maxAvailableWidth / 2)),
							(requiredHeight) / (maxAvailableHeight - (maxAvailableHeight / 2))) * 100;
					// Rendering is switched off around the series of map changes and switched back
					// on before the single update call.
					map.setDoNotRender(true);
					map.finishMapInteractionTimer();
					map.setMapInteractionTimer();
					// Example: a 400-pixel panel on a 1200-pixel screen gives a fraction of 0.333,
					// so x is 66.7 minus 100, cast to -33.
					map.setFixPoint(new Position((int) ((1.0 - relativeCustomScreenWidth) * 100 - 100), 0));
					map.setMapPaused();
					map.setCenter(position3);
					map.setIsZoomToDestinationMode(true);
					map.setScale((int) scale);

					// Only one pin exists: it is created on the first selection and only moved on
					// later ones.
					if (pinId == -1) {
						pinId = NavigationSDK.addImage("pin.png", position1);
					} else {
						NavigationSDK.positionImage(pinId, position1);
					}
					map.setDoNotRender(false);
					map.update();

					// Selection is stored after the map moves, so the next tap on the same item
					// takes the details branch.
					m_adapter.selectItem(position);
					m_adapter.notifyDataSetChanged();
				}

			}

			@SuppressWarnings("unused")
			private int getCenterOnPOIScale(int poiLayerId) {
				int densityIndependentPixelWidth = (int) activity.getResources().getDimension(
						R.dimen.PTV_Assistant_Size);
				int screenWidth = activity.getWindow().getDecorView().getWidth();

				int remainingScreenWidth = screenWidth - densityIndependentPixelWidth;

				// find the current active layer position (in the other arrays):
				int[] layerIDs = getFilter().getLayerIDs();
				int currentActive = layerIDs.length;
				for (int i = 0; i < layerIDs.length; i++) {
					if (poiLayerId == layerIDs[i]) {
						currentActive = i;
						break;
					}
				}

				int[] widths = getFilter().getCorridorSearchWidths();
				int maxAvailableWidth;
				if (widths != null && widths.length > currentActive) {
					maxAvailableWidth = widths[currentActive];
				} else {
					maxAvailableWidth = getLayerSearchWidth(poiLayerId);
				}

				// add small safety margin of 1 km:
				maxAvailableWidth += 1000;
				return (int) (((float) maxAvailableWidth / remainingScreenWidth) * 100 * 1.2f);
			}
		});
		if (m_poiList != null) m_poiList.setAdapter(m_adapter);

		m_preferences.registerOnSharedPreferenceChangeListener(this);
	}

	protected POIAssistantAdapter createAdapter(Activity activity) {
		return new POIAssistantAdapter(activity, this);
	}

	protected POIDetailsDialog createDetailsDialog(MainActivity activity, POISearchResult searchResult) {
		return new POIDetailsDialog(activity, searchResult);
	}

	public void initFromPreferences() {
		// When the key is unset, "None" is used, so this assistant takes the inactive branch
		// unless its name is "None".
		String activeSplitscreenFilterName = m_preferences.getString("active_splitscreen_assistant", "None");

		boolean isTrackingMode = Kernel.getInstance().getNavigationService().isTrackingMode();
		// In tracking mode the view is hidden and the method returns without touching the search
		// layers or the adapter model.
		if (isTrackingMode) {
			this.getAssistantView().setVisibility(View.GONE);
			return;
		}

		if (this.getAssistantName().equals(activeSplitscreenFilterName)) {
			this.getAssistantView().setVisibility(View.VISIBLE);

			for (int layerId : this.getFilter().getLayerIDs()) {
				if (!isTrackingMode) {
					Kernel.getInstance().getPOILineSearchService()
							.activate(layerId, getLayerSearchWidth(layerId), getLayerSearchLength(layerId));
				}
			}

			POILineSearchModel poiLineSearchModel = this.getModel(this.getFilter());
			// The model's filter id becomes the service's active filter, so only the active
			// assistant's filter is selected there.
			Kernel.getInstance().getPOILineSearchService().setActiveFilterId(poiLineSearchModel.getFilterId());

			if (m_adapter != null) {
				m_adapter.setModel(poiLineSearchModel);
				m_adapter.notifyDataSetChanged();
			}
		} else {
			this.getAssistantView().setVisibility(View.GONE);
			for (int layerId : this.getFilter().getLayerIDs()) {
				Kernel.getInstance().getPOILineSearchService().deactivate(layerId);
			}
			// Clearing the model also makes userInteractionStop skip resetting the selection.
			if (m_adapter != null) m_adapter.setModel(null);
		}
	}

	@Override
	public void userInteractionStart() {}

	@Override
	public void userInteractionStop() {
		// The pin is deleted and the id reset so the next grid tap creates a new pin.
		if (pinId != -1) {
			NavigationSDK.deleteImage(pinId);
			pinId = -1;
		}

		if (m_adapter.getModel() != null) {
			m_adapter.selectItem(-1);
			m_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String key) {
		// Any other preference key is ignored.
		if (key.equals("active_splitscreen_assistant")) {
			initFromPreferences();
		}
	}

	@Override
	public void onClick(View v) {
		// reset assistant setting
		m_preferences.edit().putString("active_splitscreen_assistant", "None").commit();
	}

	@Override
	public void onUpdate(NavigationInformation navInfo) {
		String activeSplitscreenFilterName = m_preferences.getString("active_splitscreen_assistant", "None");

		// Only the active assistant refreshes. Example: with the last refresh at 10000 ms, a call
		// at 11500 is skipped and one at 12001 passes; the first call always passes because the
		// start time is 0.
		if (this.getAssistantName().equals(activeSplitscreenFilterName)) {
			long currentTime = System.currentTimeMillis();
			if ((currentTime - lastUpdateTime) > 2000) {
				lastUpdateTime = currentTime;
				if (m_adapter != null) {
					m_adapter.notifyDataSetChanged();
				}
				super.onUpdate(navInfo);
			}
		}
	}

	@Override
	public void onDestinationReached() {
		super.onDestinationReached();
		this.getAssistantView().setVisibility(View.GONE);
		// Called after the view is hidden so the activity sees the new visibility.
		activity.updatePoiAssistantStuff();
	}

	@Override
	public void onNavigationStarted() {
		super.onNavigationStarted();
		// Re-applies the preference before the activity update, so the activity sees the
		// visibility this assistant just set.
		initFromPreferences();
		activity.updatePoiAssistantStuff();
	}

	@Override
	public void onNavigationStopped() {
		super.onNavigationStopped();
		this.getAssistantView().setVisibility(View.GONE);
		activity.updatePoiAssistantStuff();
	}

	@Override
	public void onCreate() {
		m_preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		initFromPreferences();
	}

	@Override
	public void onRestart() {}

	@Override
	public void onStart() {}

	@Override
	public void onPause() {}

	@Override
	public void onStop() {}

	@Override
	public void onDestroy() {
		// Unregisters the listener, hides the view if it exists and drops the adapter's model.
		m_preferences.unregisterOnSharedPreferenceChangeListener(this);
		if (getAssistantView() != null) {
			getAssistantView().setVisibility(View.GONE);
		}
		m_adapter.setModel(null);
	}

	/**
	 * Must equal the stored preference value for this assistant to become active.
	 */
	public abstract String getAssistantName();

	public abstract String getAssistantTitle();

	public abstract View getAssistantView();

	protected abstract void checkForChanges();

	protected abstract void releaseModel();

	/**
	 * Its result is passed to the adapter, and its filter id is made active in the line search
	 * service.
	 */
	protected abstract POILineSearchModel getModel(POISearchFilter filter);

	/**
	 * Called once per filter layer, together with getLayerSearchLength, when initFromPreferences
	 * activates that layer.
	 */
	public abstract int getLayerSearchWidth(int poiLayerId);

	public abstract int getLayerSearchLength(int poiLayerId);

	public abstract POISearchFilter getFilter();

}

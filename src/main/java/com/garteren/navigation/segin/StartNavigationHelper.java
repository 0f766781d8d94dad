/*
 * Starts navigation to a single station or along the current tour, optionally first letting the
 * arrival board service pick a more precise destination. That search runs only when the service is
 * enabled, the arrivalservice_notification preference is not ArrivalBoard_Notification_Off, and
 * the device has a network; otherwise navigation starts at once. During the search a
 * non-cancelable progress dialog is shown, and the callbacks either navigate to the chosen
 * Location or fall back to the original destination. Each path ends by asking Kernel for the map
 * view state with a startNavigation or startNavigationNoOverview action.
 */
package com.garteren.navigation.segin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.garteren.navigation.segin.addons.arrivalboard.ArrivalBoardService;
import com.garteren.navigation.segin.addons.arrivalboard.ArrivalBoardService.OnArrivalBoardSelection;
import com.garteren.navigation.segin.addons.arrivalboard.Location;
import com.garteren.navigator.app.R;

public class StartNavigationHelper {

	/**
	 * Any exception, including the one from the null network info that Android returns when no
	 * network is active, counts as offline.
	 */
	private static boolean isOnline(Context context) {
	    try {
	        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        return cm.getActiveNetworkInfo().isConnectedOrConnecting();
	    } catch (Exception e) {
	        return false;
	    }
	}

	public static void startNavigationWithArrivalBoardSearch(final Station station, final Activity context) {
		// -1 means no map is restored, since only ids above 0 lead to restoreMap.
		startNavigationWithArrivalBoardSearch(station, context, -1);
	}

	public static void startNavigationWithArrivalBoardSearch(final Station station, final Activity context, final int restoreMapId) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		final String arrivalBoardNotification = settings.getString("arrivalservice_notification", "ArrivalBoard_Notification_Off");

		final ArrivalBoardService arrivalBoardService = Kernel.getInstance().getArrivalBoardService();

		if (arrivalBoardService.isEnabled()
				&& !arrivalBoardNotification.equals("ArrivalBoard_Notification_Off")
				&& isOnline(context)) {

			// The dialog is indeterminate and not cancelable, so it stays open until
			// onFinishedSearch or onFailure dismisses it.
			final ProgressDialog dlg = ProgressDialog.show(context, context.getString(R.string.dlg_settings_arrivalboard_search_progress_title),
							context.getString(R.string.dlg_settings_arrivalboard_search_progress_msg), true);
			dlg.setCancelable(false);

			arrivalBoardService.chooseArrivalBoard(context, station, new OnArrivalBoardSelection() {

				@Override
				public void onArrivalBoardSelected(Location location) {
					// The chosen Location replaces the station as the single target.
					startNavigation(location, context, restoreMapId);
				}

				@Override
				public void onPreviousDestinationSelected() {
					startNavigation(station, context, restoreMapId);
				}

				@Override
				public void onFinishedSearch() {
					// Only closes the dialog; navigation is started by the selection callbacks.
					if(dlg != null && dlg.isShowing()) dlg.dismiss();
				}

				// Failure closes the dialog and navigates to the station as given.
				@Override
				public void onFailure() {
					if(dlg != null && dlg.isShowing()) dlg.dismiss();
					startNavigation(station, context, restoreMapId);
				}
			});
		} else {
			startNavigation(station, context, restoreMapId);
		}
	}

	public static void startNavigationTourWithArrivalBoardSearch(final Activity context) {
		startNavigationTourWithArrivalBoardSearch(context, true);
	}

	public static void startNavigationTourWithArrivalBoardSearch(final Activity context, final boolean showRouteOverview) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		final String arrivalBoardNotification = settings.getString("arrivalservice_notification", "ArrivalBoard_Notification_Off");

		final ArrivalBoardService arrivalBoardService = Kernel.getInstance().getArrivalBoardService();

		if(arrivalBoardService.isEnabled()
				&& !arrivalBoardNotification.equals("ArrivalBoard_Notification_Off")
				&& isOnline(context) ) {

			// The tour's first remaining target is the station the arrival board search works on.
			final Station station = Kernel.getInstance().getNavigationService().getTour().remainingTargetAt(0);

			final ProgressDialog dlg = ProgressDialog.show(context, context.getString(R.string.dlg_settings_arrivalboard_search_progress_title),
					context.getString(R.string.dlg_settings_arrivalboard_search_progress_msg), true);
			dlg.setCancelable(false);

			arrivalBoardService.chooseArrivalBoard(context, station, new OnArrivalBoardSelection() {

				@Override
				public void onArrivalBoardSelected(Location location) {
					startTourNavigation(location, context, showRouteOverview);
				}

				@Override
				public void onPreviousDestinationSelected() {
					// Starts the tour unchanged.
					startNavigation(context, showRouteOverview);
				}

				@Override
				public void onFinishedSearch() {
					if(dlg != null && dlg.isShowing()) dlg.dismiss();
				}

				@Override
				public void onFailure() {
					if(dlg != null && dlg.isShowing()) dlg.dismiss();
					startNavigation(context, showRouteOverview);
				}
			});
		} else {
			startNavigation(context, showRouteOverview);
		}
	}

	/**
	 * Records the Location under the current target's id, then rewrites the first remaining tour
	 * target with the location's id and name, so the tour now heads for the chosen stop.
	 */
	private static void startTourNavigation(Location location, Activity context, boolean showRouteOverview) {
		Kernel.getInstance().getArrivalBoardService().addLocationForStation(
				Kernel.getInstance().getNavigationService().getCurrentTargetStation().getId(), location);

		Station currentTargetStation = Kernel.getInstance().getNavigationService().getTour().remainingTargetAt(0);
		currentTargetStation.setLocationId(location.getLocationId());
		currentTargetStation.setName(location.getName());

		if (showRouteOverview) {
			Kernel.getInstance().RequestAction(StateID.StateMapView, context, "startNavigation");
		} else {
			Kernel.getInstance().RequestAction(StateID.StateMapView, context, "startNavigationNoOverview");
		}
	}

	public static void startNavigation(Location location, Context context) {
		startNavigation(location, context, -1);
	}

	public static void startNavigation(Context context) {
		startNavigation(context, true);
	}

	/**
	 * Leaves the stations alone, so it runs whatever tour or targets the navigation service
	 * already holds.
	 */
	public static void startNavigation(Context context, boolean showRouteOverview) {
		if(showRouteOverview) {
			Kernel.getInstance().RequestAction(StateID.StateMapView, context, "startNavigation");
		} else {
			Kernel.getInstance().RequestAction(StateID.StateMapView, context, "startNavigationNoOverview");
		}
	}

	public static void startNavigationWithoutRouteOverview(Context context) {
		startNavigation(context, false);
	}

	/**
	 * Replaces the whole route: an empty Station becomes the start, all targets are cleared, and
	 * the Location, converted to a Station, becomes the only target.
	 */
	public static void startNavigation(Location location, Context context, int restoreId) {
		Station startStation = new Station();
		Kernel.getInstance().getNavigationService().setStartStation(startStation);
		Kernel.getInstance().getNavigationService().clearTargetStations();
		Kernel.getInstance().getNavigationService().addTargetStation(location.toStation());

		// Must run after addTargetStation, because getCurrentTargetStation has to return the new
		// target whose id the Location is stored under.
		Kernel.getInstance().getArrivalBoardService().addLocationForStation(
				Kernel.getInstance().getNavigationService().getCurrentTargetStation().getId(), location);

		// Restores the given map before switching views; 0 and negative ids, such as the default
		// -1, skip this step.
		if(restoreId > 0) {
			Kernel.getInstance().getMapService().restoreMap(restoreId);
		}

		Kernel.getInstance().RequestAction(StateID.StateMapView, context, "startNavigation");
	}

	public static void startNavigation(Station station, Context context) {
		startNavigation(station, context, -1);
	}

	/**
	 * Resets the route the same way as the Location variant, but uses the station directly and
	 * makes no arrival board record.
	 */
	public static void startNavigation(Station station, Context context, int restoreId) {
		Station startStation = new Station();
		Kernel.getInstance().getNavigationService().setStartStation(startStation);
		Kernel.getInstance().getNavigationService().clearTargetStations();
		Kernel.getInstance().getNavigationService().addTargetStation(station);
		if(restoreId > 0) {
			Kernel.getInstance().getMapService().restoreMap(restoreId);
		}
		Kernel.getInstance().RequestAction(StateID.StateMapView, context, "startNavigation");
	}
}

/*
 * Wraps a native service that stores a Location per station id plus a profile name and two break
 * timings. chooseArrivalBoard runs the selection flow: it reads a preference, searches near the
 * station, tries to preselect a board, and then shows either the custom data dialog or the search
 * result list, or reports straight back through OnArrivalBoardSelection.
 */
package com.garteren.navigation.segin.addons.arrivalboard;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteren.navigation.segin.ErrorCode;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.ProcessObserver;
import com.garteren.navigation.segin.Station;

public class ArrivalBoardService {

	private transient long jniCPtr;
	public static final String NOTIFICATION_On = "ArrivalBoard_Notification_On";
	public static final String NOTIFICATION_AUTO = "ArrivalBoard_Notification_Auto";
	public static final String NOTIFICATION_Off = "ArrivalBoard_Notification_Off";

	public void chooseArrivalBoard(final Activity activity, final Station stat, final OnArrivalBoardSelection onArrivalBoardSelection) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		// The preference defaults to off. Only the NOTIFICATION_On value starts a search; any
		// other value, NOTIFICATION_AUTO included, goes straight to onPreviousDestinationSelected.
		String settingsKey = settings.getString("arrivalservice_notification", NOTIFICATION_Off);

		if (settingsKey.equals(ArrivalBoardService.NOTIFICATION_On)) {
			final ArrivalBoardModel model = Kernel.getInstance().getArrivalBoardModel();

			model.search(stat.getPosition(), new ProcessObserver() {

				@Override
				public void onFinished(ErrorCode errorCode, int hint) {

					// onFinishedSearch is signalled first, before any dialog opens.
					onArrivalBoardSelection.onFinishedSearch();
					Location model_arrivalBoard = null;
					Location service_arrivalBoard = null;
					boolean isBoardAvaiable = false;
					// A station with an empty location id skips matching, so no board is
					// preselected and the user is sent to the result list or the fallback.
					if (!stat.getLocationId().isEmpty()) {
						// Linear scan that keeps the first result whose location id equals the
						// station's.
						for (int i = 0; i < model.count(); i++) {
							Location boardTestA = model.getResult(i);
							if (boardTestA.getLocationId().equals(stat.getLocationId())) {
								isBoardAvaiable = true;
								model_arrivalBoard = boardTestA;
								break;
							}
						}
					}

					// Prefer the location stored for the station if it matches the search result
					if (isBoardAvaiable) {
						service_arrivalBoard = getLocation(stat.getId());
						// If nothing is stored for the station, or the stored location has another
						// id, the matching search result is used instead.
						if ((service_arrivalBoard == null) || !service_arrivalBoard.getLocationId().equals(model_arrivalBoard.getLocationId())) {
							service_arrivalBoard = model_arrivalBoard;
						}
					}

					// A preselected board goes to the custom data dialog. Otherwise, zero results
					// fall back to the previous destination, and one or more open the list for a
					// manual pick.
					if (service_arrivalBoard != null) {
						new CustomDataDialog(activity, service_arrivalBoard, onArrivalBoardSelection).show();
					} else {
						if (model.count() < 1) {
							onArrivalBoardSelection.onPreviousDestinationSelected();
						} else {
							new SearchArrivalBoardsDialog(activity, model, onArrivalBoardSelection).show();
						}
					}
				}
			});
		} else {
			onArrivalBoardSelection.onPreviousDestinationSelected();
		}
	}

	/**
	 * Callbacks through which the selection flow reports its outcome to the caller.
	 */
	public interface OnArrivalBoardSelection {

		void onArrivalBoardSelected(Location arrivalBoard);

		void onFailure();

		void onPreviousDestinationSelected();

		void onFinishedSearch();
	}

	public ArrivalBoardService(long cPtr) {
		jniCPtr = cPtr;
	}

	public static long getCPtr(ArrivalBoardService obj) {
		return (obj == null) ? 0 : obj.jniCPtr;
	}

	public void addLocationForStation(long stationId, Location location) {
		ArrivalBoardServiceJNI.addLocationForStation(jniCPtr, stationId, Location.getCPtr(location));
	}

	public Location getLocation(long stationId) {
		long address = ArrivalBoardServiceJNI.getLocation(jniCPtr, stationId);
		// A zero pointer yields null. The wrapper is created with false as its second argument,
		// unlike ArrivalBoardModel.getResult.
		return (address == 0) ? null : new Location(address, false);
	}

	public String getProfileName() {
		return ArrivalBoardServiceJNI.getProfileName(jniCPtr);
	}

	/**
	 * Both timings are in milliseconds; CustomDataDialog divides by 1000 for display and
	 * multiplies minutes by 60000 when storing.
	 */
	public long getTimeToNextBreak() {
		return ArrivalBoardServiceJNI.getTimeToNextBreak(jniCPtr);
	}

	public long getBreakTime() {
		return ArrivalBoardServiceJNI.getBreakTime(jniCPtr);
	}

	public void setProfileName(String value) {
		ArrivalBoardServiceJNI.setProfileName(jniCPtr, value);
	}

	public void setTimeToNextBreak(long value) {
		ArrivalBoardServiceJNI.setTimeToNextBreak(jniCPtr, value);
	}

	public void setBreakTime(long value) {
		ArrivalBoardServiceJNI.setBreakTime(jniCPtr, value);
	}

	public boolean isEnabled() {
		return ArrivalBoardServiceJNI.isEnabled(jniCPtr);
	}

}

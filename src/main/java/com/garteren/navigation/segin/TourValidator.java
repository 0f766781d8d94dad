package com.garteren.navigation.segin;

public class TourValidator {
	
	private OnValidationListener listener;
	
	public interface OnValidationListener {
		/**
		 * 
		 * @param error the type of the error.
		 * @param index the index in the stations list (used for multiple target only) where the error happened.
		 * @param sourceStation the source station.
		 * @param errorStation the station in which the calculation failed.
		 */
		void onError(ErrorCode error, int index, Station sourceStation, Station errorStation);
		void onValidated();
	}
	
	/**
	 * The listener receives exactly one callback per validate call.
	 */
	public TourValidator(OnValidationListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Validates the tour by checking the single/multiple target for empty parts of the tour.
	 * 
	 * @param start start station of the tour.
	 * @param tour the possible tour.
	 */
	public void validate(Station start, SeginTour tour) {

		// check single / multiple target for incorrect config
		for (int i = 0; i < tour.countRemainingTargetStations(); ++i) {

			Station end = tour.remainingTargetAt(i);
			if (start.getPosition() != null && start.getPosition().equals(end.getPosition())) {
				listener.onError(ErrorCode.ERR_CALC_ROUTE_IDENTICAL_START_AND_END, i, start, end);
				return;
			}		

			start = end;
		}

		listener.onValidated();
	}
	
}

package com.garteren.navigation.segin;

/**
 * Told by NavigationService about changes to the stations of the current tour.
 */
public interface CurrentTourListener {
	/** A station was appended. */
	void onAddStation(Station station);

	/** A station was inserted. */
	void onInsertStation(Station station);

	/** A station was moved to another place in the tour. */
	void onMoveStation(Station station);

	/** A station was removed. */
	void onDeleteStation(Station station);

	/** The data of a station changed. */
	void onChangeStation(Station station);

	/** The status of a station (visited, skipped) changed. */
	void onChangeStatusOfStation(Station station);
}

package com.garteren.navigation.segin;

/**
 * Told by MapViewNavigation when the user starts and stops moving the map.
 */
public interface OnUserInteractionListener {
	/** The user started to move the map. */
	void userInteractionStart();

	/** The map was left alone long enough to count as the end of the interaction. */
	void userInteractionStop();
}

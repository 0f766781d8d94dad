package com.garteren.navigation.segin;

import com.garteren.navigation.sdk.Position;

/**
 * Told by MapView when the user moves the pin or taps the map.
 */
public interface OnPinPosChangedListener {
	/** The pin was put at a new position. */
	void onPinPosChanged(Position pos);

	/** The map was tapped. */
	void onMapTapped();
}

package com.garteren.navigation.segin;

import com.garteren.navigation.sdk.GPSData;

/**
 * Receives GPS positions from the engine; registered with GPSService under a mask.
 */
public interface GPSListener {
	/** A new GPS position. */
	void onGPS(GPSData gpsData);
}

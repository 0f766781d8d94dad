package com.garteren.navigation.segin;

/**
 * Receives the traffic information events of the engine; registered with TrafficInfoService under a
 * tag.
 */
public interface TrafficInfoServiceListener {
	/** New traffic information is about to be loaded. */
	void onTrafficInfoWillChange();

	/** New traffic information was loaded; the argument is the amount of data it took. */
	void onTrafficInfoChanged(long bytes);

	/** Loading traffic information failed. */
	void onTrafficRequestFailed();
}

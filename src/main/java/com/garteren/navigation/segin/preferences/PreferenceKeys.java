package com.garteren.navigation.segin.preferences;

/**
 * Names of shared preference keys.
 */
public class PreferenceKeys {
	/** A change of this key means the shown POI layers changed; lists of them refresh. */
	public static final String MAP_POI_CHANGED = "map_poi_changed";
}

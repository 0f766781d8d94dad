package com.garteren.navigation.sdk;

/** Called by the map view's renderer once it is initialized and once it has drawn its first frame. */
public interface OnInitializeListener {
	/**
	 * Called on the UI thread each time the native map is set up for a new surface size.
	 */
	void onInitialize();

	/**
	 * Called on the UI thread after the first frame of a new or resized surface.
	 */
	void onFirstTimeDrawn();
}

package com.garteren.navigation.app.activity;

/**
 * Implemented by the screens that show the standard close button in their action bar.
 */
public interface OnMenuClosed {

	/**
	 * Called when the close button of the standard menu was clicked, or when another part of the
	 * app closes the current screen the same way.
	 */
	void onMenuCloseButtonClicked();
}

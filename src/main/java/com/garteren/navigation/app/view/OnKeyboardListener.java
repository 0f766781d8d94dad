package com.garteren.navigation.app.view;

/**
 * Told by MeasurerRelativeLayout when the soft keyboard opens or closes.
 */
public interface OnKeyboardListener
{
	/**
	 * Called when the soft keyboard was opened or closed.
	 *
	 * @param opened true if the keyboard is now open, false if it was closed
	 */
	void keyboardOpened(boolean opened);
}

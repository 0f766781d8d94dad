package com.garteren.navigation.app.view;

/**
 * Told by a MultiStateSwitch when its selected state changes.
 */
public interface OnSelectionChangedListener
{
	/**
	 * Called when the selection changed.
	 *
	 * @param selection the index of the state now selected
	 */
	void selectionChanged(int selection);
}

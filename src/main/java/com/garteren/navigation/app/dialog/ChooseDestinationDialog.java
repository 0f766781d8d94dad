package com.garteren.navigation.app.dialog;

import android.app.Activity;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.Utils;

import java.io.File;

/**
 * Lets the user choose the installation folder when there are several storage volumes. Each row
 * shows the folder and its free space; the first folder with the space needed is selected.
 */
public class ChooseDestinationDialog extends ChooseFolderDialog {

	/**
	 * @param activity
	 *            The activity showing the dialog
	 * @param candidates
	 *            The possible installation folders
	 * @param okListener
	 *            Called on OK
	 * @param cancelListener
	 *            Called on Cancel
	 * @param minFreeBytes
	 *            Free space an installation needs, in bytes
	 */
	public ChooseDestinationDialog(Activity activity, File[] candidates, OnClickListener okListener,
			OnClickListener cancelListener, long minFreeBytes) {
		// The helpers are static because they run before the superclass constructor.
		super(activity, activity.getString(R.string.general_choose), candidates, getLabels(candidates),
				getFirstWithSpace(candidates, minFreeBytes), okListener, cancelListener);

		// Only the buttons lead on; closing the dialog otherwise would leave the start waiting.
		setCancelable(false);
	}

	private static String[] getLabels(File[] candidates) {
		String[] labels = new String[candidates.length];
		for (int i = 0; i < candidates.length; i++) {
			// The free space is read once here, so the labels do not change while the dialog is
			// open.
			labels[i] = candidates[i].getAbsolutePath() + " (" + Utils.getRoundedMegaBytes(candidates[i].getFreeSpace())
					+ ")";
		}
		return labels;
	}

	/**
	 * Index of the first folder with at least minFreeBytes free, 0 if there is none
	 */
	private static int getFirstWithSpace(File[] candidates, long minFreeBytes) {
		for (int i = 0; i < candidates.length; i++) {
			// For example, if 1000 bytes are needed and the free spaces are 500, 2000 and 3000,
			// index 1 is selected.
			if (candidates[i].getFreeSpace() >= minFreeBytes)
				return i;
		}
		// If no folder has enough space, the first is still selected and can be confirmed.
		return 0;
	}
}

package com.garteren.navigation.app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garteren.navigation.app.R;

import java.io.File;

/**
 * Lets the user pick one folder of a list. The button listeners get this dialog as their
 * DialogInterface and read the choice with {@link #getSelectedFolder()}.
 */
public class ChooseFolderDialog extends AlertDialog {
	private File[] folders;
	private ListView listView;

	/**
	 * Lists the folders by name; the first one is selected.
	 * 
	 * @param context
	 *            The activity showing the dialog
	 * @param title
	 *            Title of the dialog
	 * @param folders
	 *            The folders to choose from
	 * @param okListener
	 *            Called on OK
	 * @param cancelListener
	 *            Called on Cancel
	 */
	public ChooseFolderDialog(Context context, String title, File[] folders, OnClickListener okListener,
			OnClickListener cancelListener) {
		// The rows show only folder names, and the first folder is selected.
		this(context, title, folders, getNames(folders), 0, okListener, cancelListener);
	}

	/**
	 * @param context
	 *            The activity showing the dialog
	 * @param title
	 *            Title of the dialog
	 * @param folders
	 *            The folders to choose from
	 * @param labels
	 *            The text of each folder's row
	 * @param selected
	 *            Index of the folder selected at first
	 * @param okListener
	 *            Called on OK
	 * @param cancelListener
	 *            Called on Cancel
	 */
	protected ChooseFolderDialog(Context context, String title, File[] folders, String[] labels, int selected,
			OnClickListener okListener, OnClickListener cancelListener) {
		super(context);
		this.folders = folders;

		setTitle(title);

		listView = new ListView(context);
		// The labels must match the folders in length and order, because a row's position indexes
		// the folders array.
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice,
				labels));
		// Single choice mode lets getCheckedItemPosition report the row. In other modes it returns
		// INVALID_POSITION.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// With no folders, nothing is checked and getSelectedFolder returns null.
		if (selected < folders.length)
			listView.setItemChecked(selected, true);
		setView(listView);

		setButton(BUTTON_POSITIVE, context.getString(R.string.general_ok), okListener);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.general_cancel), cancelListener);
	}

	/**
	 * Gets the folder the user selected
	 * 
	 * @return The folder, or null if the list is empty
	 */
	public File getSelectedFolder() {
		// This reads the row checked at the moment of the call, so a button listener gets the
		// user's last choice.
		int position = listView.getCheckedItemPosition();
		if (position == ListView.INVALID_POSITION)
			return null;
		return folders[position];
	}

	private static String[] getNames(File[] folders) {
		String[] names = new String[folders.length];
		for (int i = 0; i < folders.length; i++) {
			names[i] = folders[i].getName();
		}
		return names;
	}
}

/*
 * Shows the kernel's tours in a list, opens the stations screen for a tapped tour, and offers
 * dialogs to create, rename and delete tours. Long-pressing a row builds the context menu, which
 * stores that row's tour in selectedTour; the rename and delete dialogs then act on that stored
 * tour. A new tour gets a file name ending in .bcr, resolved against the model's bcr path. If that
 * file exists, the user must confirm before createNewTour runs. After each change the adapter is
 * notified so the list shows the model's current state.
 */
package com.garteren.navigation.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.TourAdapter;
import com.garteren.navigation.app.util.AlertDialogFactory;
import com.garteren.navigation.app.util.FileInputFilter;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.SeginTour;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigation.segin.models.TourModel;

import java.io.File;

/**
 * Activity for the tour list.
 */
public class TourActivity extends BaseListActivity {

	// =============================================================================
	// Attributes

	protected TourAdapter adapter;

	/**
	 * Shared by the adapter, the dialogs and createNewTour; it is reloaded in onResume, so it is
	 * only read after onAfterKernelCheck has assigned it.
	 */
	protected TourModel model;

	private ActionBar actionBar;

	/**
	 * Saves the selected tour on creation of the context menu.
	 */
	SeginTour selectedTour;

	// =============================================================================
	// Constructor

	public TourActivity() {
		super(true);
	}

	// =============================================================================
	// Activity base methods

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		setContentView(R.layout.tour);

		// The bcr path is recreated before the adapter is built, and before any later
		// model.getBcrPath call from the new-tour dialog.
		model = Kernel.getInstance().getTourModel();
		model.recreateBcrPath();
		adapter = new TourAdapter(this, R.layout.row_tour, model);
		getListView().setAdapter(adapter);
		getListView().setOnCreateContextMenuListener(onCreateContextMenuListener);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long index) {
				Bundle consumption = new Bundle();
				// The adapter's item id, narrowed to int, is passed under bundle_key_index;
				// createNewTour passes a model position under the same key, so the stations screen
				// reads both the same way.
				consumption.putInt("bundle_key_index", (int) index);

				Kernel.getInstance().RequestAction(StateID.StateStations, TourActivity.this, consumption);
			}					
		});

		// creating the action bar
		initActionBar();

	}	

	@Override
	protected void onResume() {
		// The model is reloaded before the adapter is notified, so the list shows tours saved
		// while this screen was hidden.
		model.reload();
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Initializes the action bar.
	 */
	@Override
	protected void initActionBar(){
		actionBar = this.getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);

		setActionBarDefaultApplicationIcon();

		actionBar.setTitle(R.string.dlg_startNavigation_tour);		
	}

	/**
	 * Implements the contextmenu logic for renaming and deleting a tour.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.contextmenu_tour_delete:
			showDeleteTourDialog();
			break;
		case R.id.contextmenu_tour_rename:
			showRenameTourDialog();
			break;
		}
		// The superclass result is returned even when one of the two items was handled here.
		return super.onContextItemSelected(item);
	}

	// =============================================================================
	// Public methods

	/**
	 * Is called if a click event on the new tour button occurred.
	 * 
	 * @param view
	 *            The view which called the method.
	 */
	public void onButtonBar_newTourClick(View view) {
		showNewTourDialog();
	}

	// =============================================================================
	// Private methods

	/**
	 * Method to implement onCreateContextMenuListener in order to create the
	 * contextmenu.
	 */
	private View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo) info;
			// contextInfo.position is the row that was long-pressed; keeping its tour here is what
			// lets the later dialog callbacks know which tour to delete or rename.
			selectedTour = adapter.getItem(contextInfo.position);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.tour_context_menu, menu);
			menu.setHeaderTitle(String.format(getString(R.string.dlg_tour_menu_title),
					selectedTour.getName()));
		}

	};

	/**
	 * Method for calling delete tour dialog.
	 */
	private void showDeleteTourDialog() {
		AlertDialog.Builder alertDialogBuilder = AlertDialogFactory.createAlertDialogBuilder(this,
				getString(R.string.dlg_tour_delete_question_title),
				String.format(getString(R.string.dlg_tour_delete_question), selectedTour.getName()));
		alertDialogBuilder.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				model.deleteByFileName(selectedTour.getFileName());
				adapter.notifyDataSetChanged();
			}
		});

		alertDialogBuilder.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
			// Do nothing
			}
		});

		alertDialogBuilder.create().show();
	}

	/**
	 * Method for calling the rename tour dialog.
	 */
	private void showRenameTourDialog() {
		AlertDialog.Builder alertDialogBuilder = AlertDialogFactory.createAlertDialogBuilder(this,
				R.string.dlg_tour_rename, R.string.dlg_tour_rename_text);

		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_edit, null);

		final EditText editText = (EditText) dialogView.findViewById(R.id.editText);
		editText.setSelected(true);
		String tourNameTmp = selectedTour.getName();
		// A tour without a name shows its file name in the editor, minus the last four characters.
		// For example, "trip.bcr" becomes "trip". This assumes the file name is at least four
		// characters long.
		if (tourNameTmp.isEmpty()) {
			tourNameTmp = selectedTour.getFileNameWithoutPath();
			tourNameTmp = tourNameTmp.substring(0, tourNameTmp.length() - 4);
		}
		editText.setText(tourNameTmp);
		// Only a length limit applies here, unlike the new-tour dialog: the text becomes the
		// tour's display name via setName, and the file name is not changed.
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});

		alertDialogBuilder.setView(dialogView);

		alertDialogBuilder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				String msg = editText.getText().toString();
				// The name is set and saved with false, and the adapter is then notified so the
				// row shows the new name.
				selectedTour.setName(msg);
				selectedTour.save(false);
				adapter.notifyDataSetChanged();
			}
		});

		alertDialogBuilder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});

		final AlertDialog dlg = alertDialogBuilder.create();

		// Each time the text field gains focus, the soft keyboard is forced visible in the
		// dialog's window. The dialog is created first so that its window exists for this
		// listener.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);				
			}
		});

		dlg.show();
	}

	/**
	 * Method for calling the new tour dialog.
	 */
	private void showNewTourDialog() {
		AlertDialog.Builder alertDialogBuilder = AlertDialogFactory.createAlertDialogBuilder(this,
				R.string.dlg_tour_newTour, R.string.dlg_tour_newTour_text);

		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_edit, null);

		final EditText editText = (EditText) dialogView.findViewById(R.id.editText);
		editText.setSelected(true);
		editText.setText(getString(R.string.dlg_tour_new_tour_name));
		// FileInputFilter is added because the text becomes part of a file name. The 50-character
		// limit counts before ".bcr" is appended, so the file name can reach 54 characters.
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50), new FileInputFilter()});

		alertDialogBuilder.setView(dialogView);

		alertDialogBuilder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String fileName = editText.getText().toString();
				// "Summer" becomes "Summer.bcr"; "Summer.bcr" is left as it is, so the suffix is
				// never doubled.
				if (!fileName.endsWith(".bcr")) {
					fileName = fileName + ".bcr";
				}
				final String fileNameWithPath = model.getBcrPath(fileName);

				File myFile = new File(fileNameWithPath);
				// An existing file is not replaced silently: the user must confirm in
				// showBCRFileAlreadyExistsDialog, which then calls createNewTour with the same
				// path.
				if (myFile.exists()){
					showBCRFileAlreadyExistsDialog(fileNameWithPath);

				} else {
					createNewTour(fileNameWithPath);
				}
			}
		});

		alertDialogBuilder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});

		final AlertDialog dlg = alertDialogBuilder.create();

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);				
			}
		});

		dlg.show();
	}

	/**
	 * Method for calling the "bcr file already exists dialog".
	 * 
	 * @param fileName
	 *            The path to the bcr file.
	 */
	private void showBCRFileAlreadyExistsDialog(final String fileName) {
		AlertDialog.Builder alertDialogBuilder = AlertDialogFactory.createAlertDialogBuilder(this,
				R.string.popup_app_bcr_exists_title, R.string.popup_app_bcr_exists_message);
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

		alertDialogBuilder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The warning dialog is dismissed first, then the tour is created at the path that
				// already exists.
				dialog.cancel();
				createNewTour(fileName);
			}
		});

		alertDialogBuilder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	private void createNewTour(String fileName) {
		SeginTour newTour = new SeginTour(fileName);
		// The tour must be saved before the reload; otherwise the lookup by file name could not
		// find it.
		newTour.save(true);
		Kernel.getInstance().getTourModel().reload();
		// The position comes from the model after the reload, so the stations screen receives the
		// new tour's row, the same as if it had been tapped in the list.
		int index = model.getPositionByFileName(fileName);

		Bundle consumption = new Bundle();
		consumption.putInt("bundle_key_index", index);

		Kernel.getInstance().RequestAction(StateID.StateStations, this, consumption);
	}
}

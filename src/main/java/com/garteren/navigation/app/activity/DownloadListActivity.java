/*
 * Shows the downloadable and installed features for the current account, together with free, total
 * and pending download space on the SD card path. The layout is built in initializeGUI after the
 * kernel check, and the list itself is built in showLicensedFeatures once an account is known.
 * Without an account, ChooseAccountActivity is started; onActivityResult keeps its result in
 * nonConfirmedAccount, and onResume then verifies it with CheckUserTask. A long press on an
 * installed or paused feature offers deletion, which removes its files and database rows and then
 * refreshes the space figures and the list. Back and close navigation depend on whether any map is
 * integrated.
 */
package com.garteren.navigation.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.DownloadCallback;
import com.garteren.navigation.download.DownloadFolder;
import com.garteren.navigation.download.DownloadMessageHandler;
import com.garteren.navigation.download.FeatureDBAccess;
import com.garteren.navigation.download.FeatureDisintegrator;
import com.garteren.navigation.download.FeatureIntegrator;
import com.garteren.navigation.download.FeatureListAdapter;
import com.garteren.navigation.download.FeatureListModel;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.webInterface.CheckUserTask;
import com.garteren.navigation.download.webInterface.WebServiceCallback;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigation.segin.exception.WebServiceException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * must be called with selected data as intent overlay
 * 
 */
public class DownloadListActivity extends BaseActivity {

	private static final String TAG = "DownloadListActivity";
	/**
	 * Intent extra keys: BUNDLE_FEATURETYPE holds a String array of Feature.Type names and
	 * BUNDLE_TITLE holds the action bar title, while BUNDLE_STARTED_FROM_INTRO_ACTIVITY is read
	 * from the saved instance state in needsKernelInitialization.
	 */
	public static final String BUNDLE_FEATURETYPE = "FEATURETYPE";
	public static final String BUNDLE_TITLE = "TITLE";
	public static final String BUNDLE_STARTED_FROM_INTRO_ACTIVITY = "bundle_started_from_intro_activity";

	/**
	 * Stays null unless the intent carries BUNDLE_FEATURETYPE, and a null value is passed to
	 * FeatureListModel unchanged.
	 */
	private List<Feature.Type> featureTypes = null;
	private FeatureListModel model;

	DownloadMessageHandler.DownloadProgressCallBack downloadServiceCallback = null;
	private FeatureListAdapter adapter;
	private ListView downloadableList;
	private TextView downloadTextview;

	private TextView freeSpaceText;
	private TextView freeSpaceUnitText;
	private TextView downloadSpaceText;
	private TextView downloadSpaceUnitText;
	private TextView totalSpaceText;
	private TextView totalSpaceUnitText;

	/**
	 * Set when the context menu is built and read when its delete item is chosen, so it refers to
	 * the row that opened the menu.
	 */
	private Feature itemToDelete;

	private ProgressDialog progressDialog;

	/**
	 * Both values are taken from StatFs on the first updateFreeSpaceTextView call and reused
	 * afterwards; only the available block count is read again each time.
	 */
	private long blockSize = 0;
	private long totalBlocks = 0;

	/**
	 * Prevents a second ChooseAccountActivity from starting; it is set when the chooser starts and
	 * cleared in onActivityResult.
	 */
	private boolean chooseAccountActivityStarted = false;
	/**
	 * Holds the account returned by ChooseAccountActivity until it is checked; onResume consumes
	 * it.
	 */
	private Account nonConfirmedAccount;

	public FeatureListModel getModel() {
		return model;
	}

	public DownloadListActivity() {
		super(true);
	}

	@Override
	protected boolean needsKernelInitialization(Bundle savedInstanceState) {
		// A fresh start requests no kernel initialization. After recreation, initialization is
		// needed unless the saved state marks the activity as started from the intro activity.
		if (savedInstanceState == null) {
			return false;
		} else {
			return !savedInstanceState.getBoolean(
					BUNDLE_STARTED_FROM_INTRO_ACTIVITY, false);
		}
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);

		initializeGUI();

		// Paused downloads resume only when the connection fits the WLAN-only download preference
		// together with Application.isWLANAllowedByRI().
		if (Utils.connectionIsValid(Utils.forceWLANForDownloads(),
				Application.isWLANAllowedByRI())) {
			Application.restartPausedDownloads();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The new layout replaces the list view, so reloadDownloads has to build a new adapter and
		// attach it again.
		initializeGUI();
		reloadDownloads();
	}

	/**
	 * setContentView replaces every view, so the cached space TextViews are cleared right after it
	 * and found again lazily in updateFreeSpaceTextView.
	 */
	private void initializeGUI() {
		setContentView(R.layout.download_list);
		freeSpaceText = null;
		freeSpaceUnitText = null;
		downloadSpaceText = null;
		downloadSpaceUnitText = null;
		totalSpaceText = null;
		totalSpaceUnitText = null;

		/*
		 * feature flags passed as intent parameter (as bundle)
		 */
		if (getIntent().hasExtra(BUNDLE_FEATURETYPE)) {
			ArrayList<Feature.Type> fList = new ArrayList<Feature.Type>();

			String[] featureList = getIntent().getStringArrayExtra(
					BUNDLE_FEATURETYPE);
			for (String featureType : featureList) {
				// Each name is mapped with Feature.Type.fromName, keeping the order of the array.
				fList.add(Feature.Type.fromName(featureType));
			}
			featureTypes = fList;
		}
		if (getIntent().hasExtra(BUNDLE_TITLE)) //$NON-NLS-1$
		{
			String titelBundle = getIntent().getStringExtra(BUNDLE_TITLE); //$NON-NLS-1$
			getSupportActionBar().setTitle(titelBundle);
			// The space figures are filled only on this path, that is, when a title extra is
			// present.
			updateFreeSpaceTextView();
		}

		downloadableList = (ListView) findViewById(R.id.list_downloadable);
		downloadTextview = (TextView) findViewById(R.id.textview_download);

		downloadableList.setOnCreateContextMenuListener(onCreateContextMenuListener);
	}

	public void updateFreeSpaceTextView() {
		StatFs stat = new StatFs(Kernel.getInstance().getSdCardPath());
		// Free blocks are read on every call so the figure follows downloads and deletions, while
		// block size and block count are taken only once.
		long freeBlocks = stat.getAvailableBlocks();
		if (blockSize == 0) {
			blockSize = stat.getBlockSize();
		}
		if (totalBlocks == 0) {
			totalBlocks = stat.getBlockCount();
		}

		String freeSpace = Formatter.formatFileSize(this, freeBlocks * blockSize);
		// For example, "512MB" becomes "512 MB" and splits into the number "512" and the unit
		// "MB". If the split does not give exactly two parts, the whole string goes to the number
		// view and the unit stays empty.
		freeSpace = freeSpace.replaceAll("([0-9])([a-zA-Z])", "$1 $2"); // add space between number and unit
		String freeSpaceUnit = "";
		String[] split = freeSpace.split(" +");
		if (split.length == 2) {
			freeSpaceUnit = split[1];
			freeSpace = split[0];
		}
		// Views are looked up lazily because initializeGUI resets these fields after each
		// setContentView.
		if (freeSpaceText == null) {
			freeSpaceText = (TextView) findViewById(R.id.FreeSpaceTextView);
		}
		freeSpaceText.setText(freeSpace);

		if (freeSpaceUnitText == null) {
			freeSpaceUnitText = (TextView) findViewById(R.id.FreeSpaceUnitTextView);
		}
		freeSpaceUnitText.setText(freeSpaceUnit);

		String totalSpace = Formatter.formatFileSize(this, totalBlocks * blockSize);
		totalSpace = totalSpace.replaceAll("([0-9])([a-zA-Z])", "$1 $2"); // add space between number and unit
		String totalSpaceUnit = "";
		split = totalSpace.split(" +");
		if (split.length == 2) {
			totalSpaceUnit = split[1];
			totalSpace = split[0];
		}
		if (totalSpaceText == null) {
			totalSpaceText = (TextView) findViewById(R.id.TotalSpaceTextView);
		}
		totalSpaceText.setText(totalSpace);

		if (totalSpaceUnitText == null) {
			totalSpaceUnitText = (TextView) findViewById(R.id.TotalSpaceUnitTextView);
		}
		totalSpaceUnitText.setText(totalSpaceUnit);

		// The pending size comes from the download database, not from the file system.
		String downloadSpace = Formatter.formatFileSize(this,
				(new FeatureDBAccess()).getTotalSizeToDownload());
		downloadSpace = downloadSpace.replaceAll("([0-9])([a-zA-Z])", "$1 $2"); // add space between number and unit
		String downloadSpaceUnit = "";
		split = downloadSpace.split(" +");
		if (split.length == 2) {
			downloadSpaceUnit = split[1];
			downloadSpace = split[0];
		}
		if (downloadSpaceText == null) {
			downloadSpaceText = (TextView) findViewById(R.id.DownloadSpaceTextView);
		}
		downloadSpaceText.setText(downloadSpace);
		if (downloadSpaceUnitText == null) {
			downloadSpaceUnitText = (TextView) findViewById(R.id.DownloadSpaceUnitTextView);
		}
		downloadSpaceUnitText.setText(downloadSpaceUnit);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without an installed map, the up and home icons are hidden and returning false keeps the
		// options menu from showing. onDownloadFinished invalidates the menu so that this check
		// runs again.
		if (!hasInstalledMap()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			return false;
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void initActionBar() {
		setActionBarDefaultApplicationIcon();
	}

	private View.OnCreateContextMenuListener onCreateContextMenuListener
			= new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
		                                ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			itemToDelete = adapter.getItem(info.position);

			// Only installed features, or features with a paused version, inflate the menu; for
			// any other row nothing is inflated, so delete is not offered.
			if (itemToDelete.getStatus() == Feature.Status.Installed
					|| itemToDelete.getFeatureVersionWithDownloadStatus(FeatureVersion.DownloadStatus.Paused) != null) {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.download_context_menu, menu);
				menu.setHeaderTitle(itemToDelete.getName());
			}
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.contextmenu_feature_delete:
				FeatureDisintegrator feautureDisintegrator = new FeatureDisintegrator(this,
						new DownloadFolder(new File(Kernel.getInstance().getDownloadFolder()), false));

				// Uses the installed version if there is one; otherwise it takes the version whose
				// download is active or paused, which matches the condition used when the menu was
				// built.
				FeatureVersion featureToDelete = (itemToDelete.getInstalledFeatureVersion() != null ? itemToDelete
						.getInstalledFeatureVersion() : itemToDelete
						.getFeatureVersionWithAnActiveOrPausedDownloadStatus());
				// A failed disintegrate is only printed, so the file and database deletion below
				// still runs.
				try {
					feautureDisintegrator.disintegrate(featureToDelete);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					feautureDisintegrator.delete(featureToDelete);
					FeatureDBAccess db = new FeatureDBAccess();
					// cascadedDelete removes the version's rows, and the in-memory status is then
					// set to Unknown so the object agrees with the database.
					db.cascadedDelete(featureToDelete);
					featureToDelete.setStatus(FeatureVersion.DownloadStatus.Unknown);
				} catch (Exception e) {
					e.printStackTrace();
				}
				updateFreeSpaceTextView();
				adapter.notifyDataSetChanged();
		}
		// Delete is the only case, so every item ends in the super call, whose result is returned.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void reloadDownloads() {
		// With a current account the list is built directly; otherwise the account chooser is
		// opened, with at most one running at a time.
		if (Account.getCurrent() != null) {
			showLicensedFeatures(Account.getCurrent(), featureTypes);
		} else {
			// If we already have a ChooseAccountActivity running, don't start another one
			if (!getChooseAccountActivityStarted()) {
				// No account available -> show account chooser dialog
				showChooseAccountActivity();
			}
		}
	}

	private void showChooseAccountActivity() {
		Intent intent = new Intent(this, ChooseAccountActivity.class);
		// onActivityResult does not check request code 1, so any result is treated as coming from
		// the chooser.
		startActivityForResult(intent, 1);
		setChooseAccountActivityStarted(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		initActionBar();

		// When the chooser returns, onActivityResult runs before onResume, so a newly chosen
		// account arrives here.
		if (nonConfirmedAccount != null) {
			/*
			 * Make the account current if its login works.
			 */
			Account account = nonConfirmedAccount;
			// Cleared first so that a later resume does not check the same account again.
			nonConfirmedAccount = null;
			checkUser(account);
		} else {
			reloadDownloads();
		}
	}

	private void showMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
				.setCancelable(false).setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		// Skipped while finishing so that no dialog is shown on a closing activity; a dialog that
		// is shown is passed to addDialog.
		if (!isFinishing()) {
			Dialog dialog = builder.create();
			dialog.show();
			addDialog(dialog);
		}
	}

	public boolean hasInstalledMap() {
		@SuppressWarnings("unchecked")
		List<Feature> installedMapFeatures = (new FeatureDBAccess()).getVerifiedFeatureVersionsByType(Feature.Type.Map);
		// True as soon as one verified map version exists.
		return !installedMapFeatures.isEmpty();
	}

	private void checkUser(final Account account) {
		// Only one account is checked, so the progress maximum is 1.
		showProgressDialog(1);
		CheckUserTask task = new CheckUserTask(DownloadListActivity.this,
				account, new WebServiceCallback<String>() {
			@Override
			public void onSuccess(Object owner, String response)
			{
				dismissProgressDialog();
				// Only a successful check makes the account current.
				account.makeCurrent();
				showLicensedFeatures(Account.getCurrent(), featureTypes);
			}

			@Override
			public void onError(WebServiceTaskException wste) {
				dismissProgressDialog();
				Log.e( TAG, wste.getMessage(), wste );
				// With finishActivity set to false, the dialog's OK reloads the downloads, which
				// reopens the chooser when no account is current.
				showLicensingErrorDialog(false, wste);
			}
		});

		task.execute();
	}

	private void showLicensingErrorDialog(boolean finishActivity, WebServiceException wse) {
		String message;
		// A null exception selects the generic no-Google-account message; otherwise the exception
		// supplies its own user hint.
		if (wse == null) {
			message = getResources().getString(R.string.dlg_download_error_no_google_account);
		} else {
			message = wse.getUserHint(this);
		}

		final boolean finishActivityInCallback = finishActivity;

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
				.setCancelable(false).setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (finishActivityInCallback) {
							finish();
						} else {
							reloadDownloads();
						}
					}
				});
		if (!isFinishing()) {
			builder.create().show();
		}

	}

	private void showLicensedFeatures(final Account account, List<Feature.Type> featureTypes) {
		// The empty view is set again on each call because the layout may have been recreated.
		downloadableList.setEmptyView(findViewById(android.R.id.empty));

		FeatureDBAccess db = new FeatureDBAccess();
		List<Feature> mapList = db.getAnyFeatureByType(Feature.Type.Map);
		// When the database holds no map in any status, the screen counts as first use and shows a
		// welcome message, worded according to whether essentials are downloaded.
		if (mapList.isEmpty()) {
			boolean downloadEssentials = Application.downloadEssentials();
			if (downloadEssentials) {
				showMessage(getString(R.string.general_first_welcome_message_with_essentials));
			} else {
				showMessage(getString(R.string.general_first_welcome_message));
			}
		}

		// The model is built for the UI language code, for example "de" for a German locale, and
		// for the optional feature type filter.
		model = new FeatureListModel(this, account, getResources().getConfiguration().locale.getLanguage(), featureTypes);
		final int fallbackIcon;
		// The fallback icon follows the title passed in BUNDLE_TITLE: the speaker title selects
		// the speaker icon, and any other title selects the map flag.
		if (getSupportActionBar().getTitle().equals(getString(R.string.dlg_downloader_base_speaker))) {
			fallbackIcon = R.drawable.menue_download_speaker_fallback;
		} else {
			fallbackIcon = R.drawable.menue_download_map_flag_fallback;
		}
		adapter = new FeatureListAdapter(this, R.layout.row_search_result, model, fallbackIcon);
		// The download callback works through the adapter, so it is created after the adapter and
		// handed to the model before the list receives the adapter.
		downloadServiceCallback = new DownloadCallback(this, adapter);
		model.setDownloadCallback(downloadServiceCallback);

		downloadableList.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		Kernel kernel = Kernel.getInstance();
		// Back works normally only when the state controller exists and a map is integrated. With
		// maps but no controller, the intro activity starts instead; with no integrated map, back
		// is ignored.
		if (kernel.getStateController() != null && FeatureIntegrator.countIntegratedMaps() > 0) {
			super.onBackPressed();
		} else if( FeatureIntegrator.countIntegratedMaps() > 0) {
			startIntroActivity();
		}
	}

	@Override
	public void onMenuCloseButtonClicked() {
		Kernel kernel = Kernel.getInstance();
		// Unlike back, close always leaves this screen: it goes to the map view when possible, and
		// otherwise to the intro, even with zero maps.
		if (kernel.getStateController() != null && FeatureIntegrator.countIntegratedMaps() > 0) {
			kernel.RequestAction(StateID.StateMapView, this);
		} else {
			startIntroActivity();
		}
	}

	private void startIntroActivity() {
		Intent intent = new Intent(this, IntroActivity.class);
		// CLEAR_TOP removes the activities above an existing intro instance, combined here with
		// NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void onDownloadFinished(int state) {
		// The state is ignored; invalidating the menu reruns onCreateOptionsMenu, so up navigation
		// appears once a map is installed.
		supportInvalidateOptionsMenu();
	}

	public void showDeviceRetractedMessage() {
		final String msg = getResources().getString(R.string.dlg_intro_licenseExpiredMessage);
		showMessage(msg);
		// The message also stays in the text view after the dialog is dismissed.
		downloadTextview.setText(msg);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Called from ChooseAccountActivity
		setChooseAccountActivityStarted(false);
		// A cancelled chooser leaves nonConfirmedAccount unchanged. On OK, the code expects data
		// to be present, and a Google account name takes precedence over username and password.
		if (resultCode == RESULT_OK) {
			// Account chosen. The account check is done in onResume
			if (data.hasExtra("googleAccountName")) {
				nonConfirmedAccount = new Account(data.getStringExtra("googleAccountName"));
			} else if (data.hasExtra("username")) {
				String user = data.getStringExtra("username");
				String password = data.getStringExtra("password");
				nonConfirmedAccount = new Account(user, password);
			}
		}
	}

	private void showProgressDialog(int numAccounts) {
		// Each call creates a new dialog, and dismissProgressDialog closes only the latest one.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources()
				.getString(R.string.dlg_download_fetching_licenses));
		progressDialog.setMax(numAccounts);
		if (!isFinishing()) {
			progressDialog.show();
		}
	}

	private void dismissProgressDialog() {
		// Dismisses only a dialog that is still showing, and only while the activity is not
		// finishing.
		if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void setChooseAccountActivityStarted(boolean bStarted) {
		chooseAccountActivityStarted = bStarted;
	}

	private boolean getChooseAccountActivityStarted() {
		return chooseAccountActivityStarted;
	}

}

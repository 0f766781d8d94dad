/*
 * Backs a download list with one row per feature, filling each row's name, description, license
 * and size summary, icon, and a download button whose look and action depend on the feature's
 * status. On construction it builds an image cache (memory plus files in a download cache folder
 * on the SD card) with a fallback bitmap. It then checks the key ring online and reloads the model
 * whether or not that check succeeds. Clicking the button reads the status at click time and then
 * pauses an active download, removes a queued one that has not started, or starts a download,
 * registering a license first when the device has no key-ring item for the version. While the
 * model marks a feature as loading, its row shows a spinner instead of the button.
 */
package com.garteren.navigation.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.app.Resolution;
import com.garteren.navigation.app.activity.DownloadListActivity;
import com.garteren.navigation.app.util.AlertDialogFactory;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.model.License;
import com.garteren.navigation.download.webInterface.GetDeviceAttributesTask;
import com.garteren.navigation.download.webInterface.WebServiceCallback;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.KeyRingItem;
import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.exception.DiskFullException;
import com.garteren.navigation.view.FallBackBitmap;
import com.garteren.navigation.view.FileBitmapCache;
import com.garteren.navigation.view.HierarchicalBitmapCache;
import com.garteren.navigation.view.ImageDownloader;
import com.garteren.navigation.view.MemoryBitmapCache;
import com.garteren.navigator.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows come only from the features field, which getCount, getItem and getItemId read, so the list
 * shown is whatever refreshModel last copied from the model.
 */
public class FeatureListAdapter extends ArrayAdapter<Feature> {

	private static final String   TAG        = "FeatureListAdapter";

	/**
	 * Serves as the context for inflating rows, reading resources and building dialogs, and its
	 * isFinishing check guards each dialog show.
	 */
	final DownloadListActivity downloadListActivity;
	private final FeatureListModel model;
	/**
	 * Starts empty, so the list has zero rows until the first successful refresh replaces it with
	 * the model's list.
	 */
	private       List<Feature>    features;
	private final ImageDownloader  imageDownloader;

	/**
	 * Caches key-ring lookups by feature version id for the adapter's lifetime. A null result is
	 * stored too, but SparseArray.get cannot tell it from a missing key, so such versions are
	 * looked up again on each bind.
	 */
	private         SparseArray<KeyRingItem> keyRingItems = new SparseArray<KeyRingItem>();

	private ProgressDialog progressDialog;

	public FeatureListAdapter(DownloadListActivity downloadListActivity, int layout,
			FeatureListModel model, int fallBackResource) {
		super(downloadListActivity, layout);
		this.downloadListActivity = downloadListActivity;
		this.model = model;
		this.features = new ArrayList<Feature>();

		// The file cache and the fallback bitmap both receive this same path.
		final String cache_path =
				Kernel.getInstance().getSdCardPath() + "/download/cache/";
		// Combines the memory cache and the file cache into one image cache; the fallback built
		// from fallBackResource is handed to the downloader as a separate source.
		HierarchicalBitmapCache imageCache = new HierarchicalBitmapCache(
				new MemoryBitmapCache(),
				new FileBitmapCache(cache_path));
		FallBackBitmap backupImageCache = new FallBackBitmap(
				downloadListActivity.getResources(),
				fallBackResource,
				cache_path);

		this.imageDownloader = new ImageDownloader(imageCache, backupImageCache);

		// The load starts inside the constructor, so its callbacks can arrive after construction
		// and update the list asynchronously.
		fetchContent();
	}

	/**
	 * Runs the online key-ring check, which can delete invalid licenses. Both outcomes lead to
	 * refreshModel, so the list still loads when the check fails, for example offline. The list of
	 * deleted ids is not used here.
	 */
	private void fetchContent() {
		KeyRingValidator.checkOnlineAndDeleteInvalid(new WebServiceCallback<List<Integer>>() {
			@Override
			public void onSuccess(Object result, List<Integer> deletedLicenses) throws WebServiceTaskException {
				refreshModel();
			}

			@Override
			public void onError(WebServiceTaskException e) {
				refreshModel();
			}
		});
	}

	/**
	 * Asks the model to reload. On success it replaces the features and redraws the rows. On error
	 * it shows a message to the user unless the current activity is paused.
	 */
	private void refreshModel() {
		model.refresh(new WebServiceCallback<List<Feature>>() {
			@Override
			public void onSuccess(Object taskid, List<Feature> result) {
				// An empty result for a logged-in account with no installed map triggers a
				// device-attributes request. It shows the retracted-device message only when the
				// server flags the device as retracted, and its errors are ignored.
				if (result.isEmpty() && Account.getCurrent() != null && !downloadListActivity.hasInstalledMap()) {
					GetDeviceAttributesTask getDeviceAttributesTask = new GetDeviceAttributesTask(downloadListActivity, Account.getCurrent(), new WebServiceCallback<GetDeviceAttributesTask.DeviceAttributes>() {
								@Override
								public void onSuccess(Object result, GetDeviceAttributesTask.DeviceAttributes deviceAttributes) throws WebServiceTaskException {
									if (deviceAttributes.deviceRetracted) {
										downloadListActivity.showDeviceRetractedMessage();
									}
								}

								@Override
								public void onError(WebServiceTaskException exception) {

								}
							}
					);
					getDeviceAttributesTask.execute();
				}
				// Reads the list from the model after the refresh rather than using the callback's
				// result list.
				features = model.getFeatures();
				notifyDataSetChanged();
				// The automatic updater is started only after the new list has been shown, and
				// only when allowed.
				if (!AutoFeatureUpdater.allowed())
					return;
				AutoFeatureUpdater.start(model);
			}

			@Override
			public void onError(WebServiceTaskException e) {
				Log.e(TAG, "An error occured in the fetchContent() method: " + e.getMessage(), e);
				Kernel kernel = Kernel.getInstance();
				// The dialog is built on the kernel's current activity, which may differ from
				// downloadListActivity. No dialog is shown while that activity is paused, and none
				// is shown while the list activity is finishing.
				Activity currentActivity = kernel.getCurrentActivity();
				if (kernel.isCurrentActivityPaused())
					return;
				AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
				builder.setMessage(e.getUserHint(currentActivity));
				builder.setPositiveButton(R.string.general_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				builder.setCancelable(false);

				if (!downloadListActivity.isFinishing())
					builder.create().show();

			}
		});
	}


	@Override
	public int getCount() {
		return features.size();
	}

	@Override
	public Feature getItem(int position) {
		return features.get(position);
	}

	/**
	 * Returns 0 for a null entry, otherwise the feature id, so a row keeps the same id across
	 * refreshes as long as its feature is still present.
	 */
	@Override
	public long getItemId(int position) {
		Feature item = features.get(position);
		if (item == null)
			return 0;
		return item.getFeatureId();
	}

	/**
	 * Does a linear scan and returns the first feature that owns the given version id, or null
	 * when none does.
	 */
	public Feature getFeatureByFeatureVersionId(int featureVersionId) {
		for (Feature feature : features)
			if (feature.hasFeatureVersionWithId(featureVersionId))
				return feature;
		return null;
	}

	/**
	 * Uses meta_file_id=1 for every icon. For example, version 17 at a resolution whose id is 2
	 * yields DOWNLOAD_SERVER_URL followed by
	 * "downloadService/downloadMeta?feature_version_id=17&meta_file_id=1&resolution=2".
	 */
	private static String getIconUrl(FeatureVersion fv, Resolution resolution) {
		return ApplicationConstants.DOWNLOAD_SERVER_URL + "downloadService/downloadMeta?feature_version_id="
				+ fv.getFeatureVersionId() + "&meta_file_id=1&resolution=" + resolution.getId();
	}

	/**
	 * Sets the icon, button and progress widgets of a possibly recycled row from the feature's
	 * status and then from the model's loading set.
	 */
	public void alterView(ViewHolder holder, final int position) {

		final Feature feature = features.get(position);
		Resolution resolution = Resolution.fromContext(downloadListActivity);

		imageDownloader.download(getIconUrl(feature.getAnyFeatureVersion(), resolution), holder.icon);

		// Recycled rows keep the previous feature's settings, so the listener, clickability,
		// enabled state and alpha are reset first. Branches that attach no listener leave the
		// button without one for this bind.
		holder.downloadButton.setOnClickListener(null);
		holder.downloadButton.setClickable(true);
		holder.downloadButton.setEnabled(true);
		holder.downloadButton.setAlpha(255);



		switch (feature.getStatus()) {
			case Installed:
				holder.downloadButton.setImageResource(R.drawable.menue_download_map_ok);
				holder.stateDescription.setText(R.string.dlg_downloader_installed);
				holder.description.setVisibility(View.VISIBLE);
				holder.progressDescription.setVisibility(View.GONE);
				holder.downloadProgressBar.setVisibility(View.GONE);

				break;
			// A listener is attached here, but the click handler returns at once for this status.
			case ToBeIntegrated:
				holder.downloadButton.setImageResource(R.drawable.menue_download_map_qeue);
				holder.stateDescription.setText(R.string.dlg_downloader_to_be_integrated);
				holder.description.setVisibility(View.GONE);
				holder.progressDescription.setVisibility(View.VISIBLE);
				holder.downloadProgressBar.setVisibility(View.VISIBLE);
				setDownloadButtonOnClickListener(feature, holder.downloadButton, position);
				setProgressViews(feature.getFeatureVersionWithAnActiveOrPausedDownloadStatus(),
						holder.progressDescription,
						holder.downloadProgressBar);
				break;
			case Downloading:
				holder.downloadButton.setImageResource(R.drawable.menue_download_map_pause);
				holder.stateDescription.setText(R.string.dlg_downloader_loading);
				holder.description.setVisibility(View.GONE);
				holder.progressDescription.setVisibility(View.VISIBLE);
				holder.downloadProgressBar.setVisibility(View.VISIBLE);
				setDownloadButtonOnClickListener(feature, holder.downloadButton, position);
				setProgressViews(feature.getFeatureVersionWithAnActiveOrPausedDownloadStatus(),
						holder.progressDescription,
						holder.downloadProgressBar);
				break;
			// Neither branch attaches a listener, so after the reset above a queued row's button
			// has none for this bind.
			case Queued:
				FeatureVersion featureVersion = feature.getFeatureVersionWithAnActiveOrPausedDownloadStatus();
				// A missing version counts as progress 0, and the cast truncates. With progress
				// above zero the row shows the bar; otherwise it shows the plain description.
				int progress = featureVersion != null ? (int) (Application.getFeatureDBAccess().getBlockProgress(featureVersion.getFeatureVersionId())) : 0;
				if (progress > 0) {
					holder.downloadButton.setImageResource(R.drawable.menue_download_map_qeue);
					holder.stateDescription.setText(R.string.dlg_downloader_queued);
					holder.description.setVisibility(View.GONE);
					holder.progressDescription.setVisibility(View.VISIBLE);
					holder.downloadProgressBar.setVisibility(View.VISIBLE);
					setProgressViews(featureVersion,
							holder.progressDescription,
							holder.downloadProgressBar);
				}
				else {
					holder.downloadButton.setImageResource(R.drawable.menue_download_map_qeue);
					holder.stateDescription.setText(R.string.dlg_downloader_queued);
					holder.description.setVisibility(View.VISIBLE);
					holder.progressDescription.setVisibility(View.GONE);
					holder.downloadProgressBar.setVisibility(View.GONE);
				}

				break;
			case Disconnected:
				holder.downloadButton.setImageResource(R.drawable.menue_download_map_play);
				holder.stateDescription.setText(R.string.dlg_downloader_disconnected);
				holder.description.setVisibility(View.GONE);
				holder.progressDescription.setVisibility(View.VISIBLE);
				holder.downloadProgressBar.setVisibility(View.VISIBLE);
				setDownloadButtonOnClickListener(feature, holder.downloadButton, position);
				setProgressViews(feature.getFeatureVersionWithAnActiveOrPausedDownloadStatus(),
						holder.progressDescription,
						holder.downloadProgressBar);
				break;
			// Clickable and enabled were already set by the reset, and no listener is attached in
			// this branch.
			case NoConnection:
				holder.downloadButton.setImageResource(R.drawable.menue_download_map_play);
				holder.downloadButton.setClickable(true);
				holder.downloadButton.setEnabled(true);
				holder.stateDescription.setText(R.string.dlg_downloader_no_connection);
				holder.description.setVisibility(View.VISIBLE);
				holder.progressDescription.setVisibility(View.GONE);
				holder.downloadProgressBar.setVisibility(View.GONE);

				break;
			case Paused:
				holder.downloadButton.setImageResource(R.drawable.menue_download_map_play);
				holder.stateDescription.setText(R.string.dlg_downloader_paused);
				holder.description.setVisibility(View.GONE);
				holder.progressDescription.setVisibility(View.VISIBLE);
				holder.downloadProgressBar.setVisibility(View.VISIBLE);
				setProgressViews(feature.getFeatureVersionWithAnActiveOrPausedDownloadStatus(),
						holder.progressDescription,
						holder.downloadProgressBar);
				setDownloadButtonOnClickListener(feature, holder.downloadButton, position);
				break;
			// Appends the superseding version's name unless it is null or the literal text "null"
			// in any case. For example, a name "v5" gives the superseded text followed by " v5".
			case Updatable:
				holder.downloadButton.setImageResource(R.drawable.menue_download_map_update);
				String supersededText = downloadListActivity.getResources().getString(R.string.dlg_downloader_superseded);
				String supersedingVersionName = feature.getSupersedingFeatureVersion().getVersionName();
				if (supersedingVersionName != null && !supersedingVersionName.equalsIgnoreCase("null")) {
					supersededText += " " + supersedingVersionName;
				}
				holder.stateDescription.setText(supersededText);
				holder.description.setVisibility(View.VISIBLE);
				holder.progressDescription.setVisibility(View.GONE);
				holder.downloadProgressBar.setVisibility(View.GONE);
				setDownloadButtonOnClickListener(feature, holder.downloadButton, position);
				break;
			// The button is disabled and drawn at alpha 50 of 255, so it looks dimmed and no
			// listener is attached. The next case does the same.
			case NoMoreLicenses:
				holder.downloadButton.setImageResource(R.drawable.menue_download_map_add);
				holder.downloadButton.setClickable(false);
				holder.downloadButton.setEnabled(false);
				holder.downloadButton.setAlpha(50);
				holder.stateDescription.setText(R.string.dlg_downloader_no_more_licenses);
				holder.description.setVisibility(View.VISIBLE);
				holder.progressDescription.setVisibility(View.GONE);
				holder.downloadProgressBar.setVisibility(View.GONE);
				break;
			case NoLicenseAvailable:
				holder.downloadButton.setImageResource(R.drawable.menue_download_map_add);
				holder.downloadButton.setClickable(false);
				holder.downloadButton.setEnabled(false);
				holder.downloadButton.setAlpha(50);
				holder.stateDescription.setText(R.string.dlg_downloader_no_license_available);
				holder.description.setVisibility(View.VISIBLE);
				holder.progressDescription.setVisibility(View.GONE);
				holder.downloadProgressBar.setVisibility(View.GONE);
				break;
			// Every status not listed above is shown as not installed, with an add button that can
			// start a download.
			default:
				holder.downloadButton.setImageResource(R.drawable.menue_download_map_add);
				holder.stateDescription.setText(R.string.dlg_downloader_not_installed);
				holder.description.setVisibility(View.VISIBLE);
				holder.progressDescription.setVisibility(View.GONE);
				holder.downloadProgressBar.setVisibility(View.GONE);
				setDownloadButtonOnClickListener(feature, holder.downloadButton, position);
				break;
		}

		// Applied after the switch, so a pending model request overrides any status layout.
		// INVISIBLE keeps the button's space, so the spinner takes its place without shifting the
		// row.
		if (model.isLoading(feature.getFeatureId())) {
			holder.downloadButton.setVisibility(View.INVISIBLE);
			holder.loadingProgressBar.setVisibility(View.VISIBLE);
		} else {
			holder.downloadButton.setVisibility(View.VISIBLE);
			holder.loadingProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The listener keeps the feature object and reads its status at click time, not the status it
	 * had when the row was bound.
	 */
	private View.OnClickListener getOnClickListener(final Feature feature, final int position) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// These statuses offer no action, so the click is ignored.
				if (feature.getStatus() == Feature.Status.Installed
						|| feature.getStatus() == Feature.Status.ToBeIntegrated
						|| feature.getStatus() == Feature.Status.NoMoreLicenses
						|| feature.getStatus() == Feature.Status.NoLicenseAvailable)
					return;
				if (feature.getStatus() == Feature.Status.Queued) {
					FeatureVersion featureVersionWithBlockProgress = feature.getFeatureVersionWithAnActiveOrPausedDownloadStatus();
					// A queued feature with no active or paused version is left untouched and only
					// logged.
					if (featureVersionWithBlockProgress == null) {
						Log.i(TAG, "feature.getStatus() == Queued and featureVersion is null, possible raceCondition");
						return;
					}

					int progress = (int) (Application.getFeatureDBAccess()
							.getBlockProgress(featureVersionWithBlockProgress.getFeatureVersionId()));
					// Block progress above zero means part of the data exists, so the download is
					// paused and the row shows the loading spinner.
					if (progress > 0) {
						// Pause Download of a partially downloaded, but else not started feature
						model.addInLoadingFeatureList(feature.getFeatureId(), true);
						model.pauseDownload(featureVersionWithBlockProgress);
						notifyDataSetChanged();
					} else {
						// remove zip content for a selected feature in status Queued
						FeatureDisintegrator disintegrator = new FeatureDisintegrator(
								downloadListActivity,
								new DownloadFolder(new File(Kernel.getInstance().getDownloadFolder()), false));
						// For a queued feature with no progress, the installed version is removed
						// if there is one, otherwise the queued version. Each step catches and
						// prints its own exceptions, so deletion is still tried when
						// disintegration fails.
						try {
							if (feature.getInstalledFeatureVersion() != null) {
								disintegrator.disintegrate(feature.getInstalledFeatureVersion());
							} else {
								disintegrator.disintegrate(featureVersionWithBlockProgress);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							// Deletes the files, resets the version status to Unknown, and removes
							// its database records in cascade.
							FeatureVersion fv = feature.getInstalledFeatureVersion() != null
									? feature.getInstalledFeatureVersion() : featureVersionWithBlockProgress;
							disintegrator.delete(fv);
							fv.setStatus(FeatureVersion.DownloadStatus.Unknown);
							new FeatureDBAccess().cascadedDelete(fv);
						} catch (Exception e) {
							e.printStackTrace();
						}
						notifyDataSetChanged();
					}
				}

				// Reached after the Queued handling as well as for the other statuses. A version
				// that is Downloading is paused, the row shows the spinner, and nothing new is
				// started.
				final FeatureVersion featureVersionWithBlockProgess = feature.getFeatureVersionWithDownloadStatus(FeatureVersion.DownloadStatus.Downloading);
				if (featureVersionWithBlockProgess != null) {
					model.addInLoadingFeatureList(feature.getFeatureId(), true);
					model.pauseDownload(featureVersionWithBlockProgess);
					notifyDataSetChanged();
					return;
				}

				// The connection check uses the WLAN-only setting and whether WLAN is allowed by
				// RI.
				boolean forceWLAN = Utils.forceWLANForDownloads();
				boolean isWLANAllowedByMDM = Application.isWLANAllowedByRI();
				if (!Utils.connectionIsValid(forceWLAN, isWLANAllowedByMDM)) {

					int stringId;
					// When WLAN is forced but not allowed, a specific message is shown; any other
					// invalid connection gets the generic no-connection message.
					if (forceWLAN && !isWLANAllowedByMDM)
						stringId = R.string.dlg_download_error_no_connection_wlan_disabled_by_ri;
					else
						stringId = R.string.dlg_download_error_no_connection;

					AlertDialog dialog = new AlertDialog.Builder(downloadListActivity)
							.setMessage(stringId)
							.setCancelable(false)
							.setPositiveButton(R.string.general_ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									}).create();

					if (!downloadListActivity.isFinishing())
						dialog.show();

				} else {
					onStartDownloadClicked(feature, position);
				}
			}
		};
	}

	/**
	 * Asks the model whether the version fits, with 0 as the extra argument. On failure it shows a
	 * disk-full dialog (unless the activity is finishing) and returns false, and callers then skip
	 * startDownload.
	 */
	private boolean checkAvailableSpace(FeatureVersion featureVersion) {
		if (!model.checkAvailableSpace(featureVersion, 0)) {
			AlertDialog alert = AlertDialogFactory.createAlertDialog(downloadListActivity,
					R.string.popup_app_diskFull_title,
					R.string.dlg_download_start_diskFull_message,
					false);
			if (!downloadListActivity.isFinishing())
				alert.show();
			return false;
		}
		return true;
	}

	/**
	 * Tries three sources in order. A Paused version resumes with no license argument. A
	 * superseding version uses its own registered license. Otherwise the user picks among the
	 * downloadable versions and a license through AmbiguousLicenseHandler, and cancelling does
	 * nothing.
	 */
	private void onStartDownloadClicked(Feature feature, final int position) {
		// Start Download of a partially downloaded, but else not started feature
		FeatureVersion featureVersion = feature.getFeatureVersionWithDownloadStatus(FeatureVersion.DownloadStatus.Paused);
		if (featureVersion != null) {
			registerFeatureVersionAndStartDownload(position, featureVersion, null);
			return;
		}

		FeatureVersion superseding = feature.getSupersedingFeatureVersion();
		if (superseding != null) {
			registerFeatureVersionAndStartDownload(position, superseding, superseding.getRegisteredLicense());
			return;
		}

		List<FeatureVersion> downloadableFeatureVersions = feature.getDownloadableFeatureVersions();
		// With nothing to download, a Disconnected version triggers a model refresh; otherwise the
		// click is only logged.
		if (downloadableFeatureVersions.isEmpty()) {
			FeatureVersion anyFeatureVersion = feature.getAnyFeatureVersion();
			if (anyFeatureVersion != null && anyFeatureVersion.getStatus() == FeatureVersion.DownloadStatus.Disconnected) {
				// if ab error occured during a download, e.g. the disconnected-status,
				// this feature should also be refreshed from the server to enable reloading
				refreshModel();
			}

			Log.i(TAG, "onStartDownloadClicked and no Downloadable FeatureVersion found");
		} else {
			new AmbiguousLicenseHandler(downloadListActivity).onAmbiguousVersion(downloadableFeatureVersions, new AmbiguousLicenseHandler.AmbiguousLicenseHandlerCallback() {
				@Override
				public void licenseSelected(License selectedLicense, FeatureVersion selectedFV) {
					registerFeatureVersionAndStartDownload(position, selectedFV, selectedLicense);
				}

				@Override
				public void onUserCanceled() {
					// There is nothing to do here
				}
			});
		}
	}

	/**
	 * The key ring is looked up by device id, current date and version id. An existing item is
	 * attached and the download starts at once. Without one, the feature is marked loading and a
	 * license is registered first, with the callbacks below finishing the work.
	 */
	private void registerFeatureVersionAndStartDownload(final int position,
			final FeatureVersion downloadableFeatureVersion,
			final License License) {
		final int featureId = downloadableFeatureVersion.getFeatureAttributes().id;

		int currentDate = Utils.getCurrentDate();
		final KeyRingItem keyRingItem = Kernel.getInstance()
				.getKeyRingManager().getKeyRingItemByFeatureVersionId(Utils.getDeviceId(),
						currentDate,
						downloadableFeatureVersion.getFeatureVersionId());

		if (keyRingItem == null) {
			model.addInLoadingFeatureList(featureId, true);
			notifyDataSetChanged();

			model.requestRegistrationForFeature(downloadableFeatureVersion, License,
					new FeatureRegistrar.FeatureRegistrarCallback() {
						@Override
						public void onProgress(Object taskId, FeatureVersion registeredFeatureVersion,
								KeyRingItem keyRingItem, int done, int total) {
							// When the application says essentials are due, it records them as
							// downloaded and starts the essentials loader without UI, before this
							// version's own download begins.
							if (Application.downloadEssentials()) {
								Application.setEssentialsDownloaded();
								AutoEssentialsLoader.startWithoutUI(model);
							}

							if (checkAvailableSpace(registeredFeatureVersion)) {
								model.startDownload(registeredFeatureVersion);
							}

							// Clears the loading mark without redrawing; onFinished calls
							// notifyDataSetChanged once registration ends.
							model.addInLoadingFeatureList(featureId, false);
						}

						@Override
						public void onFinished(List<WebServiceTaskException> exceptions) {
							notifyDataSetChanged();
						}

						@Override
						public void onError(FeatureVersion registeredFeatureVersion,
								WebServiceTaskException e) {
							// Clears the loading mark and redraws first, so the spinner disappears
							// even when no dialog is shown. While the current activity is paused,
							// the error is only logged.
							model.addInLoadingFeatureList(featureId, false);
							notifyDataSetChanged();
							Kernel kernel = Kernel.getInstance();
							Activity currentActivity = kernel.getCurrentActivity();
							if (kernel.isCurrentActivityPaused()) {
								Log.e(TAG, "An error occured in background: " + e.getMessage(), e);
								return;
							}

							String message;
							// A disk-full cause gets the disk-full text; any other error uses the
							// exception's user hint.
							if (e.getCause() instanceof DiskFullException)
								message = currentActivity.getResources().getString(R.string.popup_app_diskFull_message);
							else
								message = e.getUserHint(downloadListActivity);

							String featureName = downloadableFeatureVersion
									.getFeatureAttributes().name;
							// A version without a name is reported under the preinstalled-feature
							// label.
							if (featureName == null)
								featureName = downloadListActivity.getResources().getString(
										R.string.dlg_download_preinstalled_feature);

							// The could-not-register template is filled with the feature name,
							// then the specific message is appended after a space.
							message = String.format(currentActivity
											.getResources()
											.getString(R.string.dlg_download_error_could_not_register),
									featureName)
									+ " " + message;

							AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
							builder.setCancelable(false)
									.setTitle(R.string.popup_activity_warning)
									.setMessage(message)
									.setPositiveButton(R.string.general_ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
												}
											});

							if (!downloadListActivity.isFinishing())
								builder.create().show();
						}

						@Override
						public void onCanceled() {
							model.addInLoadingFeatureList(featureId, false);
							notifyDataSetChanged();
						}
					});

		} else {
			// Attaches the found key-ring item to the version before checking space and starting
			// the download.
			downloadableFeatureVersion.setKeyRingItem(keyRingItem);
			if (checkAvailableSpace(downloadableFeatureVersion)) {
				model.startDownload(downloadableFeatureVersion);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Set the onclick action listener
	 */
	private void setDownloadButtonOnClickListener(final Feature feature,
			ImageView downloadButton,
			final int position) {
		downloadButton.setOnClickListener(getOnClickListener(feature, position));

	}

	/**
	 * Requires a non-null version. The bar's maximum is the version size and its progress is the
	 * stored block progress, which the code treats as the same unit. For example, size 1000 and
	 * progress 250 fill a quarter of the bar, and DownloadService builds the matching text.
	 */
	private void setProgressViews(FeatureVersion featureVersion, TextView progressDescription, ProgressBar downloadProgressBar) {

		int progress = (int) (Application.getFeatureDBAccess().getBlockProgress(featureVersion.getFeatureVersionId()));
		int featureSize = featureVersion.getSize();
		downloadProgressBar.setMax(featureSize);
		downloadProgressBar.setProgress(progress);
		progressDescription.setVisibility(View.VISIBLE);
		progressDescription.setText(DownloadService.getProgressText(progress, featureSize));
	}

	/**
	 * Reuses convertView and its tagged ViewHolder when one is given, otherwise inflates a row and
	 * tags it. It builds the name and description text, then leaves the status widgets to
	 * alterView.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (features.isEmpty())
			return null;

		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(downloadListActivity).inflate(
					R.layout.download_list_item, null, true);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Feature feature = features.get(position);

		String name = feature.getName();
		// A missing name falls back to the preinstalled-feature label, with its first character
		// upper-cased. This assumes the label is not empty.
		if (name == null) {
			name = downloadListActivity.getResources().getString(R.string.dlg_download_preinstalled_feature);
			// Capitalize the first letter
			name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		}

		String description = feature.getDescription();
		if (description == null) {
			description = downloadListActivity.getResources().getString(R.string.dlg_download_no_description);
		}

		Feature.Status featureStatus = feature.getStatus();
		// Installed and updatable features show their installed version's name and a license
		// summary from the key ring; the other statuses show only the size.
		if (featureStatus == Feature.Status.Installed || featureStatus == Feature.Status.Updatable) {
			FeatureVersion fv = feature.getInstalledFeatureVersion();
			int fvID = fv.getFeatureVersionId();
			int currentDate = Utils.getCurrentDate();
			String versionName = fv.getVersionName();
			// The version name is added after ". " when there is already description text, and
			// skipped when it is null or the text "null".
			if (versionName != null && !versionName.equalsIgnoreCase("null")) {
				if (!description.isEmpty()) {
					description += ". ";
				}
				description += versionName;
			}
			KeyRingItem keyRingItem = keyRingItems.get(fvID);
			if (keyRingItem == null) {
				keyRingItem = Kernel.getInstance()
						.getKeyRingManager()
						.getKeyRingItemByFeatureVersionId(Utils.getDeviceId(),
								currentDate,
								fvID);
				keyRingItems.put(fvID, keyRingItem);
			}
			if (keyRingItem != null) {
				// The gap between the expiry date and the current date is divided by 86400, so it
				// is treated as seconds and truncated to whole days. For example, a gap of 200000
				// gives 2.31, which becomes 2.
				if (keyRingItem.hasExpirationDate()) {
					double expiration = keyRingItem.getExpireDate();
					double today = currentDate;
					int daysRest = (int) ((expiration - today) / 3600.0 / 24.0);
					// The license summary is added only when the version has a positive size; the
					// same holds in the branches below.
					if (fv.getSize() > 0) {

						String statusDescriptionTemplate = downloadListActivity.getResources()
								.getString(R.string.dlg_download_license_status_days_left);
						String licenseStatus = String.format(statusDescriptionTemplate, daysRest);
						String size = Utils.getRoundedMegaBytes(fv.getSize());
						description += " (" + licenseStatus + ", " + size + ") ";
					}

				} else {
					if (fv.getSize() > 0) {
						String licenseStatus = downloadListActivity.getResources()
								.getString(R.string.dlg_download_license_status_unlimited);
						String size = Utils.getRoundedMegaBytes(fv.getSize());
						description += " (" + licenseStatus + ", " + size + ") ";
					}
				}
			} else {
				if (fv.getSize() > 0) {
					String licenseStatus = downloadListActivity.getResources()
							.getString(R.string.dlg_download_license_status_expired);
					String size = Utils.getRoundedMegaBytes(fv.getSize());
					description += " (" + licenseStatus + ", " + size + ") ";
				}
			}
		} else if (feature.getAnyFeatureVersion().getSize() > 0) {
			String size = Utils.getRoundedMegaBytes(feature.getAnyFeatureVersion().getSize());
			description += " (" + size + ") ";
		}

		holder.text.setText(name);
		holder.description.setText(description);

		alterView(holder, position);

		return view;
	}

	/**
	 * the view holder
	 *
	 */
	private static class ViewHolder {
		public TextView text;
		public TextView description;
		public TextView progressDescription;

		public ProgressBar downloadProgressBar;
		public ProgressBar loadingProgressBar;

		public ImageView downloadButton;
		public ImageView icon;

		public TextView stateDescription;

		/**
		 * Looks up each child view once per inflated row, so later binds of a recycled row reuse
		 * these references instead of searching again.
		 */
		public ViewHolder(View view) {
			this.text = (TextView) view.findViewById(R.id.featureName);
			this.description = (TextView) view.findViewById(R.id.productDescription);

			this.downloadButton = (ImageView) view.findViewById(R.id.downloadButton);
			this.progressDescription = (TextView) view.findViewById(R.id.progressDescription);
			this.stateDescription = (TextView) view.findViewById(R.id.stateDescription);
			this.downloadProgressBar = (ProgressBar) view.findViewById(R.id.downloadProgressBar);
			this.loadingProgressBar = (ProgressBar) view.findViewById(R.id.loadingProgressBar);
			this.icon = (ImageView) view.findViewById(R.id.featureIcon);

		}
	}

}

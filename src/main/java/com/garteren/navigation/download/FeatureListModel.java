/*
 * Keeps the feature list shown by the download screen and drives downloads for it. refresh asks
 * the download service to connect, requests licensed features from the web service, and hands the
 * answer (or an empty list plus the exception) to setStateOfFeatureVersions. That method merges
 * features found in the download folder with licensed ones in featureMap, attaches key ring items,
 * and rebuilds the sorted and type-filtered lists. Download events arrive through
 * downloadMessageHandler, whose callbacks update the matching version's status and waiting flag,
 * persist it on stop or error, and then forward to the listener set by setDownloadCallback.
 * Version lookups search sortedFeatures, so they find nothing until a refresh has completed.
 */
package com.garteren.navigation.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.StatFs;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.activity.DownloadListActivity;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.model.License;
import com.garteren.navigation.download.webInterface.ConnectionAbortedException;
import com.garteren.navigation.download.webInterface.DownloadException;
import com.garteren.navigation.download.webInterface.FetchLicensedProductsTask;
import com.garteren.navigation.download.webInterface.LicenseExpiredDuringDownloadException;
import com.garteren.navigation.download.webInterface.WebServiceCallback;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.KeyRingItem;
import com.garteren.navigation.segin.KeyRingManager;
import com.garteren.navigator.app.R;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Model for DownloadListActivity.
 * Holds a list with features to be shown, communicates with webservice and database on operations like download/pause.
 * 
 */
public class FeatureListModel {
	
	private static final String TAG = FeatureListModel.class.getSimpleName();
	
	/**
	 * Cached from the first StatFs read in checkAvailableSpace; zero means it has not been read
	 * yet.
	 */
	private long blockSize = 0;

    /**
     * Listener set by setDownloadCallback; while it is null the handler callbacks below only
     * update model state.
     */
    private DownloadMessageHandler.DownloadProgressCallBack downloadCallback;

    /**
     * Receives download events for feature versions by id. Each callback first updates the
     * in-memory version and its feature's waiting-for-confirmation flag, then forwards the event
     * unchanged to downloadCallback.
     */
    private Handler downloadMessageHandler = new DownloadMessageHandler(new DownloadMessageHandler.DownloadProgressCallBack() {

        @Override
        public void onProgress(int downloadFeatureVersionId, int downloadedBytes, int totalBytes) {
			FeatureVersion featureVersion = getFeatureVersionWithId(downloadFeatureVersionId);
			// Versions not in sortedFeatures, for example before the first refresh, are skipped,
			// but the event is still forwarded.
			if (featureVersion != null) {
				featureVersion.setStatus(FeatureVersion.DownloadStatus.Downloading);
			}

            if (downloadCallback != null) {
                downloadCallback.onProgress(downloadFeatureVersionId, downloadedBytes, totalBytes);
            }
        }

        @Override
        public void onFinished(int downloadFeatureVersionId) {
			FeatureVersion featureVersion = getFeatureVersionWithId(downloadFeatureVersionId);
			if (featureVersion != null) {
				// Clears the waiting flag for the whole feature, keyed by feature attribute id, so
				// isLoading returns false for it.
				featureIDsWaitingForActionConfirmation.put(featureVersion.getFeatureAttributes().id, false);
				featureVersion.setStatus(FeatureVersion.DownloadStatus.Installed);
			}

            if (downloadCallback != null) {
                downloadCallback.onFinished(downloadFeatureVersionId);
            }
        }

        @Override
        public void onError(int downloadFeatureVersionId, Exception e) {
            FeatureVersion featureVersion = getFeatureVersionWithId(downloadFeatureVersionId);
			if (featureVersion != null) {
				FeatureVersion.DownloadStatus status = getNewFeatureVersionStatusOnError(e);
				
				featureIDsWaitingForActionConfirmation.put(featureVersion.getFeatureAttributes().id, false);
				featureVersion.setStatus(status);
				
                // Unlike onProgress and onFinished, error outcomes are written to the database,
                // feature first and then the version.
                FeatureDBAccess featureDBAccess = new FeatureDBAccess();
                featureDBAccess.persistFeature(featureVersion.getFeatureAttributes());
                featureDBAccess.persistFeatureVersion(featureVersion);
            }

            if (downloadCallback != null) {
                downloadCallback.onError(downloadFeatureVersionId, e);
            }
        }

        @Override
        public void onStopped(int downloadFeatureVersionId) {
			FeatureVersion featureVersion = getFeatureVersionWithId(downloadFeatureVersionId);
			if (featureVersion != null) {
				featureIDsWaitingForActionConfirmation.put(featureVersion.getFeatureAttributes().id, false);
                featureVersion.setStatus(FeatureVersion.DownloadStatus.Paused);

                FeatureDBAccess featureDBAccess = new FeatureDBAccess();
                featureDBAccess.persistFeature(featureVersion.getFeatureAttributes());
                featureDBAccess.persistFeatureVersion(featureVersion);
            }

            if (downloadCallback != null) {
                downloadCallback.onStopped(downloadFeatureVersionId);
            }
        }

        @Override
        public void onNoStateChange(int downloadFeatureVersionId) {
			// Only the waiting flag is cleared; the version's status stays as it was.
			FeatureVersion featureVersion = getFeatureVersionWithId(downloadFeatureVersionId);
			if (featureVersion != null) {
				featureIDsWaitingForActionConfirmation.put(featureVersion.getFeatureAttributes().id, false);
			}

            if (downloadCallback != null) {
                downloadCallback.onNoStateChange(downloadFeatureVersionId);
            }
        }

        // Maps a download failure to a status, checked in this order: an expired license leaves
        // the version Installed; connection aborts, download errors and any exception whose cause
        // is an IOException give Disconnected; anything else gives Paused. For example, a
        // RuntimeException wrapping an IOException yields Disconnected.
        private FeatureVersion.DownloadStatus getNewFeatureVersionStatusOnError(Exception e) {
            if (e instanceof LicenseExpiredDuringDownloadException) {
                return FeatureVersion.DownloadStatus.Installed;
            }
            else if (e instanceof ConnectionAbortedException) {
                return FeatureVersion.DownloadStatus.Disconnected;
            } 
            else if (e instanceof DownloadException) {
                return FeatureVersion.DownloadStatus.Disconnected;
            } 
            else if (e.getCause() instanceof IOException) {
                return FeatureVersion.DownloadStatus.Disconnected;
            } 
            else {
                return FeatureVersion.DownloadStatus.Paused;
            }
        }
    });
	
	
	/**
	 * All known features keyed by feature id, filled from the download folder and from licensed
	 * results. Entries are kept across refreshes, and a later put with the same id replaces the
	 * earlier one.
	 */
	private SparseArray<Feature> featureMap = new SparseArray<Feature>();
	// handles which features are loading or not (waiting for action confirmation)
	private SparseBooleanArray featureIDsWaitingForActionConfirmation = new SparseBooleanArray();

	/**
	 * Every feature in featureMap sorted by name; rebuilt by setSortedFeaturesMember and used for
	 * version lookups.
	 */
	private ArrayList<Feature> sortedFeatures = new ArrayList<Feature>();
	/**
	 * The subset of sortedFeatures whose type is in featureTypes, or a copy of it when
	 * featureTypes is null; getFeatures returns a copy of this list.
	 */
	private ArrayList<Feature> sortedAndFilteredFeatures = new ArrayList<Feature>();
	
	/**
	 * Names are always compared with German collation rules, whatever iso_639_1 holds.
	 */
	private Collator germanCollator;
	private Account account;
	private Context context;
	private Download download;
	private KeyRingManager keyRingManager;
	private String iso_639_1;
	/**
	 * Types to show; null turns off filtering of the sorted list.
	 */
	private final List<Feature.Type> featureTypes;
	
	public FeatureListModel(Context context, Account account, String iso_639_1, List<Feature.Type> featureTypes) {
		this.account = account;
		this.context = context;
		this.iso_639_1 = iso_639_1;
		this.featureTypes = featureTypes;
		germanCollator = Collator.getInstance(Locale.GERMAN);
		download = new DownloadIntentHelper(context);
		keyRingManager = Kernel.getInstance().getKeyRingManager();
	}
	
	/**
	 * Has an effect only when the context is a DownloadListActivity whose layout contains the list
	 * progress bar.
	 */
	public void setLoadingProgressBarVisibility(int visibility) {
		if (context instanceof DownloadListActivity) {
			View view = ((DownloadListActivity) context).findViewById(R.id.list_progressBar);
			if (view != null) {
				view.setVisibility(visibility);
			}
		}
	}
	
	/**
	 * Returns whether free space on the SD card path covers all pending downloads, this version
	 * and size extra bytes. The version's own size is added only when the database has no record
	 * for it; otherwise only the pending total is used. Example: pending 200, a version of 50 not
	 * yet stored and size 10 need 260, which is compared with blockSize times the available
	 * blocks.
	 */
	public boolean checkAvailableSpace(FeatureVersion featureVersion, int size) {
		StatFs stat = new StatFs(Kernel.getInstance().getSdCardPath());
		
		if (blockSize == 0) {
			blockSize = stat.getBlockSize();
		}
		
		// Read on every call, unlike blockSize, because free space changes between calls.
		long availableBlocks = stat.getAvailableBlocks();
		
		FeatureDBAccess featureDBAccess = new FeatureDBAccess();
		
		long sizeNeeded = 0;
		if (featureDBAccess.getFeatureWithFeatureVersion(featureVersion.getFeatureVersionId()) == null) {
			sizeNeeded = featureDBAccess.getTotalSizeToDownload() + featureVersion.getSize();
		} else {
			sizeNeeded = featureDBAccess.getTotalSizeToDownload();
		}

		sizeNeeded += size;

		if (blockSize * availableBlocks >= sizeNeeded) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Merges the results of a licensed-products request into the model, rebuilds the sorted lists,
	 * then reports to the callback. On the error path licensedFeatures is empty and exception is
	 * set, so only local features are added. The callback gets licensedFeatures as received, not
	 * the merged list, and a WebServiceTaskException thrown by its onSuccess is passed to its
	 * onError.
	 */
	public void setStateOfFeatureVersions(
			final WebServiceCallback<List<Feature>> callback,
            final Object caller,
            final List<Feature> licensedFeatures,
            final Exception exception) {
        setLoadingProgressBarVisibility(View.GONE);

		// Local features are loaded first; a local feature replaces any earlier map entry with the
		// same id.
		DownloadFolder localFeatures = new DownloadFolder(new File(Kernel.getInstance().getDownloadFolder()), true, featureTypes);
		for (Feature feature : localFeatures) {
			featureMap.put(feature.getFeatureId(), feature);
		}
		
		int currentDate = Utils.getCurrentDate();
		String deviceId = Utils.getDeviceId();
		
		for (int i = 0; i < featureMap.size(); i++) {
			Feature feature = featureMap.valueAt(i);
			
			SparseArray<FeatureVersion> featureVersions = feature.getFeatureVersions();
			for (int j = 0; j < featureVersions.size(); j++) {
				FeatureVersion featureVersion = featureVersions.valueAt(j);
				
				// Attaches the key ring item valid for this device and today, if there is one. A
				// hash already on the version is kept; otherwise the item's hash is copied onto
				// it.
				KeyRingItem keyRingItem = keyRingManager.getKeyRingItemByFeatureVersionId(deviceId, currentDate, featureVersion.getFeatureVersionId());
				
				if (keyRingItem != null) {
					featureVersion.setKeyRingItem(keyRingItem);
					if (featureVersion.getHash() == null){
						featureVersion.setHash(keyRingItem.getHash());
					}
				}
			}
			
			// When the request failed, a feature with no version holding a key ring item gets
			// NoConnection on all its versions.
			if (exception != null && !feature.hasFeatureVersionWithKeyRingItem()) {
				// we have only features which are on the sd card - so there must have been an
				// exception, because of the license request
				feature.setStatusOnAllFeatureVersions(FeatureVersion.DownloadStatus.NoConnection);
			}
		}
		
		// Licensed features with no local entry are added as they are. Otherwise name, type and
		// description are copied onto the local feature and the version lists are merged.
		for (int i = 0; i < licensedFeatures.size(); i++) {
			Feature licensedFeature = licensedFeatures.get(i);
			Feature localFeature = featureMap.get(licensedFeature.getFeatureId());

			// Application feature without local counterpart: build one from the installed package
			if ((licensedFeature.getType() == Feature.Type.Application) && (localFeature == null)) {
				PackageInfo packageInfo = Application.getPackageInfo();
				// Built from the installed package's versionCode and versionName with status
				// Installed; the other arguments are zero.
				FeatureVersion fv = new FeatureVersion(0, 0, FeatureVersion.DownloadStatus.Installed, packageInfo.versionCode, packageInfo.versionName, 0);

				// create a copy of licensedFeature (name and description are missing)
				localFeature = new Feature(licensedFeature.getFeatureId());
				localFeature.addFeatureVersion(fv);
			}

			if (localFeature == null) {
				featureMap.put(licensedFeature.getFeatureId(), licensedFeature);
			} else {
				copyFeatureAttributes(licensedFeature, localFeature);
                localFeature.mergeFeatureVersions(licensedFeature.getFeatureVersions());
			}
		}
        // Runs before the callback so that getFeatures already reflects the merged state when the
        // callback fires.
        setSortedFeaturesMember();

        if (callback != null) {
            try {
                callback.onSuccess(caller, licensedFeatures);
            } catch (WebServiceTaskException e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        }
	}
	
	/**
	 * Replaces both lists with fresh instances built from the current featureMap.
	 */
	private void setSortedFeaturesMember() {
		this.sortedFeatures = new ArrayList<Feature>();

		// store sorted features in separate list
		for (int i = 0; i < featureMap.size(); i++) {
			this.sortedFeatures.add(featureMap.valueAt(i));
		}
		
		Collections.sort(sortedFeatures, new Comparator<Feature>() {
			
			// Features with a null name sort before named ones; named ones follow German
			// collation, so Ä sorts alongside A.
			@Override
			public int compare(Feature first, Feature second) {
				// put features without name to top
				if (first.getName() == null) {
					return -1;
				} else if (second.getName() == null) {
					return 1;
				}
				
				return germanCollator.compare(first.getName(), second.getName());
			}
		});
		
		if (this.featureTypes != null) {
			this.sortedAndFilteredFeatures = new ArrayList<Feature>();
			for (Feature feature : sortedFeatures) {
				// Filtering uses the type from the feature's attributes.
				if (featureTypes.contains(feature.getAttributes().type)) {
					sortedAndFilteredFeatures.add(feature);
				}
			}
		} else {
			this.sortedAndFilteredFeatures = new ArrayList<Feature>(this.sortedFeatures);
		}
	}
	
	/**
	 * Only type, description and name are copied; the versions are merged separately by the
	 * caller.
	 */
	private void copyFeatureAttributes(Feature sourceFeature, Feature targetFeature) {
		targetFeature.setType(sourceFeature.getType());
		targetFeature.setDescription(sourceFeature.getDescription());
		targetFeature.setName(sourceFeature.getName());
	}
	
	/**
	 * Returns the first version with this id across sortedFeatures, or null. The search walks
	 * every feature, so its cost grows with the list.
	 */
	private FeatureVersion getFeatureVersionWithId(int featureVersionId) {

		for (Feature feature : sortedFeatures) {
			FeatureVersion featureVersion = feature.getFeatureVersionWithId(featureVersionId);
			if (featureVersion != null) {
				return featureVersion;
			}
		}
		
		return null;
	}
	
	/**
	 * Starts an asynchronous refresh. The progress bar shown here is hidden again in
	 * setStateOfFeatureVersions on both success and error.
	 */
	public void refresh(final WebServiceCallback<List<Feature>> callback) {
		download.tryConnectDownloadService(downloadMessageHandler);

		setLoadingProgressBarVisibility(View.VISIBLE);

        // When essentials are downloaded, the server request is not filtered by type, but the
        // shown list is still filtered by featureTypes.
        List<Feature.Type> filterFeatureTypes = Application.downloadEssentials() ? null : this.featureTypes;
		new FetchLicensedProductsTask(context, account, filterFeatureTypes, iso_639_1, new WebServiceCallback<List<Feature>>() {
            @Override
            public void onSuccess(Object caller, List<Feature> result) {
                setStateOfFeatureVersions(callback, caller, result, null);
            }

            @Override
            public void onError(WebServiceTaskException exception) {
                // A failure still updates the model, with no licensed features and the exception,
                // so local features without a key ring item show NoConnection.
                setStateOfFeatureVersions(callback, exception.getCaller(), new ArrayList<Feature>(), exception);
            }
        }).execute();
	}
	
	/**
	 * Uses a new FeatureRegistrar for each call, together with the model's account.
	 */
	public void requestRegistrationForFeature(FeatureVersion featureVersion, License license, FeatureRegistrar.FeatureRegistrarCallback callback) {
		FeatureRegistrar featureRegistrar = new FeatureRegistrar(context);
		featureRegistrar.registerFeatureVersion(featureVersion, license, account, callback);
	}

	/**
	 * Queues a version for download: it is persisted as Queued and then handed to the download
	 * service with this model's handler, so its events come back through the callbacks above.
	 */
	public void startDownload(FeatureVersion featureVersion) {
		FeatureDBAccess featureDBAccess = new FeatureDBAccess();

		File folder = DownloadFolder.getFeatureVersionFolder(new File(Kernel.getInstance().getDownloadFolder()), 
        													 featureVersion.getFeatureAttributes().id,
        													 featureVersion.getFeatureVersionId(),
        													 featureVersion.getFeatureAttributes().type);
	
		// A database record whose folder no longer exists is removed with cascadedDelete first, so
		// the version is stored afresh.
		if (!folder.exists()) {
			if (featureDBAccess.getFeatureWithFeatureVersion(featureVersion.getFeatureVersionId()) != null) {
				featureDBAccess.cascadedDelete(featureVersion);
			}
		}
		
		featureVersion.setStatus(FeatureVersion.DownloadStatus.Queued);
		featureDBAccess.persistFeature(featureVersion.getFeatureAttributes());
		featureDBAccess.persistFeatureVersion(featureVersion);
		
		download.start(downloadMessageHandler, featureVersion);
	}

	public void setDownloadCallback(DownloadMessageHandler.DownloadProgressCallBack callback) {
		this.downloadCallback = callback;
	}

	/**
	 * Null is ignored. The in-memory status is set first, the database is updated only when a
	 * record is found for this version id, and then the service is asked to pause.
	 */
	public void pauseDownload(FeatureVersion featureVersion) {
		if (featureVersion == null) {
			return;
		}
		
		featureVersion.setStatus(FeatureVersion.DownloadStatus.Paused);
		FeatureDBAccess featureDBAccess = new FeatureDBAccess();
		if (featureDBAccess.getFeature(featureVersion.getFeatureVersionId()) != null) {
			featureDBAccess.setStatusOfFeatureVersion(featureVersion.getFeatureVersionId(), FeatureVersion.DownloadStatus.Paused);
		}
		
		download.pause(featureVersion);
	}
	
	/**
	 * Marks a feature, by attribute id, as waiting for confirmation of an action; the download
	 * callbacks reset the flag to false.
	 */
	public void addInLoadingFeatureList(int featureAttributeId, boolean isLoading) {
		featureIDsWaitingForActionConfirmation.put(featureAttributeId, isLoading);
	}
	
	/**
	 * Ids that were never added read as false.
	 */
	public boolean isLoading(int i) {
		return  featureIDsWaitingForActionConfirmation.get(i, false);
	}

	/**
	 * Copies the given version's status onto the first model version with the same id, and does
	 * nothing if none matches.
	 */
	public void syncStatus(FeatureVersion featureVersionToFind) {
		for (Feature feature : sortedFeatures) {
			FeatureVersion featureVersion = feature.getFeatureVersionWithId(featureVersionToFind.getFeatureVersionId());
			
			if (featureVersion != null) {				
				featureVersion.setStatus(featureVersionToFind.getStatus());
				break;
			}
		}
	}

	/**
	 * Returns a new list on each call; the Feature objects inside it are shared with the model.
	 */
	public List<Feature> getFeatures() {
		return new ArrayList<Feature>(sortedAndFilteredFeatures);
    }
	
	public List<Feature> getUnfilteredFeatures() {
		return new ArrayList<Feature>(sortedFeatures);
    }
}

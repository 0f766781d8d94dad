/*
 * Registers feature versions for this device one at a time through
 * RegisterFeatureVersionForDeviceTask. The versions are held in a queue. The task callback removes
 * the head on success or final failure, reports it, and starts the task for the next head; once
 * the queue is empty it calls onFinished with the collected exceptions. A quota-exhausted answer
 * re-runs the same version, and an ambiguous-license answer asks the user to pick a license and
 * re-runs with it.
 */
package com.garteren.navigation.download;

import android.content.Context;
import android.util.Log;

import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.model.License;
import com.garteren.navigation.download.webInterface.LicenseServiceException;
import com.garteren.navigation.download.webInterface.RegisterFeatureVersionForDeviceTask;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.KeyRingItem;
import com.garteren.navigation.segin.exception.DiskFullException;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class FeatureRegistrar {
	private Context context;
	/**
	 * The counter must stay below this value for a retry, so with 3 a version is tried up to three
	 * times in a row before its error is reported.
	 */
	private final int MAX_ATTEMPTS_ON_LICENSE_QUOTA_EXHAUSTED = 3;
	/**
	 * Failures collected across all calls on this instance; the list is never cleared and is
	 * passed to onFinished.
	 */
	private List<WebServiceTaskException> exceptions = new ArrayList<WebServiceTaskException>();

	public FeatureRegistrar(Context context) {
		this.context = context;
	}

	public void registerFeatureVersion(FeatureVersion featureVersion, License selectedLicense, Account account, FeatureRegistrarCallback callback) {
		List<FeatureVersion> featureVersions = new ArrayList<FeatureVersion>();
		featureVersions.add(featureVersion);

		registerFeatureVersions(featureVersions, selectedLicense, account, callback);
	}
	
	public void registerFeatureVersion(FeatureVersion featureVersion, Account account, FeatureRegistrarCallback callback) {
		List<FeatureVersion> featureVersions = new ArrayList<FeatureVersion>();
		featureVersions.add(featureVersion);
		
		registerFeatureVersions(featureVersions, null, account, callback);
	}
	
	public void registerFeatureVersions(final List<FeatureVersion> featureVersions, Account account, FeatureRegistrarCallback callback) {
		registerFeatureVersions(featureVersions, null, account, callback);
	}

	public void registerFeatureVersions(final List<FeatureVersion> featureVersions, final License selectedLicense, final Account account, final FeatureRegistrarCallback callback) {
		// Null or empty input finishes at once with whatever exceptions this instance already
		// holds.
		if (featureVersions == null || featureVersions.size() == 0) {
            callback.onFinished(exceptions);
			return;
		}
		
		// Capacity equals the list size and the versions keep list order; the head is always the
		// version currently being registered.
		final Queue<FeatureVersion> featureVersionQueue = new ArrayBlockingQueue<FeatureVersion>(featureVersions.size(), false, featureVersions);
		
		RegisterFeatureVersionForDeviceTask.RegisterFeatureVersionForDeviceTaskCallback taskCallback = new RegisterFeatureVersionForDeviceTask.RegisterFeatureVersionForDeviceTaskCallback() {

			// Counts consecutive quota-exhausted errors for the current head; it is reset on
			// success and on any reported error.
			int licenseQuotaExhaustedCounter = 0;
			
					@Override
			public void onSuccess(Object caller, KeyRingItem keyRingItem) {
				// The head is removed first, so the progress count below includes this version:
				// with 3 versions, the first success reports 1 of 3.
				FeatureVersion featureVersion = featureVersionQueue.remove();
				licenseQuotaExhaustedCounter = 0;

				try {
					Kernel.getInstance().getKeyRingManager().addKeyRingItem(keyRingItem);
				} catch (DiskFullException e) {
					callback.onError(featureVersion, new WebServiceTaskException(caller, e));
                    return;
                }
				if (selectedLicense != null) {
					selectedLicense.setRegistered(true);
				}
				
				featureVersion.setKeyRingItem(keyRingItem);
				callback.onProgress(caller, featureVersion, keyRingItem, (featureVersions.size() - featureVersionQueue.size()), featureVersions.size());
				
				this.processNextElementOfVersionQueue();
			}
			
			@Override
			public void onError(WebServiceTaskException exception) {
				// Quota errors are retried on the same head without removing it; the third one in
				// a row falls through and is reported like any other error.
				if (exception instanceof LicenseServiceException.LicenseQuotaExhaustedException) {
					Log.i(FeatureRegistrar.class.getSimpleName(), "LicenseQuotaExhaustedException:" + exception.getMessage());
					licenseQuotaExhaustedCounter++;
					if (licenseQuotaExhaustedCounter < MAX_ATTEMPTS_ON_LICENSE_QUOTA_EXHAUSTED) {
						FeatureVersion currentFeatureVersion = featureVersionQueue.element();
						new RegisterFeatureVersionForDeviceTask(context, currentFeatureVersion, account, this).execute();
						return;
					}
				}
				
				licenseQuotaExhaustedCounter = 0;
				
				exceptions.add(exception);
                // The head is reported before it is removed, so the callback gets the version that
                // failed.
                callback.onError(featureVersionQueue.element(), exception);
				featureVersionQueue.remove();
				
				this.processNextElementOfVersionQueue();
			}
			
			@Override
			public void onAmbiguousLicense(final List<License> licenses) {
				final RegisterFeatureVersionForDeviceTask.RegisterFeatureVersionForDeviceTaskCallback registrationCallback = this;
				AmbiguousLicenseOnRegisterFeatureVersionHandler ambiguousLicenseHandler = new AmbiguousLicenseOnRegisterFeatureVersionHandler(context);
				
				// Works on the current head without removing it. When a license is selected, the
				// task is re-run with it and this same callback; a cancel leaves the queue as it
				// is.
				ambiguousLicenseHandler.onAmbiguousLicense(licenses, featureVersionQueue.peek(), new AmbiguousLicenseHandler.AmbiguousLicenseHandlerCallback() {
					
					@Override
					public void onUserCanceled() {
						callback.onCanceled();
					}
					
					@Override
					public void licenseSelected(License license, FeatureVersion featureVersion) {
						new RegisterFeatureVersionForDeviceTask(context, featureVersion, license, account, registrationCallback).execute();
					}
				});
			}

			@Override
			public void onCanceled() {
				callback.onCanceled();
			}
			
			
			private void processNextElementOfVersionQueue() {
				if (featureVersionQueue.isEmpty()) {
                    callback.onFinished(exceptions);
                }
				else {
					FeatureVersion currentFeatureVersion = featureVersionQueue.element();
					// Later tasks and retries are created without a license argument; only the
					// first task carries selectedLicense.
					new RegisterFeatureVersionForDeviceTask(context, currentFeatureVersion, account, this).execute();
				}					
			}

		};
		
		FeatureVersion currentFeatureVersion = featureVersionQueue.element();
		
		new RegisterFeatureVersionForDeviceTask(context, currentFeatureVersion, selectedLicense, account, taskCallback).execute();
	}
	
	/**
	 * Events from a registration run: onProgress after each success with a 1-based count, onError
	 * for each reported failure, onFinished once the queue empties, and onCanceled on a user or
	 * task cancel.
	 */
	public interface FeatureRegistrarCallback {
		void onProgress(Object caller, FeatureVersion featureVersion, KeyRingItem keyRingItem, int currentNumber, int maxNumber);
		void onError(FeatureVersion featureVersion, WebServiceTaskException exception);
        void onFinished(List<WebServiceTaskException> exceptions);
        void onCanceled();
	}
	
}

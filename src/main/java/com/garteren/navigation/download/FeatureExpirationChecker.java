/*
 * Decides which licensed feature versions must be re-registered and warns the user about expired
 * and expiring ones. checkExpiredFeatures asks FeatureVerifier for versions to re-register. If
 * there are any, it records the attempt time and hands them to FeatureRegistrar, whose callback
 * then shows the expired warning and afterwards the expiring warning; otherwise only expiring
 * features are checked. Default SharedPreferences hold per-feature "show again" flags plus
 * timestamps of the last attempt and the last web service failure, which limit subscription
 * re-registration to one attempt per 60 minutes. Map updates are denied while a warning dialog is
 * shown.
 */
package com.garteren.navigation.download;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.download.FeatureRegistrar.FeatureRegistrarCallback;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.model.FeatureVersion.WithExpirationDate;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigation.licensing.LicenseManager;
import com.garteren.navigation.registration.FeatureVerifier;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.KeyRingItem;
import com.garteren.navigation.segin.MapView;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigator.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FeatureExpirationChecker {

	/**
	 * Start of every per-feature flag key; generateKey appends a tag such as TAG_EXPIRING after
	 * it.
	 */
	private final static String PREFERENCE_PREFIX = "SHOW_AGAIN_";
	private final static String TAG_EXPIRING = "EXPIRING";
	private final static String TAG_LAST_REREGISTERING_ATTEMPT = "LAST_REREGISTERING_ATTEMPT";
	/**
	 * Written only from the registrar's onError, so its timestamp is later than the attempt that
	 * failed.
	 */
	private final static String TAG_LAST_REREGISTERING_ATTEMPT_WEBSERVICE_EXCEPTION = "LAST_REREGISTERING_ATTEMPT_CONNECT_FAILURE";

	private MainActivity activity;
	/**
	 * Created with the checker, so Kernel must already be set up. The same folder is read by the
	 * verifier and passed to FeatureDisintegrator.
	 */
	private DownloadFolder downloadFolder = new DownloadFolder(new File(Kernel.getInstance().getDownloadFolder()), false);
	private FeatureVerifier verifier = new FeatureVerifier(downloadFolder);
	/**
	 * Converted to milliseconds in includeSubscriptionLicensesInReregistration: 60 * 60 * 1000 =
	 * 3,600,000 ms.
	 */
	private final static Integer NUMBER_OF_MINUTES_WAITING_FOR_NEXT_SUBSCRIPTION_REREGISTRATION_ATTEMPT = 60;

	public FeatureExpirationChecker(MainActivity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Tries to re-register the feature versions that need it; once that is done, expired and expiring features are
	 * checked and the user is warned. Without such feature versions only the expiring features are checked.
	 */
	public void checkExpiredFeatures() {
		// The verifier gets subscription licenses only when the throttle below allows another
		// attempt.
		boolean includeSubscriptionLicenses = includeSubscriptionLicensesInReregistration();
		final List<WithExpirationDate> expired = verifier.getFeatureVersionsForReregistration(includeSubscriptionLicenses);

		if (expired.size() > 0) {
			tryRegisterReregisterableFeatures(expired);
		} else {
			checkExpiringFeatures();
		}
	}

	/**
	 * True when the last attempt is more than 60 minutes old, or has never happened (stored
	 * default 0). Also true when a web service failure was stored after the last attempt, so a
	 * failed attempt is retried without waiting. Example: attempt stored at t, error stored at
	 * t+2s, check at t+10min gives true through the second test.
	 */
	private boolean includeSubscriptionLicensesInReregistration() {
		long now = System.currentTimeMillis();
		long oneHourBeforeNow = now - Long
				.valueOf(NUMBER_OF_MINUTES_WAITING_FOR_NEXT_SUBSCRIPTION_REREGISTRATION_ATTEMPT) * 60 * 1000;

		long lastReregisteringAttempt = getDateFromPreferences( TAG_LAST_REREGISTERING_ATTEMPT, 0);
		if (lastReregisteringAttempt < oneHourBeforeNow) {
			return true;
		}

		long lastReregisteringAttemptWithWebServiceException = getDateFromPreferences(
				TAG_LAST_REREGISTERING_ATTEMPT_WEBSERVICE_EXCEPTION, 0);
		if (lastReregisteringAttemptWithWebServiceException > lastReregisteringAttempt) {
			return true;
		}
		return false;
	}

	public void checkExpiringFeatures() {
		// Drops features whose warning was already dismissed for the same expiration date.
		final List<WithExpirationDate> expiring = removeShownFeatures(verifier.getExpiringFeatureVersions(), TAG_EXPIRING);

		// No dialog is shown for an activity that is finishing.
		if (expiring.size() > 0 && !activity.isFinishing()) {
			MapView.denyUpdates();
			activity.showExpiringLicensesWarning(expiring, new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Flags every shown feature. The key contains the expiration date, so a new
					// date produces the warning again.
					neverShowAgain(expiring, TAG_EXPIRING);
					MapView.allowUpdates();
				}
			});
		}
	}

	/**
	 * Keeps features whose flag is missing or true; features never seen default to true.
	 */
	private List<WithExpirationDate> removeShownFeatures(List<WithExpirationDate> features, String prefix) {

		List<WithExpirationDate> result = new ArrayList<FeatureVersion.WithExpirationDate>();
		for (WithExpirationDate feature : features) {
			if (showAgain(feature, prefix))
				result.add(feature);
		}

		return result;
	}

	/**
	 * Keeps only versions present in FeatureIntegrator's in-memory table, so versions not loaded
	 * in this process are not warned about or disintegrated.
	 */
	private List<WithExpirationDate> removeNonIntegratedFeatures(List<WithExpirationDate> features) {
		List<WithExpirationDate> result = new ArrayList<FeatureVersion.WithExpirationDate>();
		for (WithExpirationDate feature : features) {
			if (FeatureIntegrator.isFeatureVersionIntegrated(feature.getFeatureVersion()))
				result.add(feature);
		}

		return result;
	}

	private boolean showAgain(WithExpirationDate expiring, String prefix) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		return prefs.getBoolean(generateKey(expiring, prefix), true);
	}

	private void neverShowAgain(WithExpirationDate expiring, String prefix) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String key = generateKey(expiring, prefix);

		Editor editor = prefs.edit();
		editor.putBoolean(key, false);
		// commit writes synchronously, so the flag is on disk before the next check reads it.
		editor.commit();
	}

	private void neverShowAgain(List<WithExpirationDate> expiring, String prefix) {

		for (WithExpirationDate feature : expiring) {
			neverShowAgain(feature, prefix);
		}
	}

	/**
	 * Example: prefix EXPIRING, version id 42 gives "SHOW_AGAIN_EXPIRING_42_" followed by the
	 * expiration date's string form.
	 */
	private String generateKey(WithExpirationDate expiring, String prefix) {
		return PREFERENCE_PREFIX + prefix + "_" + expiring.getFeatureVersion().getFeatureVersionId() + "_"
				+ expiring.getExpirationDate();
	}

	/**
	 * The callback re-checks licenses on finish, error and cancel, so the expired and expiring
	 * warnings follow every outcome of the registration.
	 */
	private void tryRegisterReregisterableFeatures(final List<WithExpirationDate> expired) {
		FeatureRegistrarCallback callback = new FeatureRegistrarCallback() {

			@Override
			public void onProgress(Object activity, FeatureVersion featureVersion, KeyRingItem keyRingItem, int count,
					int max) {
			}

			@Override
			public void onFinished(List<WebServiceTaskException> featureVersions) {
				reCheckLicenses();
			}

			private void reCheckLicenses() {
				reCheck4ExpiredFeatures();
				checkExpiringFeatures();
				return;
			}

			@Override
			public void onError(FeatureVersion featureVersion, WebServiceTaskException wstException) {
				// Stores a failure time later than TAG_LAST_REREGISTERING_ATTEMPT, which lifts the
				// 60-minute wait for the next check.
				putDateInPreferences(System.currentTimeMillis(), TAG_LAST_REREGISTERING_ATTEMPT_WEBSERVICE_EXCEPTION);
				reCheckLicenses();
				
			}

			@Override
			public void onCanceled() {
				reCheckLicenses();
			}
			
			// Reads the verifier again after registration, so versions that were re-registered
			// successfully no longer appear.
			private void reCheck4ExpiredFeatures() {
				List<WithExpirationDate> list = verifier.getExpiredFeatureVersions();
				final List<WithExpirationDate> reChecked = removeNonIntegratedFeatures(list);

				if (reChecked.size() > 0 && !activity.isFinishing()) {
					MapView.denyUpdates();
					activity.showExpiredLicensesWarning(reChecked, new OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							// Maps still usable after disintegration. Example: 3 integrated maps,
							// 3 of them in reChecked, gives 0; the user is sent to purchase or
							// download and the activity is finished.
							int coveredMaps = FeatureIntegrator.countIntegratedMaps() - countExpiredMaps(reChecked);
							if (coveredMaps == 0) {
								boolean isPlayStoreApplication = LicenseManager.isPlayStoreApplication(activity);
								if (isPlayStoreApplication) {
									showUpgradeDialog(true);
								} else {
									showDownloadDialog();
								}
								
								activity.finish();
								MapView.allowUpdates();
							}

							// Unwraps the expired entries, because the disintegrator takes plain
							// FeatureVersions.
							List<FeatureVersion> featureVersions = new ArrayList<FeatureVersion>();
							for (WithExpirationDate withExpirationDate : reChecked) {
								featureVersions.add(withExpirationDate
										.getFeatureVersion());
							}

							// Failures while disintegrating are printed and swallowed, so the
							// dismiss handler does not throw.
							try {
								FeatureDisintegrator fd = new FeatureDisintegrator(activity, downloadFolder);
								fd.disintegrate(featureVersions);
							} catch (Exception e) {
								e.printStackTrace();

							}
						}

					});
				}
			}
		};

		List<FeatureVersion> expiredFVs = new ArrayList<FeatureVersion>();
		for (Iterator<WithExpirationDate> iterator = expired.iterator(); iterator.hasNext();) {
			WithExpirationDate expiredNoLicense = iterator.next();
			FeatureVersion fv = expiredNoLicense.getFeatureVersion();
			expiredFVs.add(fv);
		}

		// Must be stored before registering, so the throttle and the onError comparison have a
		// reference time.
		putDateInPreferences(System.currentTimeMillis(), TAG_LAST_REREGISTERING_ATTEMPT);
		FeatureRegistrar fr = new FeatureRegistrar(activity);
		fr.registerFeatureVersions(expiredFVs, Account.getCurrent(), callback);
	}

	/**
	 * Asks the Kernel for the download state, restricted to map features, with the base-maps
	 * title.
	 */
	private void showDownloadDialog() {
		Bundle bundle = new Bundle();
		bundle.putStringArray("FEATURETYPE",
				new String[] { Feature.Type.Map.toName() });
		bundle.putString("TITLE", activity.getString(R.string.dlg_downloader_base_maps));
		Kernel.getInstance().RequestAction(StateID.StateDownloadsMap, activity,
				bundle);
	}

	/**
	 * With offerInAppPurchase the bundle carries the in-app purchase flags; otherwise the download
	 * base state gets an empty bundle.
	 */
	private void showUpgradeDialog(boolean offerInAppPurchase) {
		Bundle bundle = new Bundle();
		if (offerInAppPurchase) {
			bundle.putBoolean("bundle_do_inapp_purchase", true);
			bundle.putBoolean("bundle_started_from_intro_activity_and_testversion_expired", true);
		}
		Kernel.getInstance().RequestAction(StateID.StateDownloadBase, activity, bundle);
	}

	/**
	 * Counts entries whose feature type is Map; other types are ignored.
	 */
	private int countExpiredMaps(List<WithExpirationDate> reChecked) {
		int countedExpiredMaps = 0;
		for (Iterator<WithExpirationDate> iterator = reChecked.iterator(); iterator.hasNext();) {
			WithExpirationDate expired = iterator.next();
			if (expired.getFeatureVersion().getFeatureAttributes().type == Feature.Type.Map) {
				countedExpiredMaps++;
			}
		}
		return countedExpiredMaps;
	}

	/**
	 * Stores the time as epoch milliseconds under the tag and commits synchronously.
	 */
	private void putDateInPreferences(long date, String tag) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		Editor editor = prefs.edit();
		editor.putLong(tag, date);
		editor.commit();
	}

	private long getDateFromPreferences(String tag, long defaultDate) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		return prefs.getLong(tag, defaultDate);
	}
	
	
}

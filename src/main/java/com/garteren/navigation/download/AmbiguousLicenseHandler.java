package com.garteren.navigation.download;

import android.content.Context;

import com.garteren.navigation.download.AmbiguousLicenseListFilter.LicenseCandidate;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.model.License;
import com.garteren.navigator.app.R;

import java.util.ArrayList;
import java.util.List;

/*
 * This class handles ambiguity in the license list.
 * Ambiguity exists when the user could choose to download more than one license   
 * - In case 1 possibility, just download that license silently
 * - In case 2 or more, provide an AlertDialog that the user can use to choose the license  
 * - In case 0, show an AlertDialog message to the user
 */
public class AmbiguousLicenseHandler {

	public interface AmbiguousLicenseHandlerCallback {

		void onUserCanceled();

		void licenseSelected(final License license, final FeatureVersion featureVersion);

	}

	private final Context context;

	public AmbiguousLicenseHandler(final Context context) {
		this.context = context;
	}

	/**
	 * Collects every registrable license across all versions; the feature name shown is the last
	 * non-null name found, otherwise the localized fallback string.
	 */
	public void onAmbiguousVersion(final List<FeatureVersion> featureVersions, final AmbiguousLicenseHandlerCallback callback) {
		final String fallbackName = context.getResources().getString(R.string.dlg_download_preinstalled_feature);
		String featureName = fallbackName;

		final List<LicenseCandidate> choices = new ArrayList<LicenseCandidate>();
		for (final FeatureVersion featureVersion : featureVersions) {
			for (final License license : featureVersion.getRegistrableLicenses()) {
				choices.add(new LicenseCandidate(featureVersion, license));
			}
			if (featureVersion.getFeatureAttributes().name != null) {
				featureName = featureVersion.getFeatureAttributes().name;
			}
		}

		final AmbiguousLicenseListFilter licenseListFilter = new AmbiguousLicenseListFilter();
		final List<LicenseCandidate> filteredChoices = licenseListFilter.filterLicenseList(choices);

		final AmbiguousLicenseListDialog dialog = new AmbiguousLicenseListDialog(context);

		// After filtering, zero, one or several candidates decide between an error message, a
		// silent selection and a choice dialog.
		dialog.doCallbackAfterUserInteractionIfNeeded(filteredChoices, callback, featureName);
	}
}

/*
 * Wraps each offered license with the requested feature version, runs the candidates through
 * AmbiguousLicenseListFilter to cut them down to one preferred license per duration, and hands the
 * shortened list with a display name to AmbiguousLicenseListDialog, which decides whether the user
 * must choose.
 */
package com.garteren.navigation.download;

import android.content.Context;

import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.model.License;
import com.garteren.navigator.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * After a user tries to download a new feature, she gets a list of licenses.
 * This class tries to shorten the list, if possible, before asking the user.
 *
 */
public class AmbiguousLicenseOnRegisterFeatureVersionHandler {
    private final Context context;

    public AmbiguousLicenseOnRegisterFeatureVersionHandler(Context context) {
        this.context = context;
    }

    public void onAmbiguousLicense(List<License> licenses, final FeatureVersion featureVersion, final AmbiguousLicenseHandler.AmbiguousLicenseHandlerCallback ambiguousLicenseHandlerCallback) {
        // Default title, used when the feature version has no name; it also stays in effect when
        // the license list is empty, because the loop below then never runs.
        String featureName = context.getResources().getString(R.string.dlg_download_preinstalled_feature);

        List<AmbiguousLicenseListFilter.LicenseCandidate> licenseCandidateList = new ArrayList<>();
        for (License license : licenses) {
            AmbiguousLicenseListFilter.LicenseCandidate candidate = new AmbiguousLicenseListFilter.LicenseCandidate(featureVersion, license);
            licenseCandidateList.add(candidate);

            if (featureVersion.getFeatureAttributes().name != null) {
                featureName = featureVersion.getFeatureAttributes().name;
            }
        }

        AmbiguousLicenseListFilter filter = new AmbiguousLicenseListFilter();
        // Registered licenses win over unregistered ones and subscriptions over the rest before
        // duplicates per duration are resolved, so the result can be shorter than the input.
        List<AmbiguousLicenseListFilter.LicenseCandidate> filteredLicenseLists = filter.filterLicenseList(licenseCandidateList);

        final AmbiguousLicenseListDialog ambiguousLicenseListDialog = new AmbiguousLicenseListDialog(context);
        ambiguousLicenseListDialog.doCallbackAfterUserInteractionIfNeeded(filteredLicenseLists, ambiguousLicenseHandlerCallback, featureName);


    }
}

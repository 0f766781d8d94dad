package com.garteren.navigation.download;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.webInterface.WebServiceCallback;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigation.segin.KeyRingItem;

import java.util.List;

/**
 * Starts at most one automatic update per call.
 */
public class AutoFeatureUpdater {
	/**
	 * Refreshes the feature list without opening the download UI and
	 * starts the first update that fits into the available space.
	 *
	 */
	public static void startWithoutUI()
	{
        if(!allowed() )
            return; // do nothing if it is not allowed to download updates.

        String language = Application.getContext().getResources().getConfiguration().locale.getLanguage();

        // A fresh model is built and refreshed so that the update check runs against the current
        // server list.
        final FeatureListModel model = new FeatureListModel( Application.getContext(), Account.getCurrent(), language, null);
        model.refresh( new WebServiceCallback<List<Feature>>() {

			@Override
            public void onSuccess( Object sender, List<Feature> result ) throws WebServiceTaskException {
                //Now start downloading the 'updatable' features
                AutoFeatureUpdater.start( model );
            }

			@Override
			public void onError( WebServiceTaskException error ) {
			}
        });
    }

	public static void start(final FeatureListModel model)
	{
		for(final Feature feature : model.getFeatures())
		{
			if ( feature.getStatus() != Feature.Status.Updatable )
				continue;

			final FeatureVersion target = feature.getSupersedingFeatureVersion();

			// A feature is skipped when the superseding version does not pass the space check with
			// a zero argument.
			if ( !model.checkAvailableSpace(target, 0) )
				continue;

            model.requestRegistrationForFeature( target, null,
                    new FeatureRegistrar.FeatureRegistrarCallback() {

                @Override
                public void onCanceled() {
                }

                @Override
                public void onError( FeatureVersion featureVersion, WebServiceTaskException error ) {
                }

                @Override
                public void onFinished( List<WebServiceTaskException> featureVersionsThatCanceledWithAnError ) {
                    // Start the download of the registered feature version.
                    final FeatureDBAccess db = new FeatureDBAccess();
                    // After registration, the downloadable version is looked up again on the
                    // feature, rather than using the requested target directly.
                    FeatureVersion target = feature.getAnyDownloadableFeatureVersion();
                    target.setStatus(FeatureVersion.DownloadStatus.Downloading);
                    db.persistFeature( feature.getAttributes() );
                    db.persistFeatureVersion(target);
                    Application.syncFeatureListModelStatus(target);

                    final DownloadIntentHelper helper = new DownloadIntentHelper(Application.getContext());
                    helper.start( null, target );
                }

                @Override
                public void onProgress( Object sender, FeatureVersion featureVersion, KeyRingItem keyRingItem, int currentKeyRingItem, int keyRingItemCount ) {
                    // do nothing.
                }
            });
			// The method returns after the first feature that passes the checks, so only one
			// update is requested per call.
			return;
		}
	}

	/**
	 * @return false if auto update is disabled in the App preferences, if there is no account subscribed or if there is already a download in progress.
	 */
	public static boolean allowed() {
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
	    if(!pref.getBoolean("download_use_auto_update", false))
	        return false; // do not autoupdate

		if ( Account.getCurrent() == null ) {
			return false;
		}

		final FeatureDBAccess db = new FeatureDBAccess();
		// Auto update runs only when nothing is currently downloading.
		return db.getAllDownloadingFeatureVersionIds().size() == 0; // only download if there is no active download.
	}

}

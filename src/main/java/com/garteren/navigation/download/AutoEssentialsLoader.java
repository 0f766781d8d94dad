/*
 * Downloads the essential features automatically on a fresh install. When no feature version is
 * verified yet and an account exists, each essential feature that has a downloadable version and
 * passes the space check is registered. Each registration progress step persists the version as
 * downloading and starts the download service. getFilteredEssentials picks the features, keeping
 * at most one speaker package that matches the device language, and as a side effect stores the
 * matching speaker engine in the default preferences.
 */
package com.garteren.navigation.download;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigation.segin.KeyRingItem;
import com.garteren.navigation.segin.SpeakerEngineManager;

import java.util.ArrayList;
import java.util.List;

public class AutoEssentialsLoader {

	/**
	 * @param model
	 *            The model of features.
	 */
	public static void startWithoutUI( FeatureListModel model ) {
		// allowed() is true only while the database holds no verified feature version, so once any
		// version is verified this method returns at once.
		if ( !allowed() )
			return; // do nothing if it is not allowed to download essentials.

		Account account = Account.getCurrent();
		if (account == null) {
			return;
		}

		final FeatureDBAccess db = new FeatureDBAccess();
		for ( Feature feature : getFilteredEssentials( model ) ) {
			FeatureVersion featureVersion = feature.getAnyDownloadableFeatureVersion();
			if ( featureVersion == null ) {
				continue;
			}

			// The second argument is 100 * 1024 * 1024 = 104,857,600, whereas the automatic
			// updater passes 0; a feature that fails the check is skipped and the loop goes on
			// with the next one.
			if ( !model.checkAvailableSpace( featureVersion, 100 * 1024 * 1024 ) )
				continue; // not enough disk space.

			FeatureRegistrar registrar = new FeatureRegistrar( Application.getContext() );
            registrar.registerFeatureVersion(featureVersion, Account.getCurrent(), new FeatureRegistrar.FeatureRegistrarCallback() {
                @Override
                public void onProgress(Object sender, FeatureVersion featureVersion, KeyRingItem keyRingItem, int currentKeyRingItem, int keyRingItemCount) {
                    // The key ring item's hash is copied onto the version before anything is
                    // stored; then the feature and the version are persisted and the shared list
                    // model is synced before the service is started.
                    featureVersion.setHash(keyRingItem.getHash());
                    featureVersion.setStatus(FeatureVersion.DownloadStatus.Downloading);
                    db.persistFeature(featureVersion.getFeatureAttributes());
                    db.persistFeatureVersion(featureVersion);
                    Application.syncFeatureListModelStatus(featureVersion);

                    final DownloadIntentHelper helper = new DownloadIntentHelper(Application.getContext());
                    // A null handler means no messenger is put into the intent, so no UI handler
                    // receives messages from this download.
                    helper.start(null, featureVersion);
                }

                // Finish, error and cancel are not handled here; nothing is retried or reported
                // for these registrations.
                @Override
                public void onFinished(List<WebServiceTaskException> featureVersionsThatCanceledWithAnError) {
                }

                @Override
                public void onError(FeatureVersion featureVersion, WebServiceTaskException error) {
                }

                @Override
                public void onCanceled() {
                }
            });
		}
	}

	public static List<Feature> getFilteredEssentials( FeatureListModel model ) {
		List<Feature> features = new ArrayList<Feature>();

		Feature tts = null;
		Feature ogg = null;
		String language = Application.getContext().getResources().getConfiguration().locale.getLanguage();
		for ( Feature feature : model.getUnfilteredFeatures() ) {
			Feature.Type type = feature.getType();
			// special handling if the feature is a speaker feature, which is not matching the devices speaker language
			if ( !feature.isEssential() )
				continue;
			// If several speaker features of one kind match the language, the last one in the list
			// wins.
			if ( type == Feature.Type.SpeakerTTS ) {
				if ( checkLanguage( feature, language ) )
					tts = feature;
			} else if ( type == Feature.Type.SpeakerOGG ) {
				if ( checkLanguage( feature, language ) )
					ogg = feature;
			} else {
				features.add( feature );
			}

		}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( Application.getContext() );
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// TTS is preferred over OGG: at most one speaker feature is added, and the preference
		// system_speaker_engine is set to the engine type that goes with it. With no matching
		// speaker, nothing is written.
		if ( tts != null ) {
			editor.putInt( "system_speaker_engine", SpeakerEngineManager.SpeakerEngineType.TTS_NAVIGATOR.getId() );
			editor.apply();
			features.add( tts );
		}
		else if ( ogg != null) {
			editor.putInt( "system_speaker_engine", SpeakerEngineManager.SpeakerEngineType.WAV.getId() );
			editor.apply();
			features.add( ogg );
		}

		return features;

	}

	@SuppressLint ( "DefaultLocale" )
	public static boolean checkLanguage( Feature feature, String language ) {
		// For a device language of "en" the pattern is "(EN)", so a description such as "Voice
		// (EN)" matches; a null description yields false. The locale-dependent toUpperCase is why
		// the DefaultLocale lint warning is suppressed.
		final String pattern = "(" + language.toUpperCase() + ")";
		return feature.getFeatureDefaultDescription() != null && feature.getFeatureDefaultDescription().contains( pattern );

	}

	/**
	 * @return true if no feature version has been verified yet.
	 */
	public static boolean allowed() {

		final FeatureDBAccess db = new FeatureDBAccess();
		return db.getVerifiedFeatureVersions().isEmpty();
	}

}

package com.garteren.navigation.download;

import android.os.Handler;

import com.garteren.navigation.download.model.FeatureVersion;

/**
 * Front end of the download service: starts and pauses feature downloads.
 */
public interface Download {

	/**
	 * Starts the download of a feature version.
	 * @param uiMessenger Handler that receives the progress messages, or null.
	 * @param featureVersion The feature version to download.
	 */
	void start(Handler uiMessenger, FeatureVersion featureVersion);

	/**
	 * Pauses the download of a feature version.
	 * @param featureVersion The feature version whose download is paused.
	 */
	void pause(FeatureVersion featureVersion);

	/**
	 * Hands the handler to a running download service so it receives the progress messages.
	 * @param uiMessenger Handler that receives the progress messages.
	 */
	void tryConnectDownloadService(Handler uiMessenger);
}

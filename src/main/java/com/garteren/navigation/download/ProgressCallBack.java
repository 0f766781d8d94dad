package com.garteren.navigation.download;

/**
 * Reports the progress and the end of one feature download (see {@link FeatureDownloader}).
 */
public interface ProgressCallBack {

	/**
	 * Called after each downloaded block.
	 * @param current Number of blocks done so far.
	 * @param total Number of blocks of the whole feature version.
	 */
	void onProgress(int current, int total);

	/**
	 * Called once the feature version is downloaded and verified.
	 */
	void onFinished();

	/**
	 * Called when the download stopped because it was interrupted.
	 */
	void onStop();

	/**
	 * Called when the download failed.
	 * @param e The cause of the failure.
	 */
	void onError(Exception e);
}

/*
 * Turns the Messages that DownloadService sends through a Messenger back into typed calls on a
 * DownloadProgressCallBack. Each message carries a Bundle keyed by the service's BUNDLE_
 * constants, and its what field selects which callback method runs.
 */
package com.garteren.navigation.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class DownloadMessageHandler extends Handler 
{
	/**
	 * Receives every decoded event; handleMessage calls it without a null check, so it must be
	 * non-null.
	 */
	private DownloadProgressCallBack callback;
	
	public DownloadMessageHandler(DownloadProgressCallBack callback)
	{
		this.callback = callback;
	}
	
	@Override
	public void handleMessage(Message msg)
	{		
		Bundle data = msg.getData();
		int current, total;
		int featureVersionId;
		// A what value that matches none of the cases is dropped silently, and a missing Bundle
		// int is read as 0.
		switch (msg.what) {
		case DownloadService.MSG_DOWNLOAD_PROGRESS:
			current = data.getInt(DownloadService.BUNDLE_DOWNLOAD_PROGRESS_CURRENT);
			total = data.getInt(DownloadService.BUNDLE_DOWNLOAD_PROGRESS_TOTAL);
			featureVersionId = data.getInt(DownloadService.BUNDLE_DOWNLOAD_FEATURE_VERSION_ID);
			callback.onProgress(featureVersionId, current, total);
			break;
		case DownloadService.MSG_DOWNLOAD_FINISHED:
			featureVersionId = data.getInt(DownloadService.BUNDLE_DOWNLOAD_FEATURE_VERSION_ID);
			callback.onFinished(featureVersionId);
			break;
		case DownloadService.MSG_DOWNLOAD_ERROR:
			// The service stores the exception with putSerializable, so it is read back the same
			// way and cast to Exception.
			Exception e = (Exception)data.getSerializable(DownloadService.BUNDLE_DOWNLOAD_ERROR);
			featureVersionId = data.getInt(DownloadService.BUNDLE_DOWNLOAD_FEATURE_VERSION_ID);
			callback.onError(featureVersionId, e);
			break;
		case DownloadService.MSG_DOWNLOAD_STOPPED:
			featureVersionId = data.getInt(DownloadService.BUNDLE_DOWNLOAD_FEATURE_VERSION_ID);
			callback.onStopped(featureVersionId);
			break;
		case DownloadService.MSG_DOWNLOAD_NO_STATE_CHANGE:
			featureVersionId = data.getInt(DownloadService.BUNDLE_DOWNLOAD_FEATURE_VERSION_ID);
			callback.onNoStateChange(featureVersionId);
			break;
		}
	}
	
	/**
	 * Each method receives the featureVersionId that identifies which download the event concerns.
	 */
	public interface DownloadProgressCallBack
	{
		public void onProgress(int featureVersionId, int current, int total);
		public void onFinished(int featureVersionId); 
		public void onError(int featureVersionId, Exception e);
		public void onStopped(int featureVersionId);
		public void onNoStateChange(int featureVersionId);
	}
}

/*
 * Turns download service events into UI updates of the download list: the adapter is refreshed and
 * the free-space text updated, with progress refreshes throttled, and on an error a single modal
 * dialog is shown over the current activity. The dialog reference is static, so it is shared by
 * all instances and blocks further dialogs until its OK button clears it.
 */
package com.garteren.navigation.download;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garteren.navigation.app.activity.BaseActivity;
import com.garteren.navigation.app.activity.DownloadListActivity;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.webInterface.LicenseExpiredDuringDownloadException;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.exception.DiskFullException;
import com.garteren.navigation.segin.exception.WebServiceException;
import com.garteren.navigator.app.R;

import java.util.Date;

public class DownloadCallback implements DownloadMessageHandler.DownloadProgressCallBack {

	private DownloadListActivity activity;
	private FeatureListAdapter adapter;

	/**
	 * Starts at construction time, so progress events within the first 500 ms after creation do
	 * not refresh the list.
	 */
	private long lastAdapterNotification = new Date().getTime();
	public static final int MILLISECONDS_WAIT_FOR_UI_REFRESH = 500;
	private static AlertDialog errorDialog;
	private static final String TAG = "DownloadCallback";
	public DownloadCallback(final DownloadListActivity activity, final FeatureListAdapter adapter) {
		this.adapter = adapter;
		this.activity = activity;
	}

	@Override
	public void onProgress(int currentFeatureId, int totalBytesForFeatureVersion, int currentBytes) {

		// Refresh the UI at most every MILLISECONDS_WAIT_FOR_UI_REFRESH while the download is running.
		if( totalBytesForFeatureVersion == currentBytes ) {
			adapter.notifyDataSetChanged();
			activity.updateFreeSpaceTextView();
		} else {
			final long currentTime = ( new Date() ).getTime();
			if( currentTime - lastAdapterNotification > MILLISECONDS_WAIT_FOR_UI_REFRESH ) {
				lastAdapterNotification = currentTime;
				adapter.notifyDataSetChanged();
				activity.updateFreeSpaceTextView();
			}
		}
	}

	@Override
	public void onFinished(int currentFeatureId) {
		adapter.notifyDataSetChanged();
		activity.onDownloadFinished( currentFeatureId );
		activity.updateFreeSpaceTextView();

	}

	@Override
	public void onError( int currentFeatureId, Exception error ) {
		adapter.notifyDataSetChanged();
		activity.updateFreeSpaceTextView();
		Log.e( "FeatureListAdapter", "An error occured while downloading feature " + currentFeatureId + ": " + error.getMessage(), error );

		final Kernel kernel = Kernel.getInstance();
		// Without a BaseActivity in front there is nowhere to attach the dialog, so only the list
		// refresh and the log entry happen.
		if ( !( kernel.getCurrentActivity() instanceof BaseActivity ) ) {
			return;
		}
		// This local shadows the activity field: the dialog is built on whichever activity is
		// current, which need not be the download list.
		final BaseActivity activity = (BaseActivity) kernel.getCurrentActivity();

		// Only one error dialog is shown at a time, and none while the current activity is paused;
		// errors arriving meanwhile are only logged.
		if ( errorDialog == null && !kernel.isCurrentActivityPaused() ) {
			if ( error instanceof LicenseExpiredDuringDownloadException ) {
				return; // no dialog for this error
			}
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			if ( error instanceof WebServiceException ) {
				builder.setMessage( ((WebServiceException)error).getUserHint( adapter.downloadListActivity ) );
            } else if (error instanceof DiskFullException) {
                builder.setMessage(activity.getString(R.string.dlg_download_diskFull_message));
                // The version of this feature that is currently downloading, if any, is shown as
                // paused instead.
                FeatureVersion featureVersion = adapter.getFeatureByFeatureVersionId(currentFeatureId).getFeatureVersionWithDownloadStatus(FeatureVersion.DownloadStatus.Downloading);
                if (featureVersion != null) {
                    // Do not confuse user, switch displayed feature state to 'paused'
                    featureVersion.setStatus(FeatureVersion.DownloadStatus.Paused);
                }
            } else {
				builder.setMessage( activity.getString( R.string.popup_app_exception_title ) );
			}

			builder.setPositiveButton( R.string.general_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					dialog.dismiss();
					errorDialog = null;
				}
			} );

			// Not cancelable, so the OK button is the only path that resets the static reference
			// to null.
			builder.setCancelable(false);
			// If the activity is finishing, no dialog is created and errorDialog stays null, so
			// the next error can try again.
			if ( !activity.isFinishing() ) {
				errorDialog = builder.create();
				errorDialog.show();
				activity.addDialog( errorDialog );
			}
		}
	}

	@Override
	public void onStopped( int currentFeatureId ) {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onNoStateChange(int featureVersionId) {
		adapter.notifyDataSetChanged();
	}
}

/*
 * Implements Download by sending intents to DownloadService: the feature version travels as an
 * extra, a boolean extra selects start or pause, and a Handler, when given, is wrapped in a
 * Messenger so the service can send messages back.
 */
package com.garteren.navigation.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;

import com.garteren.navigation.download.model.FeatureVersion;

public class DownloadIntentHelper implements Download{
	private Context context;

	public DownloadIntentHelper( Context context) {
		this.context = context;
	}

	@Override
	public void start(Handler uiMessenger, FeatureVersion featureVersion) {

		final Intent intent = new Intent( context, DownloadService.class );
		intent.putExtra( "featureVersion", featureVersion );
		intent.putExtra( "startDownload", true );
		// Without a handler, no messenger extra is added.
		if(uiMessenger != null)
		{
			intent.putExtra( "messenger", new Messenger(uiMessenger));
		}

		//start the download service
		context.startService( intent );
	}

	@Override
	public void pause( FeatureVersion fv ) {
		final Intent serviceIntent = new Intent( context, DownloadService.class );
		serviceIntent.putExtra( "featureVersion", fv );
		serviceIntent.putExtra( "pauseDownload", true );
		context.startService( serviceIntent );
	}

	@Override
	public void tryConnectDownloadService(Handler uiMessenger) {
		// This intent carries neither the start nor the pause flag, only the messenger.
		final Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("messenger", new Messenger(uiMessenger));
		context.startService( intent );
	}


}

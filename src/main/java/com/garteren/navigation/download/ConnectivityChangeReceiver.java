/*
 * Reacts to network changes. With an active connection it toggles the mobile data service's use
 * limit and, unless downloads are restricted to WLAN while on another network, restarts paused
 * downloads and sets isConnected. Without a connection it clears isConnected.
 */
package com.garteren.navigation.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Log;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
	public boolean isConnected;

	@Override
	public void onReceive( Context context, Intent intent ) {
		try {
			ConnectivityManager cm =
					(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if( networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected() ) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences (Application.getContext());

				// The use limit is switched off only on WLAN when the WLAN logging preference is
				// not enabled; every other connected case turns it on.
				if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI && !sharedPreferences.getBoolean( "mobile_data_log_wlan", false )) {
					Kernel.getInstance().

							getMobileDataService().

							setUseLimit(false);
				}
				else
					Kernel.getInstance().getMobileDataService().setUseLimit(true);

				Boolean useDownload = true;
				final int networkType = networkInfo.getType();
				if( Utils.forceWLANForDownloads() ) {
					// Downloads are only allowed over WLAN in this case:
					useDownload &= (networkType == ConnectivityManager.TYPE_WIFI);
				}

				if( useDownload ) {
					// run() is called directly, so the restart happens synchronously inside
					// onReceive.
					new Runnable() {
						@Override
						public void run() {
							Application.restartPausedDownloads();
						}
					}.run();
					Log.d( "WifiReceiver", "Wifi connection" );
					isConnected = true;
				} else {
					Log.d( "ConnectivityChangeReceiver", "other connection" );
				}
			} else {
				Log.d( "ConnectivityChangeReceiver", "connection change" );
				isConnected = false;
			}
		} catch ( Exception e) {
			String err = e.getMessage() + "dfd";
		}
	}
}

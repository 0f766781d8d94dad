package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the push messaging library's
 * {@code com.google.firebase.messaging.FirebaseMessagingService} (the old API the code uses is not
 * served by any registry). No push backend reaches the stand-in; a message is delivered by
 * calling {@link #onMessageReceived(RemoteMessage)} with a {@link RemoteMessage}.
 */
public class FirebaseMessagingService extends Service {

	/**
	 * Called for each received message.
	 * @param remoteMessage The message.
	 */
	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

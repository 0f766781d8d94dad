package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the push messaging library's
 * {@code com.google.firebase.iid.FirebaseInstanceIdService} (removed from the served versions).
 * The stand-in's token never changes, so it never calls {@link #onTokenRefresh()} itself.
 */
public class FirebaseInstanceIdService extends Service {

	/**
	 * Called when the token of this install changed.
	 */
	public void onTokenRefresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the push messaging library's {@code com.google.firebase.iid.FirebaseInstanceId}
 * (removed from the served versions). The token is a random UUID made once per install and kept
 * in the stand-in's own shared preferences; no push backend knows it.
 */
public class FirebaseInstanceId {

	private static final String PREFERENCES_NAME = "firebase_instance_id_stand_in";
	private static final String KEY_TOKEN = "token";

	private final Context context;

	private FirebaseInstanceId(Context context) {
		this.context = context;
	}

	/**
	 * @return the instance of the running application, or null before the application exists.
	 */
	public static FirebaseInstanceId getInstance() {
		Context context = currentApplication();
		// This stub gives null without an application; the real one throws IllegalStateException
		// without a default app.
		return context != null ? new FirebaseInstanceId(context) : null;
	}

	/**
	 * @return the token of this install; it is made on the first call.
	 */
	public String getToken() {
		synchronized (FirebaseInstanceId.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			String token = prefs.getString(KEY_TOKEN, null);
			if (token == null) {
				// Made once per install; later calls read the stored token.
				token = UUID.randomUUID().toString();
				prefs.edit().putString(KEY_TOKEN, token).commit();
			}
			return token;
		}
	}

	/**
	 * The real library learns the application from a content provider it merges into the
	 * manifest; the stand-in asks the platform for the running application instead.
	 */
	private static Context currentApplication() {
		try {
			Object application = Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			return application instanceof Application ? (Application) application : null;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}

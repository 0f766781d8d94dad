/*
 * Registers the device's Firebase messaging token with a REST backend and supplies a
 * fire-and-forget JSON POST helper that other classes also use. initialize stores the context,
 * device id and imei in static fields and then calls sendTokenIfNeeded. That method compares the
 * current token with the last token the backend accepted, which is kept in the default
 * SharedPreferences, and posts it to the base URL plus "/token" only when the two differ. The
 * success callback saves the token so that later calls skip it. A static flag, tested and set
 * under the class lock, keeps two sends from overlapping.
 */
package com.garteren.navigation.navigationbackendlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendService {
	/**
	 * Preference key for the last token the backend accepted; a changed key reads as "", so every
	 * device holding a non-empty token sends it once more.
	 */
	private static final String PREFERENCE_KEY_FIREBASE_TOKEN = "backend_service_firebase_token_v2";
	
	private static Context context;
    private static String deviceId;
    private static String imei;
    /**
     * Resolved once, when the class is initialized; if the constants class or field is missing it
     * is "", and request URLs are then just the path, such as "/token".
     */
    public static final String PTV_SERVER_REST_BASE_URL = getPTVNavigationBackendServiceBaseURL();
	/**
	 * Sent as the X-REST-API-Key header on every request made by sendPostRequest.
	 */
	private static String BACKEND_SERVICE_API_KEY = "YOUR_BACKEND_SERVICE_API_KEY";
	private static String TAG = "FCM_BackendService";

	/**
	 * True from the moment a send is started until its callback runs; set only inside the class
	 * lock.
	 */
	private static boolean currentlySendingTokenToPTVBackendService = false;
	
	/**
	 * The stored context is what the SharedPreferences lookups use, so this must run before token
	 * checks can do anything.
	 */
	public static void initialize(Context context, String deviceId, String imei) {
		BackendService.context = context;
        BackendService.deviceId = deviceId;
        BackendService.imei = imei;

        sendTokenIfNeeded();
	}
	
	/**
	 * Also called on token refresh; the deviceId check turns calls made before initialize into
	 * no-ops, while the context is still unset.
	 */
	public static void sendTokenIfNeeded() {
        if (deviceId == null) {
            return;
        }

        final String token = getCurrentFirebaseToken();
        Log.i(TAG, "sendTokenIfNeeded called with token:" + token);
        // For example, stored "abc" and current "abc" sends nothing, while current "xyz" posts
        // "xyz" and stores it on success.
        if (!needToRegisterNewToken(token)) {
            return;
        }
        Log.i(TAG, "sendTokenToPTVBackendService");
        sendTokenToPTVBackendService(token);
    }

    /**
    * Resolves the current FCM Token from Google.
    */
	private static String getCurrentFirebaseToken() {
		// Falls back to "" when no instance or no token exists yet; with nothing stored, "" equals
		// the preference default and is not sent.
		String token = "";
		if (FirebaseInstanceId.getInstance() != null) {
            token = FirebaseInstanceId.getInstance().getToken();
            if (token == null) {
                token = "";
            }
        }
		return token;
	}

    private static void sendTokenToPTVBackendService(final String token) {
        JSONObject json = new JSONObject();

        try {
            json.put("deviceId", deviceId);
            json.put("packageName", context.getPackageName());
            json.put("token", token);
            json.put("imei", imei);
        } catch (JSONException e) {
            Log.e(TAG, "sendTokenToPTVBackendService exception:" + e.getLocalizedMessage());
            e.printStackTrace();
            return;
        }

        // The test and the set happen under one lock, so callers such as initialize and
        // onTokenRefresh cannot both start a request; the losing caller does not retry.
        synchronized (BackendService.class) {
            if (currentlySendingTokenToPTVBackendService) {
                // a token request is already in progress
                Log.i(TAG, "sendTokenToPTVBackendService currently sending token, so do nothing");
                return;
            }
            currentlySendingTokenToPTVBackendService = true;
        }

        // Both callbacks run on the worker thread and clear the flag. Only success stores the
        // token, so after a failure the next sendTokenIfNeeded call sends it again.
        sendPostRequest(PTV_SERVER_REST_BASE_URL + "/token", json, new OnPostRequestFinishedHandler() {
            @Override
            public void success(HttpPost httpPost) {
                setRegisteredToken(token);
                currentlySendingTokenToPTVBackendService = false;
                Log.i(TAG, "sendTokenToPTVBackendService token successfully sent");
            }

            @Override
            public void error(HttpPost httpPost, Exception exception) {
                currentlySendingTokenToPTVBackendService = false;
                Log.i(TAG, "sendTokenToPTVBackendService token exception on trying to send: " + exception.getLocalizedMessage());
            }
        });
	}
	
	/**
	 * Returns at once; the request runs on a new thread. The handler may be null, gets success
	 * only for status 200, and gets error for any other status or for the three caught exception
	 * types.
	 */
	public static void sendPostRequest(final String url, final JSONObject json, final OnPostRequestFinishedHandler onPostRequestFinishedHandler) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpPost httpPost = new HttpPost(url);
				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					StringEntity se = new StringEntity(json.toString(), "UTF-8");
					httpPost.setEntity(se);
					httpPost.setHeader("Accept", "application/json");
					httpPost.setHeader("Content-type", "application/json");
					httpPost.setHeader("X-REST-API-Key", BACKEND_SERVICE_API_KEY);
					Log.d(TAG, "Send Post request to:" + httpPost.getURI().toString() + " json:" + json.toString());
					HttpResponse httpResponse = httpClient.execute(httpPost);
					// check what answer we got.
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					if (statusCode != HttpStatus.SC_OK) {
						Log.i(TAG, "Send Post request to:" + httpPost.getURI().toString() + "error occured. StatusLine:" + httpResponse.getStatusLine() + " StatusCode:" + statusCode);
					}
					if (onPostRequestFinishedHandler != null) {
						if (statusCode == HttpStatus.SC_OK) {
							onPostRequestFinishedHandler.success(httpPost);
						} else {
							onPostRequestFinishedHandler.error(httpPost, new RuntimeException("Invalid http status code: " + statusCode));
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (onPostRequestFinishedHandler != null) {
						onPostRequestFinishedHandler.error(httpPost, e);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (onPostRequestFinishedHandler != null) {
						onPostRequestFinishedHandler.error(httpPost, e);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
					if (onPostRequestFinishedHandler != null) {
						onPostRequestFinishedHandler.error(httpPost, e);
					}
				}
			}
		}).start();
	}
	
	/** Checks if a new registration token exists and it was not registered before **/
	private static boolean needToRegisterNewToken(String token) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		String registeredToken;
		registeredToken = pref.getString(PREFERENCE_KEY_FIREBASE_TOKEN, "");
		return !registeredToken.equals(token);
	}

	public static void setRegisteredToken(String token) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously; it is reached from the worker thread in the success
		// callback.
		pref.edit().putString(PREFERENCE_KEY_FIREBASE_TOKEN, token).commit();
	}

    /**
     * Reads a public static field by reflection, so this library needs no compile-time link to the
     * app; any of the caught failures yields "".
     */
    private static String getPTVNavigationBackendServiceBaseURL() {
        try {
            Class applicationConstants = Class.forName("com.garteren.navigation.app.ApplicationConstants");
            Field field = applicationConstants.getField("NAVIGATION_BACKEND_SERVICE_URL");
            return (String)field.get(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return "";
    }

	/**
	 * Both methods receive the request that was executed, so callers can inspect its URI.
	 */
	static public interface OnPostRequestFinishedHandler {
		void success(HttpPost httpPost);
		void error(HttpPost httpPost, Exception exception);
	}
}

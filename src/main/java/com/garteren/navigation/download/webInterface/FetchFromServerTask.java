/*
 * Runs an HTTP GET as an AsyncTask and leaves the interpretation of the reply to subclasses.
 * doInBackground checks the connection, requests getURL with linearly growing waits between
 * attempts, passes a 200 reply to parseResponse, and records any failure in the exception field.
 * onPostExecute then calls onError if that field is set, otherwise onSuccess with the parsed
 * result. While the context is a BaseActivity, its indeterminate progress indicator is shown from
 * onPreExecute until onPostExecute or onCancelled.
 */
package com.garteren.navigation.download.webInterface;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.activity.BaseActivity;
import com.garteren.navigation.app.compatibility.AsyncTask;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.sdk.HttpClientSingleton;
import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.exception.WebServiceException;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public abstract class FetchFromServerTask<D> extends AsyncTask<String, Void, D> {
	private static final long MAX_SLEEP_TIME = 30 * 1000;
	private static final long SLEEP_TIME = 500;

	private Context context;
	private int maxRetries;
	private boolean useOnlyWLAN = false;
	/**
	 * Set by doInBackground and read in onPostExecute: null means success, anything else routes to
	 * onError.
	 */
	protected WebConnectivityException exception;

	public FetchFromServerTask(Context context, int maxRetries,
			boolean useOnlyWLAN) {
		this.context = context;
		this.maxRetries = maxRetries;
		// The non-short-circuit & makes WLAN-only apply only when both the global setting and the
		// caller ask for it, e.g. true & false gives false.
		this.useOnlyWLAN = Utils.forceWLANForDownloads() & useOnlyWLAN;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected D doInBackground(String... params) {

		// check if connection valid with given specification
		final boolean wlanAllowedByRI = Application.isWLANAllowedByRI();
		// Without a valid connection, no request is made; the error is recorded and null is
		// returned, so onError runs.
		if (!Utils.connectionIsValid(this.useOnlyWLAN, wlanAllowedByRI)) {
			Log.e("kw", "FetchFromServerTask: doInBackground : !Application.connectionIsValid");
			exception = new WebConnectivityException(this, "No connection", 0);
			return null;
		}

		final String url = getURL().toString();

		final Request request = new Request.Builder().url(url)
				.build();

		int retries = 0;
		D obj = null;
		// Retry counts 0 through maxRetries inclusive make up to maxRetries + 1 attempts, e.g. 51
		// for a limit of 50.
		while (retries <= maxRetries) {
			// Cleared at the start of each attempt; after the final failed attempt it still holds
			// the connection error and obj is still null.
			exception = null;
			try {
				Log.e("kw", "FetchFromServerTask: doInBackground : sleepIfNeeded");
				sleepIfNeeded(retries);
				Log.e("kw", "FetchFromServerTask: doInBackground : HttpClientSingleton.instance().newCall(request).execute()");
				final Response response = HttpClientSingleton.instance()
						.newCall(request).execute();
				Log.e("kw", "FetchFromServerTask: doInBackground : HttpClientSingleton.instance().newCall(request).execute() 2");
				// A status other than 200 ends the task at once without retrying; only thrown I/O
				// or service exceptions lead to another attempt.
				if (response.code() != 200) {
					Log.e("kw", "FetchFromServerTask: doInBackground : response.code() != 200");
					exception = WebConnectivityException.fromHTTPResponse(this, response);
					return null;
				}
				Log.e("kw", "FetchFromServerTask: doInBackground : result = parseResponse(response)");
				obj = parseResponse(response);
				Log.e("kw", "FetchFromServerTask: doInBackground : return result");
				return obj;
			} catch (WebServiceException | IOException e) {
				Log.e("kw", "FetchFromServerTask: doInBackground : WebServiceException | IOException e");
				exception = new WebConnectivityException.CouldNotConnectException(this,
						"unable to contact server", e);
			}
			retries += 1;
		}

		// Reached only after every attempt has thrown, so this returns null.
		return obj;
	}

	/**
	 * The wait is linear, retries × 500 ms: 500 ms before the second attempt, 1500 ms before the
	 * fourth, and 30 s once retries reaches 60. An interrupted sleep is logged and the attempt
	 * goes ahead.
	 */
	private void sleepIfNeeded(long retries) {
		long sleepTime = retries == 0 ? 0 : retries * SLEEP_TIME;
		sleepTime = Math.min(sleepTime, MAX_SLEEP_TIME);
		if (sleepTime > 0) {
			try {
				Thread.sleep(sleepTime);
			} catch (final InterruptedException ignored) {
				Log.d("FetchFromServerTask",
						"Unable to Sleep");
			}
		}

	}

	protected abstract Uri getURL();

	protected abstract D parseResponse(Response response)
			throws IOException, WebServiceException;

	protected abstract void onError(WebConnectivityException exception);

	protected abstract void onSuccess(D data);

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (context instanceof BaseActivity)
			((Activity) context).setProgressBarIndeterminateVisibility(true);
	}

	@Override
	protected void onPostExecute(D result) {
		if (context instanceof BaseActivity)
			((Activity) context).setProgressBarIndeterminateVisibility(false);

		if (exception != null) {
			onError(exception);
		} else {
			onSuccess(result);
		}

	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (context instanceof BaseActivity)
			((Activity) context).setProgressBarIndeterminateVisibility(false);
	}
}

/*
 * Sends an IMEI for a device id and account to the license server and reports the outcome through
 * a WebServiceCallback that carries no result value. It follows the same pattern as
 * ReplaceAllDeviceIdsTask for the plain "ok" success check, the JSON error handling and the
 * mapping of transport errors.
 */
package com.garteren.navigation.download.webInterface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.download.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class SendImeiTask extends FetchStringFromServerTask {

	private static final String FUNCTION_NAME = "base/updateDeviceEntriesWithImei";

	private Account account;
	private final String deviceId;
	private final String imei;
	private final int resellerId;
	private WebServiceCallback<Void> callback;

	public SendImeiTask(Context context, Account account, int resellerId, String deviceId, String imei, WebServiceCallback<Void> callback) {
		super(context, 20, false);

		this.callback = callback;
		this.account = account;
		this.deviceId = deviceId;
		this.imei = imei;
		this.resellerId = resellerId;

	}

	@Override
	protected void onError(WebConnectivityException e) {
		try {
			// Rethrowing dispatches on the runtime subclass. A forbidden error becomes
			// UserNotFoundException, while a bandwidth-exceeded or unavailable error becomes
			// MaintenanceException. Anything else becomes CouldNotConnectException, and each keeps
			// e as cause.
			throw e;
		} catch (WebConnectivityException.ConnectionForbiddenException cfe) {
			callback.onError(new LicenseServiceException.UserNotFoundException(this, "Unable to send IMEI - access denied", e));
		} catch (WebConnectivityException.BandwidthLimitExceededException ble) {
			callback.onError(new MaintenanceException(this, "Unable to send IMEI - server busy", e));
		} catch (WebConnectivityException.ServiceUnavailableException sue) {
			callback.onError(new MaintenanceException(this, "Unable to send IMEI - server in maintenance mode", e));
		} catch (WebConnectivityException fse) {
			callback.onError(new LicenseServiceException.CouldNotConnectException(this, "Unable to send IMEI - user check failed", e));
		}

	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onSuccess(String response) {
		try {
			// Only the literal text ok, in any letter case, counts as success. A null result is
			// passed because the callback type is Void.
			if (response.toLowerCase().equals("ok")) {
				callback.onSuccess(this, null);
				return;
			}
			// Any other body must be a JSON object. An object with errorId maps through
			// LicenseServerErrorClass. An object without it, or non-JSON text, is reported as a
			// generic LicenseServiceException quoting the response.
			final JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.has("errorId")) {
				callback.onError(LicenseServiceException.fromJSON(this, jsonObject));
			} else {
				callback.onError(new LicenseServiceException(this, "Invalid response from server: " + response));
			}
		} catch (JSONException e) {
			callback.onError(new LicenseServiceException(this, "Invalid response from server: " + response));
		} catch (WebServiceTaskException e) {
			callback.onError(e);
		}
	}

	@Override
	protected Uri getURL() {
		// Uses api 6 and sends deviceId and imei as given. The password is added only when it is
		// non-null and non-empty.
		Uri.Builder uriBuilder = Uri.parse(ApplicationConstants.DOWNLOAD_SERVER_URL).buildUpon()
				.appendEncodedPath(FUNCTION_NAME)
				.appendQueryParameter("api", "6")
				.appendQueryParameter("reseller_id", String.valueOf(resellerId))
				.appendQueryParameter("google_account", String.valueOf(account.getName()))
				.appendQueryParameter("device_id", deviceId)
				.appendQueryParameter("imei", imei);
		if (account.getPassword() != null && !account.getPassword().isEmpty()) {
			uriBuilder = uriBuilder.appendQueryParameter("password", String.valueOf(account.getPassword()));
		}

		return uriBuilder.build();
	}
}

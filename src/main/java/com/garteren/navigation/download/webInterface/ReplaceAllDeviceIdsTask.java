/*
 * Sends a key ring item's fields with a new device id to the license server's replaceAllDeviceIds
 * function and reports the outcome through a WebServiceCallback that carries no result value.
 * onSuccess treats a plain "ok" reply as success and any other body as an error. onError maps
 * transport failures to license or maintenance exceptions.
 */
package com.garteren.navigation.download.webInterface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.segin.KeyRingItem;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplaceAllDeviceIdsTask extends FetchStringFromServerTask {

	private static final String FUNCTION_NAME = "base/replaceAllDeviceIds";

	private Account account;
	private int resellerId;
	private WebServiceCallback<Void> callback;
	private KeyRingItem item;
	private final String newDeviceId;

	public ReplaceAllDeviceIdsTask(Context context, Account account, int resellerId, KeyRingItem item, String newDeviceId, WebServiceCallback<Void> callback) {
		super(context, 20, false);

		this.callback = callback;
		this.resellerId = resellerId;
		this.account = account;
		this.item = item;
		this.newDeviceId = newDeviceId;
	}

	@Override
	protected void onError(WebConnectivityException e) {
		try {
			// Rethrowing dispatches on the runtime subclass. A forbidden error becomes
			// UserNotFoundException, while a bandwidth-exceeded or service-unavailable error
			// becomes MaintenanceException. Anything else becomes CouldNotConnectException, and e
			// is kept as cause in each case.
			throw e;
		} catch (WebConnectivityException.ConnectionForbiddenException cfe) {
			callback.onError(new LicenseServiceException.UserNotFoundException(this, "Unable to replace device ids - access denied", e));
		} catch (WebConnectivityException.BandwidthLimitExceededException ble) {
			callback.onError(new MaintenanceException(this, "Unable to replace device ids - server busy", e));
		} catch (WebConnectivityException.ServiceUnavailableException sue) {
			callback.onError(new MaintenanceException(this, "Unable to replace device ids - server in maintenance mode", e));
		} catch (WebConnectivityException fse) {
			callback.onError(new LicenseServiceException.CouldNotConnectException(this, "Unable to replace device ids - user check failed", e));
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onSuccess(String response) {
		try {
			// Compared case-insensitively, so "OK" or "Ok" also count as success. The callback
			// then gets null, because the result type is Void.
			if (response.toLowerCase().equals("ok")) {
				callback.onSuccess(this, null);
				return;
			}
			// A non-JSON body throws JSONException and is reported as a generic
			// LicenseServiceException quoting the raw text. A JSON object without errorId gets the
			// same treatment. Any WebServiceTaskException raised in this block goes to the
			// callback unchanged.
			JSONObject jsonObject = new JSONObject(response);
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
		Uri.Builder uriBuilder = Uri.parse(ApplicationConstants.DOWNLOAD_SERVER_URL).buildUpon()
				.appendEncodedPath(FUNCTION_NAME)
				.appendQueryParameter("api", "5")
				.appendQueryParameter("google_account", String.valueOf(account.getName()));
		// The password is added only when it is non-null and non-empty.
		if (account.getPassword() != null && !account.getPassword().isEmpty()) {
			uriBuilder = uriBuilder.appendQueryParameter("password", String.valueOf(account.getPassword()));
		}
		// reseller_id comes from the constructor argument, not from the account. device_id is the
		// item's current id, and new_device_id is the replacement.
		uriBuilder = uriBuilder.appendQueryParameter("reseller_id", String.valueOf(resellerId))
				.appendQueryParameter("new_device_id", newDeviceId)
				.appendQueryParameter("customer_id", String.valueOf(item.getCustomerID()))
				.appendQueryParameter("feature_version_id", String.valueOf(item.getFeatureVersionID()))
				.appendQueryParameter("license_id", String.valueOf(item.getLicenseID()))
				.appendQueryParameter("device_id", item.getDeviceID())
				.appendQueryParameter("expire_date", String.valueOf(item.getExpireDate()))
				.appendQueryParameter("feature_type", String.valueOf(item.getType()))
				.appendQueryParameter("hash", item.getHash())
				.appendQueryParameter("signature", item.getSignature());

		return uriBuilder.build();
	}
}

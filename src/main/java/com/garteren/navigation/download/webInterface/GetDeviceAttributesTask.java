/*
 * Queries the download server for the device and license status of an account and delivers three
 * flags to the callback. getURL builds the request, and the base task fetches the body as a
 * string. onSuccess reads the flags from a JSON object. onError logs the transport failure and
 * maps it to a license-service exception.
 */
package com.garteren.navigation.download.webInterface;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceAttributesTask extends FetchStringFromServerTask {
    private static final String TAG = "GetDeviceAttributesTask";

    private static final String FUNCTION_NAME = "base/getDeviceAttributes";

    private final Account account;
    private WebServiceCallback<DeviceAttributes> callback;

    /**
     * Result holder; each flag stays false until onSuccess sets it from the response.
     */
    public static class DeviceAttributes {
        public boolean deviceRetracted = false;
        public boolean licenseExpired = false;
        public boolean licenseRetracted = false;
    }

    public GetDeviceAttributesTask(Context context, Account account,
            WebServiceCallback<DeviceAttributes> callback) {
        // Passes 50 as maxParallelDownloads and false as quickFail to the base task.
        super(context, 50, false);
        this.account = account;
        this.callback = callback;
    }

    @Override
    protected void onSuccess(String result) {
        try {
            DeviceAttributes res = new DeviceAttributes();
            // All three keys are required: getBoolean throws JSONException if one is missing or
            // not a boolean, so no partial result is delivered.
            JSONObject json = new JSONObject(result);
            res.deviceRetracted = json.getBoolean("deviceRetracted");
            res.licenseExpired = json.getBoolean("licenseExpired");
            res.licenseRetracted = json.getBoolean("licenseRetracted");
            callback.onSuccess(this, res);
        } catch (JSONException e) {
            e.printStackTrace();
            // Parse failures are wrapped in a WebServiceTaskException that references this task.
            callback.onError(new WebServiceTaskException(this, e));
        } catch (WebServiceTaskException e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    @Override
    protected void onError(WebConnectivityException e) {
        Log.d(TAG, "onError called:" + e);
        try {
            // Rethrows so the catch clauses choose by runtime subtype; the generic
            // WebConnectivityException clause must stay last.
            throw e;
        } catch (WebConnectivityException.ConnectionForbiddenException | WebConnectivityException.BandwidthLimitExceededException e1) {
            // Forbidden access and an exceeded bandwidth limit are both reported as an unknown
            // user.
            callback.onError(new LicenseServiceException.UserNotFoundException(this,
                    "Could not retrieve information whether device is retracted - access denied", e));
        } catch (WebConnectivityException.ServiceUnavailableException e1) {
            callback.onError(new MaintenanceException(this,
                    "Could not retrieve information whether device is retracted - server in maintenance mode",
                    e));
        } catch (WebConnectivityException e1) {
            callback.onError(new LicenseServiceException.CouldNotConnectException(this,
                    "Could not retrieve information whether device is retracted - connection failed", e));
        }
    }

    @Override
    protected Uri getURL() {
        Uri.Builder builder = Uri.parse(ApplicationConstants.DOWNLOAD_SERVER_URL).buildUpon()
                .appendEncodedPath(FUNCTION_NAME)
                .appendQueryParameter("google_account", account.getName())
                .appendQueryParameter("reseller_id", String.valueOf(account.getReseller()))
                .appendQueryParameter("device_id", Utils.getDeviceId())
                .appendQueryParameter("api", "6");
        // Sent only when the account has a password.
        if (account.getPassword() != null) {
            builder.appendQueryParameter("password", account.getPassword());
        }
        return builder.build();
    }
}

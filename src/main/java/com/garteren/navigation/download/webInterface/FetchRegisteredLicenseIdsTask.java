/*
 * Asks the download server for the ids of all licenses registered for an account and device, and
 * hands them to the callback as a list of integers. getURL builds the request, the base task
 * fetches the body as a string, and onSuccess reads a JSON array of integers from it. Connection
 * failures go to onError, which maps them to license-service exceptions.
 */
package com.garteren.navigation.download.webInterface;

import android.content.Context;
import android.net.Uri;

import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.model.Account;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Fetches the registered license ids for the given account. These lists
 * include all licenses of all products for the supplied account.
 * 
 * 
 */
public class FetchRegisteredLicenseIdsTask extends FetchStringFromServerTask {
    /**
     * Appended as an encoded path segment to the download server URL.
     */
    private static final String FUNCTION_NAME = "base/getAllLicensesForDeviceAndCustomer";

    private Account account;
    private WebServiceCallback<List<Integer>> callback;

    /**
     * Fetches a list of registered license ids by {@link Account}.
     * 
     * @param context
     *            Android context
     * @param account
     *            {@link Account} to fetch list for.
     * @param callback
     *            task callback.
     */
    public FetchRegisteredLicenseIdsTask(Context context, Account account, WebServiceCallback<List<Integer>> callback) {
        // Passes 20 as maxParallelDownloads and false as quickFail to the base task.
        super(context, 20, false);
        this.callback = callback;
        this.account = account;
    }

    @Override
    protected void onError(WebConnectivityException e) {
        try {
            // Rethrows so the catch clauses select by runtime subtype; the generic
            // WebConnectivityException clause must stay last as the fallback.
            throw e;
        } catch (WebConnectivityException.ConnectionForbiddenException | WebConnectivityException.BandwidthLimitExceededException e1) {
            callback.onError(new LicenseServiceException.UserNotFoundException(this,
                    "Could not retrieve license list from license service - access denied", e));
        } catch (WebConnectivityException.ServiceUnavailableException e1) {
            callback.onError(new MaintenanceException(this,
                    "Could not retrieve license list from license service - server in maintenance mode", e));
        } catch (WebConnectivityException e1) {
            callback.onError(new LicenseServiceException.CouldNotConnectException(this,
                    "Could not retrieve license list from license service - connection failed", e));
        }
    }

    @Override
    protected void onSuccess(String result) {
        JSONTokener tokener = new JSONTokener(result);
        try {
            // Reads the first JSON value to check whether the response is an array.
            Object parsedObject = tokener.nextValue();
            if (parsedObject instanceof JSONArray) {
                JSONArray array = (JSONArray) parsedObject;
                List<Integer> licenseIds = new ArrayList<Integer>();
                for (int i = 0; i < array.length(); i++) {
                    // getInt throws JSONException for an element that is not a number, which
                    // rejects the whole response.
                    licenseIds.add(array.getInt(i));
                }
                callback.onSuccess(this, licenseIds);
            }
        } catch (JSONException | WebServiceTaskException e) {
            // A JSON error and a WebServiceTaskException raised in the try block are both reported
            // as an invalid response that includes the raw text.
            callback.onError(new InvalidServerResponseException(this, "Invalid server response: \""
                    + result + "\""));
        }
    }

    @Override
    protected Uri getURL() {
        Uri.Builder builder = Uri.parse(ApplicationConstants.DOWNLOAD_SERVER_URL).buildUpon()
                .appendEncodedPath(FUNCTION_NAME)
                .appendQueryParameter("api", "5")
                .appendQueryParameter("google_account", account.getName())
                .appendQueryParameter("reseller_id", String.valueOf(account.getReseller()))
                .appendQueryParameter("device_id", Utils.getDeviceId());
        // The password parameter is sent only when the account has one.
        if (account.getPassword() != null) {
            builder.appendQueryParameter("password", account.getPassword());
        }
        builder.appendQueryParameter("version_code", String.valueOf(1100208));
        builder.appendQueryParameter("version_name", String.valueOf("11.0.0 X110 1100208"));
        return builder.build();
    }
}

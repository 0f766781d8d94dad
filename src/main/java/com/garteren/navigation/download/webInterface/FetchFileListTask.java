/*
 * Fetches the list of files in one feature version from the download server and hands them to the
 * callback as FileDesc objects. getURL names the version and its packed flag, onSuccess parses the
 * reply, and onError maps connection failures exactly as FetchFeatureVersionInfoTask does, with
 * the same messages.
 */
package com.garteren.navigation.download.webInterface;

import android.content.Context;
import android.net.Uri;

import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.model.FileDesc;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** get a list of files of the given feature version */
public class FetchFileListTask extends FetchStringFromServerTask {
    private static final String			FUNCTION_NAME	= "base/getFilesOfFeatureVersion";

    private FeatureVersion				featureVersion;
    private WebServiceCallback<List<FileDesc>>	callback;

    public FetchFileListTask(Context context, FeatureVersion featureVersion, WebServiceCallback<List<FileDesc>> callback) {
        super(context, 50, false); // retry 50 times with this class
        this.featureVersion = featureVersion;
        this.callback = callback;
    }

    /**
     * The catch clauses go from specific to general. Forbidden and bandwidth-limit replies both
     * become UserNotFoundException, an unavailable service becomes MaintenanceException, and any
     * other failure becomes CouldNotConnectException.
     */
    @Override
    protected void onError(WebConnectivityException e) {
        try {
            throw e;
        } catch (WebConnectivityException.ConnectionForbiddenException exc) {
            callback.onError(new LicenseServiceException.UserNotFoundException(this, "Unable to fetch feature info - access denied", e));
        } catch (WebConnectivityException.BandwidthLimitExceededException exc) {
            callback.onError(new LicenseServiceException.UserNotFoundException(this, "Unable to fetch feature info - the user was not found", e));
        } catch (WebConnectivityException.ServiceUnavailableException exc) {
            callback.onError(new MaintenanceException(this, "Unable to fetch feature info - server in maintenance mode", e));
        } catch (WebConnectivityException exc) {
            callback.onError(new LicenseServiceException.CouldNotConnectException(this, "Unable to fetch feature info - user check failed", e));
        }
    }

    @Override
    protected void onSuccess(String result) {
        try {
            // The reply must be a top-level JSON array; an object reply throws JSONException here
            // and is reported as an invalid response.
            JSONArray json = new JSONArray(result);

            List<FileDesc> items = FileDesc.fromJSONArray(json, featureVersion);
            callback.onSuccess(this, items);
        } catch (JSONException e) {
            // The raw reply is quoted in the message, so the failing text shows up in the error.
            callback.onError(new InvalidServerResponseException(this, "Invalid server response: \"" + result + "\"", e));
        } catch (WebServiceTaskException e) {
            callback.onError(e);
        }

    }

    @Override
    protected Uri getURL() {
        // For version 42 with packed true, this gives
        // base/getFilesOfFeatureVersion?feature_version_id=42&packed=true on the download server.
        return Uri.parse(ApplicationConstants.DOWNLOAD_SERVER_URL).buildUpon()
                .appendEncodedPath(FUNCTION_NAME)
                .appendQueryParameter("feature_version_id", String.valueOf(featureVersion.getFeatureVersionId())) //$NON-NLS-1$
                .appendQueryParameter("packed", String.valueOf(featureVersion.getPacked())).build(); //$NON-NLS-1$
    }
}

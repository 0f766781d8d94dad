/*
 * Asks the download server for details on a list of feature versions in one language, as a
 * FetchStringFromServerTask subclass. getURL builds the query, onSuccess turns the reply into
 * Feature objects, and onError maps connection failures to task-level exceptions. Both hand their
 * outcome to the callback given to the constructor.
 */
package com.garteren.navigation.download.webInterface;

import android.content.Context;
import android.net.Uri;

import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.model.License;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** get the feature info for the given feature versions from the server */
public class FetchFeatureVersionInfoTask extends FetchStringFromServerTask {
    private static final String      FUNCTION_NAME = "base/getFeatureVersionInfo";
    private WebServiceCallback<List<Feature>> callback;
    private List<FeatureVersion>     featureVersions;
    private String                   isoCode;
    private License                  license;
    private Account                  account;

    /**
     * 查询List<FeatureVersion>featureVersions
     */
    public FetchFeatureVersionInfoTask(Context context, List<FeatureVersion> featureVersions, String isoLanguageCode,
                                       WebServiceCallback<List<Feature>> callback) {
        super(context, 20, false); // fetch from predefined link, server doesn't
        // need to be in the uri
        this.featureVersions = featureVersions;
        isoCode = isoLanguageCode;
        this.callback = callback;
    }

    /**
     * Rethrowing the exception lets the catch clauses pick a subtype, most specific first; the
     * plain WebConnectivityException clause must stay last. Forbidden and bandwidth-limit replies
     * both become UserNotFoundException, an unavailable service becomes MaintenanceException, and
     * anything else becomes CouldNotConnectException. Each wraps the original exception.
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
            // nextValue accepts either top-level form: an array is the feature list, and an object
            // is an error reply that LicenseServiceException.fromJSON converts.
            Object json = new JSONTokener(result).nextValue();

            if (json instanceof JSONArray) {
                List<Feature> items = new FeatureListReader().readFeatures((JSONArray) json);
                callback.onSuccess(this, items);
            } else if (json instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) json;
                callback.onError(LicenseServiceException.fromJSON(this, jsonObject));
            }
        } catch (JSONException e) {
            // Malformed JSON, including a record missing a required field in FeatureListReader, is
            // reported as an invalid server response.
            callback.onError(new InvalidServerResponseException(this, "Invalid server response.", e));
        } catch (WebServiceTaskException e) {
            callback.onError(e);
        }
    }

    @Override
    protected Uri getURL() {

        // With language "de" and versions 12 and 15, the query reads
        // base/getFeatureVersionInfo?iso_639_1=de&feature_versions=12&feature_versions=15 on the
        // download server; appendEncodedPath adds the function name without escaping.
        Uri.Builder builder = Uri.parse(ApplicationConstants.DOWNLOAD_SERVER_URL).buildUpon().appendEncodedPath(FUNCTION_NAME)
                .appendQueryParameter("iso_639_1", isoCode);

        // The parameter repeats once per version; an empty list sends only the language.
        for (final FeatureVersion version : featureVersions) {
            builder.appendQueryParameter("feature_versions", String.valueOf(version.getFeatureVersionId()));
        }

        if (license != null) {
            builder.appendQueryParameter("license_id", String.valueOf(license.getId()));
        }

        return builder.build();
    }
}

/*
 * Requests the licensed products of an account from the download server and turns the reply into
 * one list of features, each carrying its versions and the licenses that grant them. getURL builds
 * the request from the account, the language and an optional feature-type filter. The base task
 * fetches the body as a string and passes it to onSuccess, or passes a transport failure to
 * onError. onSuccess merges features that appear under several licenses through addFeatureToMap,
 * so a feature or version shared by two products is reported once. Every outcome reaches the
 * caller only through the stored callback.
 */
package com.garteren.navigation.download.webInterface;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;

import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.model.License;
import com.garteren.navigation.download.model.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fetches license information from the server.
 * 
 */
public class FetchLicensedProductsTask extends FetchStringFromServerTask {
    /**
     * Appended as an already-encoded path segment to the download server URL in getURL.
     */
    private static final String FUNCTION_NAME = "base/getLicensedProducts";

    /**
     * Sent unchanged as the iso_639_1 query parameter.
     */
    private String iso_639_1;
    private WebServiceCallback<List<Feature>> callback;
    /**
     * Null means no feature_type parameter is sent; otherwise one parameter is sent per entry.
     */
    private List<Feature.Type> featureTypes;
    private Account account;

    /**
     * Fetches information about licensed products, licenses and features from
     * the server.
     * 
     * @param context
     *            {@link Context} of calling object.
     * @param account
     *            {@link Account} to fetch the products for.
     * @param featureTypes
     *            filter for feature types. Only features of the given types are
     *            requested from the server.
     * @param iso_639_1
     *            interface language
     * @param callback
     *            {@link WebServiceCallback} to process the result of the
     *            operation.
     */
    public FetchLicensedProductsTask(Context context, Account account, List<Feature.Type> featureTypes, String iso_639_1,
            WebServiceCallback<List<Feature>> callback) {
        // Passes 50 as the base task's maxParallelDownloads argument and false as quickFail.
        super(context, 50, false);
        this.callback = callback;
        this.featureTypes = featureTypes;
        this.iso_639_1 = iso_639_1;
        this.account = account;
    }

    @Override
    protected void onSuccess(String result) {
        // nextValue reads only the first JSON value, which lets the code branch on whether the
        // server answered with an array of licenses or with an error object.
        JSONTokener tokener = new JSONTokener(result);
        try {
            Object parsedObject = tokener.nextValue();
            if (parsedObject instanceof JSONArray) {
                // Keyed by feature id so that a feature listed under several licenses is merged
                // into one entry; SparseArray keeps its keys in ascending order.
                SparseArray<Feature> featureMap = new SparseArray<Feature>();
                JSONArray productList = (JSONArray) parsedObject;
                for (int indexProductList = 0; indexProductList < productList.length(); indexProductList++) {
                    // Each array element is a license whose nested "product" object carries the
                    // product data and its feature list.
                    JSONObject licenseObject = productList.getJSONObject(indexProductList);
                    JSONObject productObject = licenseObject.getJSONObject("product");
                    Product product = new Product(productObject.getInt("id"), productObject.getString("name"),
                            productObject.getString("description"));
                    // The license is parsed from the same object that holds "product", then linked
                    // to the product built above.
                    License license = License.fromJSON(licenseObject);
                    license.setProduct(product);
                    JSONArray featureList = productObject.getJSONArray("features");
                    for (int indexFeatureList = 0; indexFeatureList < featureList.length(); indexFeatureList++) {
                        JSONObject featureObject = featureList.getJSONObject(indexFeatureList);
                        JSONObject featureVersionObject = featureObject.getJSONObject("version");
                        // All version fields are required; a missing or mistyped key throws
                        // JSONException and the whole response is rejected, so no partial list is
                        // delivered.
                        FeatureVersion version = new FeatureVersion(featureVersionObject.getInt("id"),
                                featureVersionObject.getInt("size"), featureVersionObject.getString("masterHash"),
                                featureVersionObject.getInt("versionNumber"), featureVersionObject
                                        .getString("versionName"), featureVersionObject.getInt("majorVersionNumber"),
                                featureVersionObject.getString("releaseDate"));
                        String description = featureObject.getString("description");
                        // Falls back to the feature's own description when the key is absent.
                        String featureDefaultDescription = featureObject.optString("featureDefaultDescription",
                                description);
                        Feature feature = new Feature(featureObject.getInt("id"), featureObject.getString("name"),
                                description, featureDefaultDescription, Feature.Type.fromInt(featureObject
                                        .getInt("type")), featureObject.getBoolean("isEssential"));
                        // The newly built feature and version are kept only if their ids are new;
                        // otherwise only the license is attached to the existing entry.
                        addFeatureToMap(featureMap, feature, version, license);
                    }
                }
                List<Feature> features = new ArrayList<Feature>();
                // Iterates by index because SparseArray is not a Collection; the resulting list is
                // ordered by ascending feature id.
                for (int i = 0; i < featureMap.size(); i++) {
                    features.add(featureMap.get(featureMap.keyAt(i)));
                }

                callback.onSuccess(this, features);
            } else if (parsedObject instanceof JSONObject) {
                // Parses the full string again as an object so it can be checked for an error id.
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("errorId")) {
                    LicenseServiceException e = LicenseServiceException.fromJSON(this, jsonObject);
                    callback.onError(e);
                }
            }
        } catch (JSONException e) {
            // Any parse failure is reported with the raw response text in the message.
            callback.onError(new InvalidServerResponseException(this,
                    "Invalid server response: \"" + result + "\""));
        } catch (WebServiceTaskException e) {
            callback.onError(e);
        }
    }

    /**
     * Merges one parsed feature, version and license into the map. Example: licenses A and B both
     * list feature 7 with version 3. For A the map has no key 7, so version 3 gets license A and
     * feature 7 is stored. For B, feature 7 and version 3 already exist, so license B is added to
     * the stored version 3 and the second Feature and FeatureVersion objects are dropped. A
     * different version id under feature 7 would instead be added as a new version.
     */
    private void addFeatureToMap(SparseArray<Feature> featureMap, Feature feature, FeatureVersion version,
            License license) {
        Feature existingFeature = featureMap.get(feature.getFeatureId());
        if (existingFeature == null) {
            // New feature for this map
            version.addLicense(license);
            feature.addFeatureVersion(version);
            featureMap.put(feature.getFeatureId(), feature);
        } else {
            if (!existingFeature.hasFeatureVersionWithId(version.getFeatureVersionId())) {
                // New feature version for this feature
                version.addLicense(license);
                existingFeature.addFeatureVersion(version);
            } else {
                // Existing feature version for this feature
                existingFeature.getFeatureVersionWithId(version.getFeatureVersionId()).addLicense(license);
            }
        }
    }

    @Override
    protected void onError(WebConnectivityException e) {
        // Rethrows the exception so the catch clauses can dispatch on its runtime subtype; the
        // specific subtypes must stay before the generic WebConnectivityException clause, which
        // catches everything else.
        try {
            throw e;
        } catch (WebConnectivityException.ConnectionForbiddenException | WebConnectivityException.BandwidthLimitExceededException e1) {
            // Both forbidden access and an exceeded bandwidth limit are reported to the caller as
            // an unknown user.
            callback.onError(new LicenseServiceException.UserNotFoundException(this,
                    "Could not retrieve feature list from license service - access denied", e));
        } catch (WebConnectivityException.ServiceUnavailableException e1) {
            callback.onError(new MaintenanceException(this,
                    "Could not retrieve feature list from license service - server in maintenance mode", e));
        } catch (WebConnectivityException e1) {
            callback.onError(new LicenseServiceException.CouldNotConnectException(this,
                    "Could not retrieve feature list from license service - connection failed", e));
        }
    }

    @Override
    protected Uri getURL() {
        // The password is appended only when the account has one.
        Uri.Builder builder = Uri.parse(ApplicationConstants.DOWNLOAD_SERVER_URL).buildUpon()
                .appendEncodedPath(FUNCTION_NAME).appendQueryParameter("google_account", account.getName())
                .appendQueryParameter("reseller_id", String.valueOf(account.getReseller()))
                .appendQueryParameter("iso_639_1", iso_639_1).appendQueryParameter("device_id", Utils.getDeviceId())
                .appendQueryParameter("api", "6");
        if (account.getPassword() != null) {
            builder.appendQueryParameter("password", account.getPassword());
        }
        if (featureTypes != null) {
            // Adds a repeated feature_type parameter, one per requested type id.
            for (Feature.Type type : featureTypes) {
                builder.appendQueryParameter("feature_type", String.valueOf(type.getId()));
            }
        }
        builder.appendQueryParameter("version_code", String.valueOf(1100208));
        builder.appendQueryParameter("version_name", String.valueOf("11.0.0 X110 1100208"));
        return builder.build();
    }
}

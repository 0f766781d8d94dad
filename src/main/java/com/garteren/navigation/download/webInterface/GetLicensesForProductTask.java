package com.garteren.navigation.download.webInterface;

import android.content.Context;
import android.net.Uri;

import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.download.LicenseLevel;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.License;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches all licenses for a given product. Filters can be specified for
 * limiting the result to licenses of a specified product, device or duration.
 */
public class GetLicensesForProductTask extends FetchStringFromServerTask {
    private static final String FUNCTION_NAME = "base/getLicensesForProduct";

    private Account account;
    private int resellerId;
    /**
     * productId, duration and deviceId stay null unless a constructor sets them, and null filters
     * are left out of the request.
     */
    private Integer productId = null;
    private LicenseLevel licenseLevel;
    private Integer duration = null;
    private String deviceId = null;

    private WebServiceCallback<List<License>> callback;

    /**
     * @param context
     *            Android context
     * @param callback
     *            task callback.
     * @param account
     *            {@link Account} to fetch license list for.
     * @param resellerId
     *            reseller id sent with the request.
     * @param licenseLevel
     *            {@link LicenseLevel} of the license.
     */
    public GetLicensesForProductTask(Context context, WebServiceCallback<List<License>> callback,
            Account account, int resellerId, LicenseLevel licenseLevel) {
        super(context, 0, false);
        this.account = account;
        this.resellerId = resellerId;
        this.licenseLevel = licenseLevel;
        this.callback = callback;
    }

    /**
     * @param context
     *            Android context
     * @param callback
     *            task callback.
     * @param account
     *            {@link Account} to fetch license list for.
     * @param resellerId
     *            reseller id sent with the request.
     * @param productId
     *            Id of a product, the licenses shall refer to.
     * @param licenseLevel
     *            Filter licenses by {@link LicenseLevel}.
     */
    public GetLicensesForProductTask(Context context, WebServiceCallback<List<License>> callback,
            Account account, int resellerId, Integer productId, LicenseLevel licenseLevel) {
        super(context, 20, false);
        this.account = account;
        this.resellerId = resellerId;
        this.productId = productId;
        this.licenseLevel = licenseLevel;
        this.callback = callback;
    }

    /**
     * @param context
     *            Android context
     * @param callback
     *            task callback.
     * @param account
     *            {@link Account} to fetch license list for.
     * @param resellerId
     *            reseller id sent with the request.
     * @param productId
     *            Id of a product, the licenses shall refer to.
     * @param licenseLevel
     *            Filter licenses by {@link LicenseLevel}.
     * @param deviceId
     *            Filter licenses by device id.
     */
    public GetLicensesForProductTask(Context context, WebServiceCallback<List<License>> callback,
            Account account, int resellerId, Integer productId, LicenseLevel licenseLevel, String deviceId) {
        // Delegates to the constructor that passes 20 to the base task, then sets deviceId after
        // it returns.
        this(context, callback, account, resellerId, productId, licenseLevel);
        this.deviceId = deviceId;
    }

    /**
     * @param context
     *            Android context
     * @param callback
     *            task callback.
     * @param account
     *            {@link Account} to fetch license list for.
     * @param resellerId
     *            reseller id sent with the request.
     * @param productId
     *            Id of a product, the licenses shall refer to.
     * @param licenseLevel
     *            Filter licenses by {@link LicenseLevel}.
     * @param deviceId
     *            Filter licenses by device id.
     * @param duration
     *            Filter licenses by duration.
     */
    public GetLicensesForProductTask(Context context, WebServiceCallback<List<License>> callback,
            Account account, int resellerId, Integer productId, LicenseLevel licenseLevel, String deviceId,
            int duration) {
        this(context, callback, account, resellerId, productId, licenseLevel);
        this.deviceId = deviceId;
        // The int is boxed, so any duration given here, including 0, is sent.
        this.duration = duration;
    }

    /**
     * @param context
     *            Android context
     * @param callback
     *            task callback.
     * @param account
     *            {@link Account} to fetch license list for.
     * @param resellerId
     *            reseller id sent with the request.
     * @param productId
     *            Id of a product, the licenses shall refer to.
     * @param licenseLevel
     *            Filter licenses by {@link LicenseLevel}.
     * @param duration
     *            Filter licenses by duration.
     */
    public GetLicensesForProductTask(Context context, WebServiceCallback<List<License>> callback,
            Account account, int resellerId, Integer productId, LicenseLevel licenseLevel, int duration) {
        this(context, callback, account, resellerId, productId, licenseLevel);
        this.duration = duration;
    }

    @Override
    protected void onError(WebConnectivityException e) {
        // With a null callback, connectivity errors are dropped here.
        if (callback != null) {
            callback.onError(e);
        }
    }

    @Override
    protected void onSuccess(String result) {
        try {
            // Parsing as an object first tells an error object apart from a license array. The
            // JSONException from an array body is expected and ignored.
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result);
            } catch (JSONException ignored) {
            }
            try {
                if (jsonObject != null && jsonObject.has("errorId")) {
                    LicenseServiceException e = LicenseServiceException.fromJSON(this, jsonObject);
                    callback.onError(e);
                    return;
                } else {
                    // Any body that is not an error must be an array. An object without errorId,
                    // or malformed text, throws here and falls through to the invalid-response
                    // report below.
                    JSONArray array = new JSONArray(result);
                    List<License> licenseList = new ArrayList<License>();
                    for (int i = 0; i < array.length(); i++) {
                        licenseList.add(License.fromJSON(array.getJSONObject(i)));
                    }
                    callback.onSuccess(this, licenseList);
                    // Each branch returns, so exactly one callback is made per response.
                    return;
                }
            } catch (JSONException ignored) {
            }
        } catch (WebServiceTaskException e) {
            // Task exceptions from the error or license parsing are forwarded unchanged.
            callback.onError(e);
            return;
        }
        // else unable to parse response from server
        callback.onError(new LicenseServiceException(this, "Invalid response from server: " + result));
    }

    @Override
    protected Uri getURL() {
        // Query order follows the appends: google_account, password, reseller_id, product_id,
        // license_level, api, device_id, duration. For example, resellerId 7, productId 12 and
        // duration 30 give reseller_id=7&product_id=12&api=2&duration=30 after the account.
        Uri.Builder builder = Uri.parse(ApplicationConstants.DOWNLOAD_SERVER_URL).buildUpon()
                .appendEncodedPath(FUNCTION_NAME).appendQueryParameter("google_account", account.getName());
        if (account.getPassword() != null) {
            builder.appendQueryParameter("password", account.getPassword());
        }
        // The reseller id comes from the constructor, not from the account.
        builder.appendQueryParameter("reseller_id", String.valueOf(resellerId));
        if (this.productId != null) {
            builder.appendQueryParameter("product_id", String.valueOf(productId));
        }
        if (licenseLevel != null) {
            builder.appendQueryParameter("license_level", String.valueOf(licenseLevel.getLevelValue()));
        }
        builder.appendQueryParameter("api", "2");
        // deviceId is the caller's filter, not this device's id, and is sent only when given.
        if (deviceId != null) {
            builder.appendQueryParameter("device_id", deviceId);
        }
        if (duration != null) {
            builder.appendQueryParameter("duration", String.valueOf(duration));
        }
        return builder.build();
    }
}

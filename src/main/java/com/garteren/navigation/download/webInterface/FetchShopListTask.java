/*
 * Loads the shop items offered by the reseller of an account, in a given language, and delivers
 * them to the callback as a list. getURL builds the request, and the base task fetches the body as
 * a string. onSuccess parses either an array of shop items or an error object carrying an error
 * id. onError maps transport failures to the same exception types the license tasks use.
 */
package com.garteren.navigation.download.webInterface;

import android.content.Context;
import android.net.Uri;

import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.ShopItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fetches the shop data for the reseller of the given account.
 * 
 * 
 */
public class FetchShopListTask extends FetchStringFromServerTask {

    /**
     * Appended as an encoded path segment to the download server URL.
     */
    private static final String FUNCTION_NAME = "shopService/getShopItemsByReseller";

    private Account account;
    private String iso_639_1;
    private WebServiceCallback<List<ShopItem>> callback;

    /**
     * Fetches a list of all products in the shop of the account's reseller.
     * 
     * @param context
     *            Android context
     * @param account
     *            {@link Account} whose reseller shop is requested
     * @param iso_639_1
     *            language
     * @param callback
     *            task callback
     */
    public FetchShopListTask(Context context, Account account, String iso_639_1,
            WebServiceCallback<List<ShopItem>> callback) {
        // Passes 20 as maxParallelDownloads and false as quickFail to the base task.
        super(context, 20, false);
        this.callback = callback;
        this.iso_639_1 = iso_639_1;
        this.account = account;
    }

    @Override
    protected void onError(WebConnectivityException e) {
        try {
            // Rethrows so the catch clauses choose by runtime subtype, with the generic
            // WebConnectivityException clause last.
            throw e;
        } catch (WebConnectivityException.ConnectionForbiddenException | WebConnectivityException.BandwidthLimitExceededException e1) {
            callback.onError(new LicenseServiceException.UserNotFoundException(this,
                    "Could not retrieve shop list from shop service - access denied", e));
        } catch (WebConnectivityException.ServiceUnavailableException e1) {
            callback.onError(new MaintenanceException(this,
                    "Could not retrieve shop list from shop service - server in maintenance mode", e));
        } catch (WebConnectivityException e1) {
            callback.onError(new LicenseServiceException.CouldNotConnectException(this,
                    "Could not retrieve shop list from shop service - connection failed", e));
        }
    }

    @Override
    protected void onSuccess(String result) {
        JSONTokener tokener = new JSONTokener(result);
        try {
            // Reads the first JSON value to tell an item array from an error object.
            Object parsedObject = tokener.nextValue();

            List<ShopItem> shopList = new ArrayList<>();
            if (parsedObject instanceof JSONArray) {
                JSONArray array = (JSONArray) parsedObject;
                for (int i = 0; i < array.length(); i++) {
                    // Each element must be a JSON object; anything else throws JSONException and
                    // the whole list is rejected.
                    shopList.add(ShopItem.fromJSON(array.getJSONObject(i)));
                }
                callback.onSuccess(this, shopList);
            } else if (parsedObject instanceof JSONObject) {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("errorId")) {
                    // The shop-specific exception is built from the error object and passed on as
                    // a LicenseServiceException.
                    LicenseServiceException e = ShopServiceException.fromJSON(this, jsonObject);
                    callback.onError(e);
                }
            }
        } catch (JSONException e) {
            // A parse failure is reported with the raw response text.
            callback.onError(new InvalidServerResponseException(this,
                    "Invalid server response: \"" + result + "\""));
        } catch (WebServiceTaskException e) {
            callback.onError(e);
        }
    }

    @Override
    protected Uri getURL() {
        Uri.Builder builder = Uri.parse(ApplicationConstants.DOWNLOAD_SERVER_URL).buildUpon()
                .appendEncodedPath(FUNCTION_NAME)
                .appendQueryParameter("api", "3")
                .appendQueryParameter("reseller_id", String.valueOf(account.getReseller()))
                .appendQueryParameter("google_account", String.valueOf(account.getName()))
                .appendQueryParameter("device_id", Utils.getDeviceId()).appendQueryParameter("iso_639_1", iso_639_1);
        // Sent only when the account has a password.
        if (account.getPassword() != null) {
            builder.appendQueryParameter("password", account.getPassword());
        }
        return builder.build();
    }

}

/*
 * Registers a Google account for a reseller's customer through the server's createGoogleAccount
 * function. getURL signs the pipe-joined request fields with the kernel's query signer and adds
 * the signature to the query. onSuccess accepts "ok" and turns JSON carrying errorId into a server
 * error, while onError maps connectivity failures. Every outcome goes to the caller's callback.
 */
package com.garteren.navigation.download.webInterface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.download.webInterface.WebConnectivityException.BandwidthLimitExceededException;
import com.garteren.navigation.download.webInterface.WebConnectivityException.ConnectionForbiddenException;
import com.garteren.navigation.download.webInterface.WebConnectivityException.ServiceUnavailableException;
import com.garteren.navigation.segin.Kernel;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGoogleAccountTask extends FetchStringFromServerTask {

	private static final String FUNCTION_NAME = "managementService/createGoogleAccount";
	private WebServiceCallback<Void> callback;
	private String googleAccount;
	private int resellerId;
	private String customerName;

	public CreateGoogleAccountTask(Context context,
			WebServiceCallback<Void> callback,
			int resellerId, String customerName, String googleAccount) {
		super(context, 20, false);
		this.callback = callback;
		this.googleAccount = googleAccount;
		this.resellerId = resellerId;
		this.customerName = customerName;
	}

	@Override
	protected void onError(WebConnectivityException e) {
		try {
			// Rethrowing dispatches on the failure's runtime subtype. The general
			// WebConnectivityException catch must stay after the specific ones.
			throw e;
		} catch (ConnectionForbiddenException e1) {
			callback.onError(new LicenseServiceException.UserNotFoundException(this,"Unable to create new entry - access denied",e));
		} catch (BandwidthLimitExceededException e1) {
			callback.onError(new LicenseServiceException.UserNotFoundException(this,"Unable to create new entry - the user was not found" ,e));
		} catch (ServiceUnavailableException e1) {
			callback.onError(new MaintenanceException(this,"Unable to create new entry - server in maintenance mode",e));
		} catch (WebConnectivityException e2){
			callback.onError(new LicenseServiceException.CouldNotConnectException(this,"Unable to create new entry - user check failed",e));
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onSuccess(String response) {
		try {
			// "ok", compared case-insensitively, reports null as success. Any other body must be
			// JSON: with errorId it becomes a LicenseServiceException built from that object, and
			// without it, or when parsing fails, it is reported as an invalid response.
			if(response.toLowerCase().equals("ok")){
				callback.onSuccess(this,null);
			} else {
				JSONObject errorJSON = new JSONObject(response);
				if (errorJSON.has("errorId")){
					callback.onError(LicenseServiceException.fromJSON(this, errorJSON));
				} else {
					callback.onError(new LicenseServiceException(this,"Invalid response from server: " + response));
				}
			}

		} catch (JSONException e) {
			callback.onError(new LicenseServiceException(this,"Invalid response from server: " + response));
		} catch (WebServiceTaskException e) {
			callback.onError(e);
		}
	}

	@Override
	protected Uri getURL() {
		// The signed order is customer name, Google account and then reseller id, which differs
		// from the query's order where the reseller comes first. Only the signed string's order
		// affects the signature. For example, Acme, user and 7 give
		// "createGoogleAccount|Acme|user|7".
		String toBeSigned = "createGoogleAccount" + "|" + customerName + "|" + googleAccount + "|" + resellerId;
		String signature = Kernel.getInstance().getQuerySigner().signMessage(toBeSigned);			
		return Uri.parse(ApplicationConstants.DOWNLOAD_SERVER_URL).buildUpon()
				.appendEncodedPath(FUNCTION_NAME)
				.appendQueryParameter("reseller_id", String.valueOf(resellerId))
				.appendQueryParameter("customer_name", customerName)
				.appendQueryParameter("google_account", googleAccount)
				.appendQueryParameter("signature", signature)
				.build();				
	}

}

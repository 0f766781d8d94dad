/*
 * Asks the server's contactExists function whether a contact exists for a reseller's customer and
 * email, and reports the answer as a Boolean. getURL supplies the request, which carries no
 * signature. The base class passes either the response text to onSuccess or a connectivity failure
 * to onError, and both end in the caller's callback.
 */
package com.garteren.navigation.download.webInterface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.download.webInterface.WebConnectivityException.BandwidthLimitExceededException;
import com.garteren.navigation.download.webInterface.WebConnectivityException.ConnectionForbiddenException;
import com.garteren.navigation.download.webInterface.WebConnectivityException.ServiceUnavailableException;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactExistsTask extends FetchStringFromServerTask {

	private static final String FUNCTION_NAME = "managementService/contactExists";
	private WebServiceCallback<Boolean> callback;
	private int resellerId;
	private String customerName;
	private String eMail;

	public ContactExistsTask(Context context,
			WebServiceCallback<Boolean> callback,
			int resellerId, String customerName, String eMail) {
		super(context, 20, false);
		this.callback = callback;
		this.resellerId = resellerId;
		this.customerName = customerName;
		this.eMail = eMail;
	}

	@Override
	protected void onError(WebConnectivityException e) {
		try {
			// Rethrowing dispatches on the runtime subtype of the failure. The general
			// WebConnectivityException catch has to stay last.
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
			// The plain-text answer is compared case-insensitively, so "TRUE" or "False" also
			// match. The lint suppression covers the default-locale toLowerCase.
			if(response.toLowerCase().equals("true")){
				callback.onSuccess(this,true);
			} else if(response.toLowerCase().equals("false")){
				callback.onSuccess(this,false);
			} else {
				// Any other body is expected to be a JSON error object. An object with errorId
				// becomes a LicenseServiceException built from it, and other JSON is reported as
				// invalid. Text that is not JSON throws JSONException, which is caught below with
				// the same invalid-response message.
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
			// Exceptions thrown by the callback's onSuccess are handed back to its onError.
			callback.onError(e);
		}
	}

	@Override
	protected Uri getURL() {
		// api is fixed at 4, and unlike the create tasks no signature parameter is attached.
		return Uri.parse(ApplicationConstants.DOWNLOAD_SERVER_URL).buildUpon()
				.appendEncodedPath(FUNCTION_NAME)
				.appendQueryParameter("api", String.valueOf(4))
				.appendQueryParameter("reseller_id", String.valueOf(resellerId))
				.appendQueryParameter("customer_name", customerName)
				.appendQueryParameter("email", eMail)			
				.build();				
	}

}

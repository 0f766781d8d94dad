/*
 * Requests one new license for a product from the server's createLicense function and returns it
 * as a License. getURL builds a pipe-joined string of the request fields, signs it with the
 * kernel's query signer and sends the signature with the fields. onSuccess parses the reply into a
 * License or a server error, and onError maps connectivity failures. Each result goes to the
 * callback.
 */
package com.garteren.navigation.download.webInterface;

import android.content.Context;
import android.net.Uri;
import android.net.Uri.Builder;

import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.LicenseLevel;
import com.garteren.navigation.download.model.License;
import com.garteren.navigation.download.webInterface.WebConnectivityException.BandwidthLimitExceededException;
import com.garteren.navigation.download.webInterface.WebConnectivityException.ConnectionForbiddenException;
import com.garteren.navigation.download.webInterface.WebConnectivityException.ServiceUnavailableException;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.QuerySigner;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateLicenseTask extends FetchStringFromServerTask {

	private WebServiceCallback<License> callback;
	private int productToLicense;
	/**
	 * duration, deviceId and token may be null. Each null one is left out of both the signed
	 * string and the query.
	 */
	private Integer duration;
	private LicenseLevel licenseLevel;
	private boolean allowDuplicates;
	private int resellerId;
	private String customerName;
	private String deviceId;
	private String token;
	private static final String FUNCTION_NAME = "managementService/createLicense";

	public CreateLicenseTask(Context context,
			WebServiceCallback<License> callback,
			int resellerId,
			String customerName,
			String googleAccount,
			int productToLicense,
			Integer duration,
			LicenseLevel licenseLevel,
			boolean allowDuplicates,
			String deviceId,
			String token) {
		super(context, 20, false);
		this.callback = callback;
		this.resellerId = resellerId;
		this.customerName = customerName;
		this.productToLicense = productToLicense;
		this.duration = duration;
		this.licenseLevel = licenseLevel;
		this.allowDuplicates = allowDuplicates;
		this.deviceId = deviceId;
		this.token = token;
	}

	@Override
	protected Uri getURL() {		

		QuerySigner signer = Kernel.getInstance().getQuerySigner();		
		// The license amount is fixed at 1, both here and in license_amount. Optional parts are
		// appended only when non-null, in the order duration, level, allowDuplicates, token,
		// device. For example, Acme, product 42, reseller 7, no duration, level value 2, no
		// duplicates, token t and no device give "createLicense|Acme|42|1|7|2|false|t".
		String toBeSigned = "createLicense" + "|" 
				+ customerName
				+ "|" + productToLicense
				+ "|" + String.valueOf(1)
				+ "|" + resellerId;
				
		if (duration!=null){
			toBeSigned = toBeSigned + "|" + duration;
		}		
		// licenseLevel is required: it is dereferenced here with no null check.
		toBeSigned = toBeSigned + "|" + String.valueOf(licenseLevel.getLevelValue());
		toBeSigned = toBeSigned + "|" + String.valueOf(allowDuplicates);
		if (token!=null){
			toBeSigned = toBeSigned + "|" + token; 
		}
		
		if (deviceId!=null){
			toBeSigned = toBeSigned + "|" + deviceId;						
		}		
		String signature = signer.signMessage(toBeSigned);
		Builder uriBuilder = Uri.parse(ApplicationConstants.DOWNLOAD_SERVER_URL).buildUpon()
				.appendEncodedPath(FUNCTION_NAME) 
				.appendQueryParameter("api", String.valueOf(2))
				.appendQueryParameter("reseller_id", String.valueOf(resellerId))
				.appendQueryParameter("customer_name", customerName)
				.appendQueryParameter("product_id", String.valueOf(productToLicense))
				.appendQueryParameter("license_amount", String.valueOf(1))
				.appendQueryParameter("license_level", String.valueOf(licenseLevel.getLevelValue()))
				.appendQueryParameter("allow_duplicates", String.valueOf(allowDuplicates));
		// A device id also adds an imei parameter taken from Utils with an empty-string default
		// argument. Neither imei nor api is part of the signed string.
		if (deviceId != null){
			uriBuilder.appendQueryParameter("device", deviceId);
			uriBuilder.appendQueryParameter("imei", Utils.getIMEIWithDefault(""));
		}
		
		if (duration != null) {
			uriBuilder.appendQueryParameter("duration", String.valueOf(duration));
		}
		
		if (token!=null){
			uriBuilder.appendQueryParameter("token", token);
		}			
		uriBuilder.appendQueryParameter("signature", signature);
			
		return uriBuilder.build();
	}

	@Override
	protected void onError(WebConnectivityException e) {
		try {
			// Rethrowing dispatches on the failure's runtime subtype. The general
			// WebConnectivityException catch must stay last, and it wraps the same exception
			// object that was passed in.
			throw e;
		} catch (ConnectionForbiddenException e1) {
			callback.onError(new LicenseServiceException.UserNotFoundException(this,"Unable to create new license - access denied",e));
		} catch (BandwidthLimitExceededException e1) {
			callback.onError(new LicenseServiceException.UserNotFoundException(this,"Unable to create new license - the user was not found" ,e));
		} catch (ServiceUnavailableException e1) {
			callback.onError(new MaintenanceException(this,"Unable to create new license - server in maintenance mode",e));
		} catch (WebConnectivityException e2){
			callback.onError(new LicenseServiceException.CouldNotConnectException(this,"Unable to create new license",e2));
		}
	}

	@Override
	protected void onSuccess(String response) {
		try {
			// The reply must be a JSON object. One with errorId is turned into a server error;
			// otherwise License.fromJSON builds the license. A JSONException from either step
			// reports the invalid-response error.
			JSONObject licenseJSON = new JSONObject(response);
			if (licenseJSON.has("errorId")){
				callback.onError(LicenseServiceException.fromJSON(this, licenseJSON));
			} else {
				License license = License.fromJSON(licenseJSON);
				callback.onSuccess(this, license);
			}
		} catch (JSONException e) {
			callback.onError(new LicenseServiceException(this,"Invalid response from server: " + response));
		} catch (WebServiceTaskException e) {
			callback.onError(e);
		}
	}
	
}

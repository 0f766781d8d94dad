/*
 * Asks the download server's checkUser function whether an account is known, building the request
 * from the account's name, reseller and optional password. The base class fetches the URL from
 * getURL and reports back through onSuccess or onError. Both forward to the caller's callback, and
 * the response body itself is never read.
 */
package com.garteren.navigation.download.webInterface;

import android.content.Context;
import android.net.Uri;
import android.net.Uri.Builder;

import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.webInterface.WebConnectivityException.BandwidthLimitExceededException;
import com.garteren.navigation.download.webInterface.WebConnectivityException.ConnectionForbiddenException;
import com.garteren.navigation.download.webInterface.WebConnectivityException.ServiceUnavailableException;

public class CheckUserTask extends FetchStringFromServerTask {

	private WebServiceCallback<String> callback;
	private Account account;
	private static final String FUNCTION_NAME = "base/checkUser";

	public CheckUserTask(Context context, Account selectedAccount,
			WebServiceCallback<String> callback) {
		super(context, 20, false);
		this.callback = callback;
		this.account = selectedAccount;
	}

	@Override
	protected void onError(WebConnectivityException e) {
		try {
			// Rethrowing lets the catch clauses dispatch on the exception's runtime subtype and
			// map each one to an exception type for the callback. The general
			// WebConnectivityException clause must stay last, because Java rejects a subclass
			// catch that follows its superclass.
			throw e;
		} catch (ConnectionForbiddenException e1) {
			callback.onError(new LicenseServiceException.UserNotFoundException(this,"Access denied",e));
		} catch (BandwidthLimitExceededException e1) {
			callback.onError(new LicenseServiceException.UserNotFoundException(this,"The user was not found" ,e));
		} catch (ServiceUnavailableException e1) {
			callback.onError(new MaintenanceException(this,"Server in maintenance mode",e));
		} catch (WebConnectivityException e2){
			callback.onError(new LicenseServiceException.CouldNotConnectException(this,"User check failed",e));
		}
	}


	@Override
	protected void onSuccess(String response) {
		try {
			// Any successful fetch counts as a passed check, and the callback gets an empty
			// string. If the callback's onSuccess throws WebServiceTaskException, it is routed to
			// the callback's onError.
			callback.onSuccess(this,"");
		} catch (WebServiceTaskException e) {
			callback.onError(e);
		}
	}

	@Override
	protected Uri getURL() {
		Builder urlBuilder = Uri.parse(ApplicationConstants.DOWNLOAD_SERVER_URL).buildUpon()
				.appendEncodedPath(FUNCTION_NAME)
		.appendQueryParameter("google_account",account.getName())
		.appendQueryParameter("reseller_id", String.valueOf( account.getReseller()));
		// The password parameter is only sent when the account has one. The version parameters
		// that follow are fixed values.
		if (account.getPassword()!=null){
			urlBuilder.appendQueryParameter("password", account.getPassword());
		}
		urlBuilder.appendQueryParameter("version_code", String.valueOf(1100208));
		urlBuilder.appendQueryParameter("version_name", String.valueOf("11.0.0 X110 1100208"));
		return urlBuilder.build();
	}
}

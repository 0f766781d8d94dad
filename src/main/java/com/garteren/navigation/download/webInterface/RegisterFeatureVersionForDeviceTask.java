/*
 * Asks the license server to register a feature version for this device and reports the outcome
 * through a callback. getURL builds the request from the account, the feature version, device
 * identifiers and an optional license id. onError maps a transport failure to a license or
 * maintenance exception. onSuccess tells apart three reply shapes: a product list with candidate
 * licenses, an object with errorId that carries a server error, and any other object, which is
 * parsed as the resulting key ring item.
 */
package com.garteren.navigation.download.webInterface;

import android.content.Context;
import android.net.Uri;

import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.model.License;
import com.garteren.navigation.download.model.Product;
import com.garteren.navigation.segin.KeyRingItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A class to delegate sending a license server signed segin request.
 * 
 */
public class RegisterFeatureVersionForDeviceTask extends FetchStringFromServerTask
{
	private static final String FUNCTION_NAME = "base/registerFeatureVersionForDevice";

	private FeatureVersion featureVersion;
	private License license;
	private Account account;
	private RegisterFeatureVersionForDeviceTaskCallback callback;

	/**
	 * Leaves license null, so getURL sends no license_id.
	 */
	public RegisterFeatureVersionForDeviceTask(Context context, FeatureVersion featureVersion, Account account, RegisterFeatureVersionForDeviceTaskCallback callback)
	{
		super(context, 50, false);

		this.callback = callback;
		this.featureVersion = featureVersion;
		this.account = account;
	}

	/**
	 * A non-null license adds its id to the request as license_id. Passing null behaves like the
	 * shorter constructor.
	 */
	public RegisterFeatureVersionForDeviceTask(Context context, FeatureVersion featureVersion, License license, Account account, RegisterFeatureVersionForDeviceTaskCallback callback)
	{
		this(context, featureVersion, account, callback);
		
		if (license != null)
		{
			this.license = license;
		}
	}

	@Override
	protected void onError(WebConnectivityException e)
	{
		try
		{
			// Rethrowing lets the catch clauses dispatch on the runtime subclass. A
			// ConnectionForbiddenException or a BandwidthLimitExceededException becomes
			// UserNotFoundException, and a ServiceUnavailableException becomes
			// MaintenanceException. Anything else falls to the last clause as
			// CouldNotConnectException, and the original exception is kept as cause in every case.
			throw e;
		}
		catch (WebConnectivityException.ConnectionForbiddenException cfe)
		{
			callback.onError(new LicenseServiceException.UserNotFoundException(this, "Feature registration failed - access denied", e));
		}
		catch (WebConnectivityException.BandwidthLimitExceededException ble)
		{
			callback.onError(new LicenseServiceException.UserNotFoundException(this, "Feature registration failed - the user was not found", e));
		}
		catch (WebConnectivityException.ServiceUnavailableException sue)
		{
			callback.onError(new MaintenanceException(this, "Feature registration failed - server in maintenance mode", e));
		}
		catch (WebConnectivityException fse) {
			callback.onError(new LicenseServiceException.CouldNotConnectException(this, "Feature registration failed - user check failed", e));
		}
	}

	@Override
	protected void onSuccess(String response)
	{
		KeyRingItem keyRingItem;

		try
		{
			// nextValue decides the shape of the reply. A top-level value that is neither an array
			// nor an object, such as a bare string or number, matches neither branch and produces
			// no callback.
			final Object jsonValue = new JSONTokener(response).nextValue();
			if (jsonValue instanceof JSONArray)
			{
				// An array of products, each with its licenses for the device
				final JSONArray jsonArray = (JSONArray) jsonValue;
				final List<License> licenses = new ArrayList<License>();
				for (int i=0; i<jsonArray.length(); i++)
				{
					final JSONObject jsonProductObject = jsonArray.getJSONObject(i);
					final Product product = new Product(jsonProductObject.getInt("id"), jsonProductObject.getString("name"), jsonProductObject.getString("description"));
					// A product without a licenses key adds nothing, and null entries inside the
					// array are skipped. A missing id, name or description throws JSONException,
					// which ends in InvalidServerResponseException.
					final JSONArray jsonLicensesArray = jsonProductObject.optJSONArray("licenses");
					if (jsonLicensesArray != null)
					{
						for (int j=0; j<jsonLicensesArray.length(); j++)
						{
							if (!jsonLicensesArray.isNull(j))
							{
								final JSONObject jsonLicenseObject = jsonLicensesArray.getJSONObject(j);
								final License license = License.fromJSON(jsonLicenseObject);
								license.setProduct(product);		
								licenses.add(license);
							}
						}
					}
				}
				// Code 2 matches NO_LICENSE in LicenseServerErrorClass. A single collected license
				// still goes to onAmbiguousLicense: for example, products holding [L1, null] and
				// no licenses key give a one-element list.
				if (licenses.isEmpty())
				{
					callback.onError(new LicenseServiceException.NoLicenseFoundException(this, "Server returned no license", 2));
				}
				else 
				{
					callback.onAmbiguousLicense(licenses);
				}
			}
			else if (jsonValue instanceof JSONObject)
			{
				final JSONObject jsonObject = (JSONObject) jsonValue;
				// Checked first so that an error object never reaches KeyRingItem.fromJSON. An
				// errorId that is not an integer still throws JSONException and reaches the outer
				// catch.
				if (jsonObject.has("errorId"))
				{
					callback.onError(LicenseServiceException.fromJSON(this, jsonObject));
					return;
				}
				try
				{
					keyRingItem = KeyRingItem.fromJSON(jsonObject);
					// There is one suitable license for the feature version
					callback.onSuccess(this, keyRingItem);
				}
				catch (WebServiceTaskException wste)
				{
					// Keeps the raw response in the message and the parse failure as cause.
					callback.onError(new InvalidServerResponseException(this, "Invalid server response: \"" + response + "\"", wste));
				}
			}
		}
		catch (JSONException e)
		{
			callback.onError(new InvalidServerResponseException(this, "Invalid server response.", e));
		}
	}

	/**
	 * Returns the URL for the query.
	 */
	@Override
	protected Uri getURL()
	{
		final Uri.Builder uriBuilder = Uri.parse(ApplicationConstants.DOWNLOAD_SERVER_URL).buildUpon()
			.appendEncodedPath(FUNCTION_NAME)
			.appendQueryParameter("google_account", account.getName())
			.appendQueryParameter("reseller_id", String.valueOf(account.getReseller()))
			.appendQueryParameter("feature_version_id", String.valueOf(featureVersion.getFeatureVersionId()))
			.appendQueryParameter("device_id", Utils.getDeviceId())
			.appendQueryParameter("imei", Utils.getIMEIWithDefault(""))
			.appendQueryParameter("api", "6");
		// The password is sent whenever it is non-null, even when empty. The other tasks also skip
		// an empty password.
		if (account.getPassword() != null)
		{
			uriBuilder.appendQueryParameter("password", account.getPassword());
		}
		if (license != null)
		{
			uriBuilder.appendQueryParameter("license_id", String.valueOf(license.getId()));
		}
		// version_code and version_name are fixed literals sent with every request.
		uriBuilder.appendQueryParameter("version_code", String.valueOf(1100208));
		uriBuilder.appendQueryParameter("version_name", String.valueOf("11.0.0 X110 1100208"));

		return uriBuilder.build();
	}

	/**
	 * A callback interface to be called once the segin request has succeed or failed.
	 */
	public interface RegisterFeatureVersionForDeviceTaskCallback extends WebServiceCallback<KeyRingItem>
	{
		/**
		 * Called when the registration is cancelled.
		 */
		void onCanceled();

		/**
		 * Called when the server returned a list of licenses to choose from.
		 */
		void onAmbiguousLicense(List<License> licenses);
		
	}
}

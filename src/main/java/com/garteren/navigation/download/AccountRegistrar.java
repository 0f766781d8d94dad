package com.garteren.navigation.download;

import android.content.Context;

import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.download.model.License;
import com.garteren.navigation.download.webInterface.CreateCustomerTask;
import com.garteren.navigation.download.webInterface.CreateGoogleAccountTask;
import com.garteren.navigation.download.webInterface.CreateLicenseTask;
import com.garteren.navigation.download.webInterface.LicenseServiceException.AlreadyExistsException;
import com.garteren.navigation.download.webInterface.WebServiceCallback;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigation.segin.Log;

/**
 * This class registers a new account, creates a default Customer, creates a google account entry for this account 
 * and generates a license of the given level for the given productToLicense. If there's already a customer with given customerName
 * or license for the given product web service calls exception will be ignored and new calls will be invoked.
 * So if this task succeeds everything was called successfully.
 */
public class AccountRegistrar {

	private Context context;

	public AccountRegistrar(Context context) {
		this.context = context;
	}

	/**
	 * Chain: create customer, then assign the Google account, then create the product license,
	 * then the extra demo licenses. AlreadyExistsException at each step is treated as success and
	 * the chain goes on; any other error stops it and is passed to callback.
	 */
	public void registerAccount(final WebServiceCallback<License> callback, final int resellerId, final String customerName,
			final String googleAccount, final int productToLicense, final Integer licenseDuration, final LicenseLevel licenseLevel, final String deviceId) {

		final WebServiceCallback<License> afterDemoLicenseCreation = new WebServiceCallback<License>() {
			public void onSuccess(final Object caller, final License license) throws WebServiceTaskException {
					//successfully created demo license. now create extra licenses as defined in ApplicationConstants.ADDITIONAL_DEMO_PRODUCT_IDS
					createExtraDemoLicenses(callback, resellerId, customerName, googleAccount, deviceId);
			}

			public void onError(final WebServiceTaskException e) {
				if (e instanceof AlreadyExistsException) {
					//ignore error... it seems a demo product license already exists. 
					//try to create extra demo licenses ...
					createExtraDemoLicenses(callback, resellerId, customerName, googleAccount, deviceId);
				} else {
					callback.onError(e);
				}
			}

		};
		
		final WebServiceCallback<License> afterLicenseCreation = new WebServiceCallback<License>() {
			public void onSuccess(final Object caller, final License license) throws WebServiceTaskException {
					//successfully created product license. now create extra licenses as defined in ApplicationConstants.ADDITIONAL_DEMO_PRODUCT_IDS
					createExtraDemoLicenses(callback, resellerId, customerName, googleAccount, deviceId);
			}

			public void onError(final WebServiceTaskException e) {
				if (e instanceof AlreadyExistsException) {
					Log.w("AccountRegistrar", "Trying to add a license but the server replied: " + e.getMessage());
					//license already exists. create a demo license as fallback
					createProductLicense(afterDemoLicenseCreation, resellerId, customerName, googleAccount, 
							productToLicense, 14, LicenseLevel.DEMO, true, deviceId);
				} else {
					callback.onError(e);
				}
			}

		};

		final WebServiceCallback<Void> afterGoogleAccountAssignment = new WebServiceCallback<Void>() {
			public void onSuccess(final Object caller, final Void result) throws WebServiceTaskException {
					//successfully added google account to customer. now create a product license for this customer
					if(licenseLevel == LicenseLevel.DEMO) {
						createProductLicense(afterDemoLicenseCreation, resellerId, customerName, googleAccount, 
								productToLicense, licenseDuration, licenseLevel, true, deviceId);
					} else {
						createProductLicense(afterLicenseCreation, resellerId, customerName, googleAccount, 
								productToLicense, licenseDuration, licenseLevel, false, deviceId);
					}
			}

			public void onError(final WebServiceTaskException e) {
				if (e instanceof AlreadyExistsException) {
					//ignore error ... seems like google account was already added
					//try to create product license for this customer
					if(licenseLevel == LicenseLevel.DEMO) {
						createProductLicense(afterDemoLicenseCreation, resellerId, customerName, googleAccount, 
								productToLicense, licenseDuration, licenseLevel, true, deviceId);
					} else {
						createProductLicense(afterLicenseCreation, resellerId, customerName, googleAccount, 
								productToLicense, licenseDuration, licenseLevel, false, deviceId);
					}

					Log.w("AccountRegistrar", "Trying to add a google account but the server replied: " + e.getMessage());
				} else {
					callback.onError(e);
				}
			}

		};

		final WebServiceCallback<Void> afterCustomerCreationCallback = new WebServiceCallback<Void>() {
			public void onSuccess(final Object caller, final Void result) throws WebServiceTaskException {
					//seccessfully created a customer for given customerName. 
					//now try to add the google account to this new customer
					assignGoogleAccount(afterGoogleAccountAssignment, resellerId, customerName, googleAccount);
			}

			public void onError(final WebServiceTaskException e) {
				if (e instanceof AlreadyExistsException) {
					//ignore error!
					//seems like the given customer already exists. now try to add the google account to this customer
					assignGoogleAccount(afterGoogleAccountAssignment, resellerId, customerName, googleAccount);
					Log.w("AccountRegistrar", "Trying to add a customer but the server replied: " + e.getMessage());
				} else {
					// well.. this error aborts the whole license process...
					callback.onError(e);
				}
			}

		};

		//first try to create a new customer for given name
		createCustomer(afterCustomerCreationCallback, resellerId, customerName);
	}

	/**
	 * The extra licenses are created one after another by chained callbacks, and their count is
	 * the shorter of the two constant arrays. callback.onSuccess is also called at once below,
	 * before that chain has finished, so with a non-empty list the caller gets success twice.
	 */
	public void createExtraDemoLicenses(final WebServiceCallback<License> callback, final int resellerId, final String customerName,
			final String googleAccount, final String deviceId) {
		if (ApplicationConstants.ADDITIONAL_DEMO_PRODUCT_IDS.length > 0 && ApplicationConstants.DEMO_LICENSE_DURATIONS.length > 0) {
			//lets start with the first litense ... afterwards a callback is invoked with the next one if needed until the list is complete
			int index = 0;
			createProductLicense(
					new AfterExtraDemoCreationCallBack(index, callback, resellerId, customerName, googleAccount, deviceId),
				    resellerId, customerName, googleAccount, ApplicationConstants.ADDITIONAL_DEMO_PRODUCT_IDS[index],
					ApplicationConstants.DEMO_LICENSE_DURATIONS[index], LicenseLevel.DEMO, true, deviceId);
		}
		
		// Runs even when there are no extra demo products, so the chain always reports success at
		// least once.
		try {
			callback.onSuccess(null, null);
		} catch (WebServiceTaskException e) {
			callback.onError(e);
		}
	}

	public void createCustomer(final WebServiceCallback<Void> callback, final int resellerId, final String customerName) {
		final CreateCustomerTask task = new CreateCustomerTask(context, callback, resellerId, customerName);
		task.execute();
	}

	public void assignGoogleAccount(final WebServiceCallback<Void> callback, final int resellerId, final String customerName, final String googleAccount) {
		final CreateGoogleAccountTask task = new CreateGoogleAccountTask(context, callback, resellerId, customerName, googleAccount);
		task.execute();
	}

	private void createProductLicense(final WebServiceCallback<License> callback, final int resellerId, final String customerName,
			final String googleAccount, final int productId, final Integer licenseDuration, final LicenseLevel level, final boolean isDemo, final String deviceId) {
		
		createProductLicense(callback, resellerId, customerName, googleAccount, productId, 
				licenseDuration, level, isDemo, deviceId, null);

	}
	
	private void createProductLicense(final WebServiceCallback<License> callback, final int resellerId, final String customerName,
			final String googleAccount, final int productId, final Integer licenseDuration, final LicenseLevel level, 
			final boolean isDemo, final String deviceId, final String extraInfo) {
		final CreateLicenseTask task = new CreateLicenseTask(context, callback, resellerId, customerName,
				googleAccount, productId, licenseDuration, level, isDemo, deviceId, extraInfo);
		task.execute();
	}

	/**
	 * Each step creates a fresh callback with the current index; the counter in processNextItem
	 * moves it to the next product in the list.
	 */
	class AfterExtraDemoCreationCallBack implements WebServiceCallback<License> {

		private int index = 0;

		private final WebServiceCallback<License> callback;
		private final int resellerId;
		private final String customerName;
		private final String googleAccount;
		private final String deviceId;

		public AfterExtraDemoCreationCallBack(int index, WebServiceCallback<License> callback, int resellerId, String customerName,
				String googleAccount, String deviceId) {
			super();
			this.index = index;
			this.callback = callback;
			this.resellerId = resellerId;
			this.customerName = customerName;
			this.googleAccount = googleAccount;
			this.deviceId = deviceId;
		}

		@Override
		public void onSuccess(Object caller, License result) throws WebServiceTaskException {
			processNextItem(caller, result);
		}

		@Override
		public void onError(WebServiceTaskException e) {
			if (e instanceof AlreadyExistsException) {
				//license already exists. this is ok ;)
				//try to create the next license item
				try {
					// AlreadyExistsException moves on to the next product with a null license
					// result.
					processNextItem(e.getCaller(), null);
				} catch (WebServiceTaskException e1) {
					callback.onError(e1);
				}
			} else {
				callback.onError(e);
			}	
		}
		
		private void processNextItem(Object caller, License result) throws WebServiceTaskException {
			index++;
			// Both arrays are bounded, so a shorter durations array cuts the list short rather
			// than overflowing.
			if (index < ApplicationConstants.ADDITIONAL_DEMO_PRODUCT_IDS.length && index < ApplicationConstants.DEMO_LICENSE_DURATIONS.length) {
				createProductLicense(
						new AfterExtraDemoCreationCallBack(index, callback, resellerId, customerName, googleAccount, deviceId),
					    resellerId, customerName, googleAccount, ApplicationConstants.ADDITIONAL_DEMO_PRODUCT_IDS[index],
						ApplicationConstants.DEMO_LICENSE_DURATIONS[index], LicenseLevel.DEMO, true, deviceId);
			} else {
				//the end of the list. nothing more to do here ...
				//inform the caller!
				this.callback.onSuccess(caller, result);
			}		
		}

	}

}

package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the store's billing interface {@code com.android.vending.billing.IInAppBillingService}
 * (an AIDL file no registry serves), in the shape the AIDL compiler gives it, with the calls the
 * code makes. No store is reachable through the stand-in: a binder that is not a local
 * implementation gets an answer of "billing unavailable" to every call, so nothing is ever bought
 * or owned.
 */
public interface IInAppBillingService extends IInterface {

	/**
	 * @return 0 if billing of that type is supported.
	 */
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/**
	 * @return a bundle with "RESPONSE_CODE" and the store's details in "DETAILS_LIST".
	 */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/**
	 * @return a bundle with "RESPONSE_CODE" and the purchase screen in "BUY_INTENT".
	 */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/**
	 * @return a bundle with "RESPONSE_CODE" and the owned purchases in "INAPP_PURCHASE_DATA_LIST".
	 */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/**
	 * @return 0 if the purchase was consumed.
	 */
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	/**
	 * Base of a local implementation, and the conversion of a service binder to the interface.
	 */
	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		/** The store's answer "billing unavailable". */
		private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * @param obj The binder of the bound billing service.
		 * @return the local implementation behind the binder; for any other binder, an
		 *         implementation that answers "billing unavailable" to every call.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			return new Unavailable(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Answers "billing unavailable" to every call.
		 */
		private static class Unavailable implements IInAppBillingService {
			private final IBinder remote;

			Unavailable(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				return unavailable();
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				return unavailable();
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				return unavailable();
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
			}

			private static Bundle unavailable() {
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
				return bundle;
			}
		}
	}
}

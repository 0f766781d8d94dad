package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the store's billing interface {@code com.android.vending.billing.IInAppBillingService}
 * (an AIDL file no registry serves), in the shape the AIDL compiler gives it, with the calls the
 * code makes. No store is reachable through the stand-in: a binder that is not a local
 * implementation gets the answers of a store where the user has paid for nothing. Billing is
 * supported, nothing is owned, the items asked for are described without a price, and nothing can
 * be bought or consumed.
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

		/** The store's answers "OK", "user canceled" and "item not owned". */
		private static final int BILLING_RESPONSE_RESULT_OK = 0;
		private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
		private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * @param obj The binder of the bound billing service.
		 * @return the local implementation behind the binder; for any other binder, an
		 *         implementation that answers as a store where nothing is paid.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			// The AIDL-generated Stub wraps a remote binder in a proxy that forwards each call to
			// the service; this stub never calls the binder and gives fixed answers instead.
			return new Unpaid(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Answers as a store where nothing is paid: billing is supported, nothing is owned, the
		 * purchase screen is left without payment, and there is nothing to consume.
		 */
		private static class Unpaid implements IInAppBillingService {
			private final IBinder remote;

			Unpaid(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return BILLING_RESPONSE_RESULT_OK;
			}

			/**
			 * Describes each item asked for with what the request tells: its id and type. The
			 * store's price, title and description are unknown and left empty; the amount in
			 * micros, which the caller reads as a number, is 0.
			 */
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				ArrayList<String> details = new ArrayList<String>();
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
					try {
						details.add(new JSONObject().put("productId", sku).put("type", "inapp").put("price", "")
								.put("title", "").put("description", "").put("price_amount_micros", 0)
								.put("price_currency_code", "").toString());
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
				}
				Bundle bundle = answer(BILLING_RESPONSE_RESULT_OK);
				bundle.putStringArrayList("DETAILS_LIST", details);
				return bundle;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				return answer(BILLING_RESPONSE_RESULT_USER_CANCELED);
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle bundle = answer(BILLING_RESPONSE_RESULT_OK);
				bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
				bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
				bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
				return bundle;
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
			}

			private static Bundle answer(int responseCode) {
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", responseCode);
				return bundle;
			}
		}
	}
}

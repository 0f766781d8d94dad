/*
 * Wraps the Play in-app billing service (API version 3) behind the InAppBilling interface for one
 * activity. bind() connects asynchronously, and the service field stays null until
 * onServiceConnected fills it. Every later call checks that field first, then asks
 * isBillingSupported for "inapp" items, and throws AndroidException unless the answer is 0 (OK).
 * Purchases and product details arrive as JSON strings, which PurchaseData and SkuDetailsData
 * parse. A purchase starts with startGooglePlayPurchaseForResult and finishes when the activity
 * result is passed to handleGooglePlayResponse.
 */
package com.garteren.navigation.licensing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.AndroidException;

import com.android.vending.billing.IInAppBillingService;
import com.garteren.navigation.download.model.ShopItem;
import com.garteren.navigation.segin.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play specific implementation of the InAppBilling interface.
 */
public class InAppBillingManager implements InAppBilling {
	
	/**
	 * The access to the Google Play billing service (in-app billing v3).
	 */
	IInAppBillingService service;
	
	/**
	 * The connection to GooglePlay's in-app billing service (v3).
	 */
	ServiceConnection serviceConn = null;
	/**
	 * Supplies the package name for each billing call and performs the bind. It is also the
	 * activity that launches the purchase screen, so purchase results arrive in its
	 * onActivityResult.
	 */
	private Activity context;
	
	/** 
	 * Creates a new instance.
	 * @param context The context of the calling activity.
	 */
	public InAppBillingManager(Activity context) {
		this.context = context;
	}

	/*
	 * (non-Javadoc)
	 * @see com.garteren.navigation.licensing.InAppBilling#bind(com.garteren.navigation.licensing.InAppBilling.Connection)
	 */
	@Override
	public void bind(final Connection connection) throws AndroidException {
		// The service reference is set before the listener is told, so code in
		// connection.onConnected() can call the other methods at once. On disconnect it is cleared
		// first, so later calls throw "Service not connected" until a reconnect.
		serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
				connection.onDisconnected();
			}

			@Override
			public void onServiceConnected(ComponentName name,
					IBinder v3service) {
				service = IInAppBillingService.Stub.asInterface(v3service);
				connection.onConnected();
			}
		};

		// setPackage limits the bind intent to the Play Store package. If queryIntentServices
		// returns an empty list, no such service is installed, and this is reported as an
		// AndroidException rather than a bind that never connects.
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!context.getPackageManager()
				.queryIntentServices(serviceIntent, 0).isEmpty()) {
			// service available to handle that Intent
			context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
		} else {
			// no service available to handle that Intent
			throw new AndroidException("No service available to handle that intent");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.garteren.navigation.licensing.InAppBilling#consume(java.lang.String)
	 */
	@Override
	public void consume(String purchaseToken) throws AndroidException {
		
		if (this.service != null) // connected to Google Play
		{
			String packageName = context.getPackageName();
			
			// This precheck is shared by every call: API version 3, item type "inapp", and any
			// non-zero code is thrown with the code in the message.
			int response_code = service.isBillingSupported(3, packageName, "inapp");
			
			if (response_code == 0)
			{
				// Consuming clears ownership of the purchase, so the same product can be bought
				// again.
				response_code = service.consumePurchase(3, context.getPackageName(),  purchaseToken);
				
				if (response_code != 0)
				{
					throw new AndroidException("Invalid response from billing service while trying to consume token "+ purchaseToken + ". Response was " + response_code);
				}
			}
			else
			{
				throw new AndroidException("Invalid response from billing service. Response was " + response_code);
			}			
		}
		else
		{
			throw new AndroidException("Service not connected! Call bind() first!");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.garteren.navigation.licensing.InAppBilling#consume(java.util.List)
	 */
	@Override
	public void consume(List<PurchaseData> purchases) throws AndroidException {
		// Tokens are consumed in list order, and each call repeats the connection and support
		// checks. The first failure throws, leaving the rest unconsumed. An empty list does
		// nothing.
		for (PurchaseData purchase : purchases) {
			this.consume(purchase.getPurchaseToken());
		}		
	}

	/*
	 * (non-Javadoc)
	 * @see com.garteren.navigation.licensing.InAppBilling#consumeAll()
	 */
	@Override
	public void consumeAll() throws AndroidException {
		
		if (this.service != null) // connected to Google Play
		{
			String packageName = context.getPackageName();
			
			int response_code = service.isBillingSupported(3, packageName, "inapp");
			
			if (response_code == 0)
			{
				// Fetches owned items starting from the first page, since the continuation token
				// is null.
				Bundle ownedItems = service.getPurchases(3, context.getPackageName(),  "inapp", null);
				ArrayList<String> list = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				Iterator<String> it = list.iterator();
				
				while (it.hasNext())
				{
					try {
						// An entry that fails to parse is logged and skipped. A non-zero consume
						// response throws out of the loop, so later entries stay unconsumed.
						PurchaseData data = PurchaseData.fromJSON(it.next());
						Log.i("InAppBillingManager", 
								"Consuming product " + data.getProductId() + " (" 
										+ "packageName: " + data.getPackageName() + ", " 
										+ "purchaseTime: " + data.getPurchaseTime()
										+ ")");
						
						response_code = service.consumePurchase(3, context.getPackageName(),  data.getPurchaseToken());
						if (response_code != 0){
							throw new AndroidException("Invalid response from billing service while trying to consume product " + data.getProductId() + ". Response was " + response_code);
						} 		
						
					} catch (JSONException e) {
						Log.e("InAppBillingManager", "I had a wee little problem with yer JSON!", e);
					}
				} 
			} 
			else 
			{
				throw new AndroidException("Invalid response from billing service. Response was " + response_code);
			}
		}
		else
		{
			throw new AndroidException("Service not connected! Call bind() first!");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.garteren.navigation.licensing.InAppBilling#getDetails(com.garteren.navigation.download.model.ShopItem)
	 */
	@Override
	public ShopItem getDetails(ShopItem product) throws AndroidException {
		// The item's token is used as the product id. The store's formatted price string is copied
		// into the same ShopItem, which is then returned.
		SkuDetailsData details = this.getProductDetails(product.getToken());		
		product.setPrice(details.getPriceFormatted());
		return product;
	}

	/*
	 * (non-Javadoc)
	 * @see com.garteren.navigation.licensing.InAppBilling#getPurchases()
	 */
	@Override
	public List<PurchaseData> getPurchases() throws AndroidException {
		// A null product id means no filtering.
		return this.getPurchases(null);
	}

	/*
	 * (non-Javadoc)
	 * @see com.garteren.navigation.licensing.InAppBilling#getPurchases(java.lang.String)
	 */
	@Override
	public List<PurchaseData> getPurchases(String productId) throws AndroidException {
		// A null purchase token filters by product id only.
		return this.getPurchases(productId, null);
	}

	/*
	 * (non-Javadoc)
	 * @see com.garteren.navigation.licensing.InAppBilling#getPurchases(java.lang.String, java.lang.String)
	 */
	@Override
	public List<PurchaseData> getPurchases(String productId,
			String purchaseToken) throws AndroidException {
		
		if (this.service != null) // connected to Google Play
		{
			List<PurchaseData> data = new ArrayList<PurchaseData>();
			
			String packageName = context.getPackageName();
			
			int response_code = service.isBillingSupported(3, packageName, "inapp");
			
			if (response_code == 0)
			{
				Bundle ownedItems = service.getPurchases(3, context.getPackageName(),  "inapp", null);
				ArrayList<String> list = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				
				Iterator<String> it = list.iterator();
				
				while (it.hasNext())
				{
					try {
						// Filter rules: with productId null every entry is added and any token is
						// ignored. With productId set and token null, entries of that product are
						// added. With both set, only entries matching both are added. E.g.
						// ("bigpack", null) against two bigpack purchases and one other returns
						// the two bigpack ones.
						PurchaseData entry = PurchaseData.fromJSON(it.next());
						if (null != productId)
						{
							if (entry.getProductId().equals(productId))
							{
								if (null != purchaseToken)
								{
									if (entry.getPurchaseToken().equals(purchaseToken))
									{
										data.add(entry);
									}
								} else {
									data.add(entry);
								}
							}
						} else {
							data.add(entry);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}				
			} else {
				throw new AndroidException("Invalid response from billing service. Response was " + response_code);
			}
			
			// Returns an empty list, not null, when nothing matches.
			return data;
		} else {
			throw new AndroidException("Service not connected! Call bind() first!");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.garteren.navigation.licensing.InAppBilling#startGooglePlayPurchaseForResult(int, java.lang.String)
	 */
	@Override
	public void startGooglePlayPurchaseForResult(int requestCode, String productId) throws AndroidException {
		// This call only launches the purchase screen. Its outcome arrives later through the
		// activity, not as a return value.
		if (this.service != null) // connected to Google Play
		{
			String packageName = context.getPackageName();
			
			int response_code = service.isBillingSupported(3, packageName, "inapp");
			
			if (response_code == 0)
			{
				this.launchPurchaseFlow(requestCode, productId);
			} else {
				throw new AndroidException("Invalid response from billing service. Response was " + response_code);
			}
		} else {
			throw new AndroidException("Service not connected! Call bind() first!");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.garteren.navigation.licensing.InAppBilling#handleGooglePlayResponse(int, android.content.Intent)
	 */
	@Override
	public PurchaseData handleGooglePlayResponse(int resultCode, Intent data) {
		PurchaseData result = null;
		
		// Checked first because the response code is read from this intent's extras.
		if (data == null) {
			return null;
		}

		int responseCode = getResponseCodeFromIntent(data);
		// Parsed purchase data comes back only for RESULT_OK with response code 0, which includes
		// a missing code, since that reads as 0. Cancel, any other result code, a non-zero code or
		// unparsable JSON all give null.
		if (resultCode == Activity.RESULT_CANCELED) {
			// purchase canceled
			return null;
		} else if (resultCode == Activity.RESULT_OK) {
			// payment successfully made
			if (responseCode == 0) {
				try {
					
					result = PurchaseData.fromJSON(data.getStringExtra("INAPP_PURCHASE_DATA"));
					
				} catch (JSONException e) {
					// unparsable purchase data yields no result
				} 
			}
		}
		
		return result;
	}

	/**
	 * Asks for a buy intent with an empty developer payload. The returned PendingIntent opens the
	 * Play purchase screen. Its outcome reaches the activity's onActivityResult under requestCode,
	 * carrying the resultCode and Intent that handleGooglePlayResponse takes.
	 */
	private void launchPurchaseFlow(int requestCode, String productId) throws AndroidException {
		Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), productId, "inapp", "");
		int response = getResponseCodeFromBundle(buyIntentBundle);
		if (response != 0) {
			throw new AndroidException("No Invalid response from billing service. Response was " + response);
		}
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		
		//launch purchase flow
		context.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
	}

	
/** Private methods */
	
	private int getResponseCodeFromBundle(Bundle bundle) {
		// A missing RESPONSE_CODE counts as 0. An Integer is returned as is, a Long is narrowed to
		// int, and any other type throws RuntimeException.
		Object obj = bundle.get("RESPONSE_CODE");
		if (obj == null) {
			return 0;
		} else if (obj instanceof Integer) {
			return ((Integer) obj).intValue();
		} else if (obj instanceof Long) {
			return (int) ((Long) obj).longValue();
		} else {
			throw new RuntimeException("Unexpected type for bundle response code: "
					+ obj.getClass().getName());
		}
	}

	// Response codes may arrive as Integer or as Long
	private int getResponseCodeFromIntent(Intent i) {
		// Same rules as for bundles, read from the intent's extras.
		Object obj = i.getExtras().get("RESPONSE_CODE");
		if (obj == null) {
			return 0;
		} else if (obj instanceof Integer) {
			return ((Integer) obj).intValue();
		} else if (obj instanceof Long) {
			return (int) ((Long) obj).longValue();
		} else {
			throw new RuntimeException("Unexpected type for intent response code: " + obj.getClass().getName());
		}
	}

	/**
	 * Queries details for a single product id. Returns null when the reply has no DETAILS_LIST or
	 * no entry with the same id. Entries that fail to parse are skipped, and the first match ends
	 * the search.
	 */
	SkuDetailsData getProductDetails(String productId) throws AndroidException {
		if (service != null) // connected to Google Play
		{	
			SkuDetailsData data = null;
			
			String packageName = context.getPackageName();
			
			int response_code = service.isBillingSupported(3, packageName, "inapp");
			
			if (response_code == 0)
			{
				Bundle querySkus = new Bundle();
				ArrayList<String> skuList = new ArrayList<String> ();
				skuList.add(productId);
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
				
				Bundle skuDetails = service.getSkuDetails(3, packageName, "inapp", querySkus);					
				
				if (skuDetails.containsKey("DETAILS_LIST")) 
				{
					ArrayList<String> detailsList = (ArrayList<String>) skuDetails.getStringArrayList("DETAILS_LIST");
					
					Iterator<String> it = detailsList.iterator();
					
					/*
					 * e.g. 
					 * {
					"productId":"bigpack",
					"type":"inapp",
					"price":"62,90\u00a0\u20ac",
					"title":"PTV India Segin Big Pack (India Segin Big Pack)",
					"description":"Content for 5 Segin headunits",
					"price_amount_micros":62900000,
					"price_currency_code":"EUR"
					}
					 *  */
					
					while (it.hasNext())
					{
						try {
							SkuDetailsData entry = SkuDetailsData.fromJSON(it.next());
							if (entry.getProductId().equals(productId))
							{
								data = entry;
								break;
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}				
				} 
			} else {
				throw new AndroidException("Invalid response from billing service. Response was " + response_code);
			}
			
			return data;
		} else {
			throw new AndroidException("Service not connected! Call bind() first!");
		}
	}

	@Override
	public void trackPurchase(PurchaseData purchaseData) throws AndroidException {
		// Needs a bound service, because getProductDetails throws otherwise. The details are
		// fetched again so the tracker gets price and currency next to the purchase record.
		SkuDetailsData skuDetailsData = getProductDetails(purchaseData.getProductId());
		PurchaseTracker purchaseTracker = new PurchaseTracker();
		purchaseTracker.trackPurchaseFacebook(purchaseData, skuDetailsData);
    	purchaseTracker.trackPurchaseAnalytics(purchaseData, skuDetailsData);
	}
}

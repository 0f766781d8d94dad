/*
 * Holds one purchase record from the billing service. fromJSON parses the service's JSON string,
 * and toJSON writes the same six keys back, which PurchaseTracker passes on as text.
 */
package com.garteren.navigation.licensing;

import com.garteren.navigation.segin.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {

	private String orderId;
	private String packageName;
	private String productId;
	private int purchaseTime;
	private int purchaseState;
	private String purchaseToken;
	
	/**
	 * Parses purchase data as delivered by the billing service.
	 * @return PurchaseData
	 * @throws JSONException
	 */
	public static PurchaseData fromJSON(String jsonField) throws JSONException {

		Log.v("PTVNavigator", "JSON purchase data " + jsonField);
		JSONObject o;

		o = new JSONObject(jsonField);
		
		// Every key must be present with a fitting type, or JSONException is thrown.
		// InAppBillingManager skips or discards such entries.
		String orderId = o.getString("orderId");
		String packageName = o.getString("packageName");
		String productId = o.getString("productId");
		int purchaseTime = o.getInt("purchaseTime");
		int purchaseState = o.getInt("purchaseState");
		String purchaseToken = o.getString("purchaseToken");
		
		return new PurchaseData(orderId, packageName, productId, purchaseTime, purchaseState, purchaseToken);
	}
	
	/**
	 * Tranforms this object to a string in JSON format.
	 * @return The object as JSON.
	 */
	public String toJSON()
	{
		// Builds the text by concatenation in the order orderId, packageName, productId,
		// purchaseTime, purchaseState, purchaseToken. String values are quoted, while purchaseTime
		// and purchaseState are written as plain numbers.
		String json = "{";
		
		json += "\"orderId\":\"" + this.getOrderId() + "\"";
		json += ",\"packageName\":\"" + this.getPackageName() + "\"";
		json += ",\"productId\":\"" + this.getProductId() + "\"";
		json += ",\"purchaseTime\":" + this.getPurchaseTime();
		json += ",\"purchaseState\":" + this.getPurchaseState();
		json += ",\"purchaseToken\":\"" + this.getPurchaseToken() + "\"";
		
		json += "}";
		
		return json;
	}
	
	/**
	 * Stores the values as given with no checks, so a null string stays null and shows up as the
	 * quoted text null in toJSON.
	 */
	public PurchaseData(String orderId, String packageName, String productId, int purchaseTime, int purchaseState, String purchaseToken) {
		this.orderId = orderId;
		this.packageName  = packageName;
		this.productId  = productId;
		this.purchaseTime  = purchaseTime;
		this.purchaseState  = purchaseState;
		this.purchaseToken  = purchaseToken;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getProductId() {
		return productId;
	}

	public int getPurchaseTime() {
		return purchaseTime;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
	
}

/*
 * Holds the store's details for one product: id, type, display price, title, description, numeric
 * price and currency code. fromJSON reads one entry of a details query, and toJSON writes the same
 * seven keys back for PurchaseTracker.
 */
package com.garteren.navigation.licensing;

import com.garteren.navigation.segin.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetailsData {
	public SkuDetailsData(String productId, String type,
			String priceFormatted, String title, String description, double price,
			String currencyCode) {
		this.productId = productId;
		this.type = type;
		this.priceFormatted = priceFormatted;
		this.title = title;
		this.description = description;
		this.price = price;
		this.currencyCode = currencyCode;
	}

	private String productId;
	private String type;
	private String priceFormatted;
	private String title;
	private String description;
	/**
	 * Price in whole currency units, derived from micros, where one unit is 1,000,000 micros.
	 */
	private double price;
	private String currencyCode;
	
	/** 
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
	 * @throws JSONException  */
	public static SkuDetailsData fromJSON(String jsonField) throws JSONException {

		Log.v("PTVNavigator", "JSON sku details" + jsonField);
		JSONObject o;
		
		o = new JSONObject(jsonField);
		
		// Any missing key throws JSONException, and getProductDetails then skips that entry.
		String productId = o.getString("productId");
		String type = o.getString("type");
		String priceFormatted = o.getString("price");
		String title = o.getString("title");
		String description = o.getString("description");
		// The micros value is read as a string, parsed as an int and divided as a double, so
		// 62900000 becomes 62.9. Only values within int range parse.
		double price = (double) Integer.parseInt(o.getString("price_amount_micros"))/1000000;
		String currencyCode = o.getString("price_currency_code");
				
		return new SkuDetailsData(productId, type, priceFormatted, title, description, price, currencyCode);
	}
	
	/**
	 * Tranforms this object to a string in JSON format.
	 * @return The object as JSON.
	 */
	public String toJSON()
	{
		String json = "{";
		
		json += "\"productId\":\"" + this.getProductId() + "\"";
		json += ",\"type\":\"" + this.getType() + "\"";
		// The formatted text goes under "price", matching what fromJSON reads, while the number
		// goes under price_amount_micros.
		json += ",\"price\":\"" + this.getPriceFormatted() + "\"";
		json += ",\"title\":\"" + this.getTitle() + "\"";
		json += ",\"description\":\"" + this.getDescription() + "\"";
		// Converts back to micros and truncates toward zero, so a price of 1.5 is written as
		// 1500000.
		json += ",\"price_amount_micros\":" + (int)(this.getPrice()*Math.pow(10, 6));
		json += ",\"price_currency_code\":\"" + this.getCurrencyCode() + "\"";
		json += "}";
		
		return json;
	}
	
	public String getProductId() {
		return productId;
	}
	public String getType() {
		return type;
	}
	public String getPriceFormatted() {
		return priceFormatted;
	}
	public String getTitle() {
		return title;
	}
	public String getDescription() {
		return description;
	}
	public double getPrice() {
		return price;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}
	
}

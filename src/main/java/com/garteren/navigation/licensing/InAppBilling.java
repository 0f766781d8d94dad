package com.garteren.navigation.licensing;

import android.content.Intent;
import android.util.AndroidException;

import com.garteren.navigation.download.model.ShopItem;

import java.util.List;

/**
 * In-app purchases at the store: connecting to its billing service, listing, buying and
 * consuming purchases.
 */
public interface InAppBilling {

	/**
	 * Told when the billing service connects or disconnects.
	 */
	interface Connection {
		/** Called once the billing service is connected. */
		void onConnected();

		/** Called when the billing service was disconnected. */
		void onDisconnected();
	}

	/**
	 * Connects to the billing service.
	 * @param connection Told when the service is connected.
	 * @throws AndroidException if no billing service is available.
	 */
	void bind(Connection connection) throws AndroidException;

	/**
	 * Consumes one purchase.
	 * @param purchaseToken The token of the purchase.
	 * @throws AndroidException if the service is not connected or refuses.
	 */
	void consume(String purchaseToken) throws AndroidException;

	/**
	 * Consumes the given purchases.
	 * @param purchases The purchases to consume.
	 * @throws AndroidException if the service is not connected or refuses.
	 */
	void consume(List<PurchaseData> purchases) throws AndroidException;

	/**
	 * Consumes every purchase the user owns.
	 * @throws AndroidException if the service is not connected or refuses.
	 */
	void consumeAll() throws AndroidException;

	/**
	 * Fills in the store's details (the price) of a shop item.
	 * @param product The shop item.
	 * @return the same shop item.
	 * @throws AndroidException if the service is not connected or refuses.
	 */
	ShopItem getDetails(ShopItem product) throws AndroidException;

	/**
	 * @return all purchases the user owns.
	 * @throws AndroidException if the service is not connected or refuses.
	 */
	List<PurchaseData> getPurchases() throws AndroidException;

	/**
	 * @param productId The product, or null for all.
	 * @return the purchases the user owns of the product.
	 * @throws AndroidException if the service is not connected or refuses.
	 */
	List<PurchaseData> getPurchases(String productId) throws AndroidException;

	/**
	 * @param productId The product, or null for all.
	 * @param purchaseToken The purchase token, or null for all.
	 * @return the purchases the user owns of the product with that token.
	 * @throws AndroidException if the service is not connected or refuses.
	 */
	List<PurchaseData> getPurchases(String productId, String purchaseToken) throws AndroidException;

	/**
	 * Starts the store's purchase screen; its result arrives in the activity's onActivityResult.
	 * @param requestCode The request code of the result.
	 * @param productId The product to buy.
	 * @throws AndroidException if the service is not connected or refuses.
	 */
	void startGooglePlayPurchaseForResult(int requestCode, String productId) throws AndroidException;

	/**
	 * Reads the result of the store's purchase screen.
	 * @param resultCode The activity result code.
	 * @param data The result intent.
	 * @return the purchase, or null if nothing was bought.
	 */
	PurchaseData handleGooglePlayResponse(int resultCode, Intent data);

	/**
	 * Reports a purchase to the tracking services.
	 * @param purchaseData The purchase.
	 * @throws AndroidException if the service is not connected or refuses.
	 */
	void trackPurchase(PurchaseData purchaseData) throws AndroidException;
}

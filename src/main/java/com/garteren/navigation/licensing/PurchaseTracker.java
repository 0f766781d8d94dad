/*
 * Forwards a finished purchase to optional tracking classes that are looked up by name at runtime.
 * Each method finds a static trackPurchase(Application, String, String) and calls it with both
 * records as JSON. Any exception is swallowed, so a missing class or a failing call leaves the
 * purchase flow unaffected.
 */
package com.garteren.navigation.licensing;

import android.util.AndroidException;

import com.garteren.navigation.app.Application;

import java.lang.reflect.Method;

public class PurchaseTracker {
	public void trackPurchaseFacebook(PurchaseData purchaseData, SkuDetailsData skuDetailsData) {
		try {
			Class<?> cls = Class.forName("com.garteren.navigation.facebook.FacebookService");
			Method mthd = cls.getMethod("trackPurchase", android.app.Application.class, String.class, String.class);
			// The null target works because the looked-up method must be static.
			mthd.invoke(null, Application.getInstance(), purchaseData.toJSON(), skuDetailsData.toJSON());
		} catch (Exception e) {
			// Nothing
		}
	}
	public void trackPurchaseAnalytics(PurchaseData purchaseData, SkuDetailsData skuDetailsData) throws AndroidException {
	    try {
	    	Class<?> cls = Class.forName("com.garteren.navigation.google.AnalyticsService");
	    	Method mthd = cls.getMethod("trackPurchase", android.app.Application.class, String.class, String.class);
	    	mthd.invoke(null, Application.getInstance(), purchaseData.toJSON(), skuDetailsData.toJSON());
	    } catch (Exception e) {
	    	// Nothing
	    }
	}
}

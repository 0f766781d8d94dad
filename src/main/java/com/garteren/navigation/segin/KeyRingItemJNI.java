/*
 * Native getters and setters for one key ring item, created by the new call and addressed by self
 * in every other call. Each field has a matching getter and setter, so values are written one by
 * one and read back the same way.
 */
package com.garteren.navigation.segin;

/** Native functions of the engine behind segin.KeyRingItem. */
public class KeyRingItemJNI {
	public final static native void deleteKeyRingItem(long self);
	public final static native long newKeyRingItem();
	/**
	 * The numeric fields are Java int values, so each is limited to the signed 32-bit range.
	 */
	public final static native int getCustomerID(long self);
	public final static native void setCustomerID(long self, int customerID);
	public final static native int getFeatureVersionID(long self);
	public final static native void setFeatureVersionID(long self, int featureVersionID);
	public final static native int getLicenseID(long self);
	public final static native void setLicenseID(long self, int licenseID);
	public final static native String getDeviceID(long self);
	public final static native void setDeviceID(long self, String deviceID);
	/**
	 * The expiry is a plain int, and the native side decides its unit and encoding.
	 */
	public final static native int getExpireDate(long self);
	public final static native void setExpireDate(long self, int expireDate);
	/**
	 * The hash and signature are plain strings that the Java side only moves across and does not
	 * check.
	 */
	public final static native String getHash(long self);
	public final static native void setHash(long self, String hash);
	public final static native String getSignature(long self);
	public final static native void setSignature(long self, String signature);
	public final static native int getType(long self);
	public final static native void setType(long self, int type);
	public final static native int getLicenseType(long self);
	public final static native void setLicenseType(long self, int licenseType);
}

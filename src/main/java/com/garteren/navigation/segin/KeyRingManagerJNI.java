/*
 * Native calls of the key ring store. Items are added and returned as native item addresses, and
 * invalid or all items can be deleted.
 */
package com.garteren.navigation.segin;

import com.garteren.navigation.segin.exception.DiskFullException;

/** Native functions of the engine behind segin.KeyRingManager. */
public class KeyRingManagerJNI {
	public final static native void deleteKeyRingManager(long self);
	/**
	 * The add call throws the checked DiskFullException, so callers must handle a full store.
	 */
	public final static native void addKeyRingItem(long self, long keyRingItemPtr) throws DiskFullException;
	/**
	 * Each array element is the address of one native key ring item.
	 */
	public final static native long[] getAllValidKeyRingItems(long self, String deviceId, int featureType);
	public final static native long[] getAllValidKeyRingItemsForFeatureVersionId(long self, int featureVersionID, String deviceId, int featureType);
	public final static native long[] getAllValidNotEqualDeviceId(long self, String deviceId);
	public final static native int getExpirationDate(long self, int featureVersionId);
	/**
	 * Takes a plain int array, which Util.integerListToArray can build from a List<Integer>.
	 */
	public final static native void deleteInvalid(long self, int[] featureVersionID);
	public final static native void deleteAll(long self);
}

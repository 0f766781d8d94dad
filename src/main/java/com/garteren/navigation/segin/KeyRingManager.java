/*
 * Wraps a native license store and turns its queries, which return arrays of native item pointers,
 * into KeyRingItem wrappers that own those items. A DiskFullException from a query is caught and
 * printed, and the method then returns its fallback: a null list, a null item or 0. addKeyRingItem
 * lets that exception reach the caller instead. deleteInvalid and deleteAll pass straight through.
 */
package com.garteren.navigation.segin;

import com.garteren.navigation.segin.exception.DiskFullException;

import java.util.ArrayList;
import java.util.List;

public class KeyRingManager {
    private long jniCPtr;
    private boolean jniCMemOwn;

  public KeyRingManager(long cPtr, boolean cMemoryOwn) {
    jniCMemOwn = cMemoryOwn;
    jniCPtr = cPtr;
  }

  public static long getCPtr(KeyRingManager obj) {
    return (obj == null) ? 0 : obj.jniCPtr;
  }

  @Override
  protected void finalize() throws Throwable {
    delete();
    super.finalize();
  }

  public synchronized void delete() {
    if(jniCPtr != 0) {
      if(jniCMemOwn) {
        jniCMemOwn = false;
        KeyRingManagerJNI.deleteKeyRingManager(jniCPtr);
      }
      jniCPtr = 0;
    }
  }

  /**
   * Passes the item's native pointer; a null item is sent as 0.
   */
  public void addKeyRingItem(KeyRingItem keyRingItem) throws DiskFullException {
      KeyRingManagerJNI.addKeyRingItem(jniCPtr, KeyRingItem.getCPtr(keyRingItem));
  }

  /**
   * A null array gives null and an empty one an empty list; each pointer is wrapped with
   * ownership, so its item is freed when the wrapper is deleted or finalized. After a caught
   * DiskFullException the result is null.
   */
  public List<KeyRingItem> getAllValidKeyRingItems(String deviceId, int featureType) {
      List<KeyRingItem> l = null;
      try {
          long[] result = KeyRingManagerJNI.getAllValidKeyRingItems(getCPtr(this), deviceId, featureType);
          if(result == null) {
        	  return null;
          }
          l = new ArrayList<KeyRingItem>(result.length);
          for(long we : result) {
	    	  KeyRingItem keyring = new KeyRingItem(we, true);
	          l.add(keyring);
          }
      } catch (DiskFullException e) {
          e.printStackTrace();
      }
      return l;
  }

  /**
   * Wraps every returned pointer with ownership but returns only the first; the other wrappers
   * become unreachable and free their items when finalized. A null array, an empty array or a
   * DiskFullException all give null.
   */
  public KeyRingItem getKeyRingItemByFeatureVersionId(String deviceId, int featureType, int featureVersionID) {
      try {
          final long[] result = KeyRingManagerJNI.getAllValidKeyRingItemsForFeatureVersionId(getCPtr(this), featureVersionID, deviceId, featureType);
          if(result == null || result.length == 0) {
             return null;
          }
          final List<KeyRingItem> keyRingItems = new ArrayList<KeyRingItem>(result.length);
          for(long we : result) {
              KeyRingItem keyring = new KeyRingItem(we, true);
              keyRingItems.add(keyring);
          }
          return keyRingItems.get(0);
      } catch(DiskFullException e) {
          e.printStackTrace();
      }
      return null;
  }

  /**
   * Same conversion as getAllValidKeyRingItems, for valid items whose device id differs from the
   * given one.
   */
  public List<KeyRingItem> getAllValidNotEqualDeviceId(String deviceId) {
      List<KeyRingItem> l = null;
      try {
          long[] result = KeyRingManagerJNI.getAllValidNotEqualDeviceId(getCPtr(this), deviceId);
          if(result == null) {
              return null;
          }
          l = new ArrayList<KeyRingItem>(result.length);
          for(long we : result) {
              KeyRingItem keyring = new KeyRingItem(we, true);
              l.add(keyring);
          }
      } catch (DiskFullException e) {
          e.printStackTrace();
      }
      return l;
  }

  /**
   * Always queries with feature type 0, whatever the caller's feature type.
   */
  public boolean hasOrHadValidItem(String deviceId, int featureVersionId) {
      return getKeyRingItemByFeatureVersionId(deviceId, 0, featureVersionId) != null;
  }
  
  /**
   * Gives 0 both after a DiskFullException and whenever native code itself reports 0, so the two
   * cases look the same to callers.
   */
  public int getExpirationDate(int featureVersionId) {
      try {
          return KeyRingManagerJNI.getExpirationDate(getCPtr(this), featureVersionId);
      } catch (DiskFullException e) {
          e.printStackTrace();
      }
      return 0;
  }

  public void deleteInvalid(int[] featureVersionID) {
      KeyRingManagerJNI.deleteInvalid(getCPtr(this), featureVersionID);
  }
  
  public void deleteAll() {
      KeyRingManagerJNI.deleteAll(getCPtr(this));
  }
}

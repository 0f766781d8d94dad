/*
 * Wraps a native license record (customer, license, feature version, device, expiry, hash,
 * signature, type and license type), with every field stored natively through KeyRingItemJNI. An
 * item can be built empty, from field values, from a JSON object or from a Parcel; each of these
 * allocates a new owned native record and fills it through the setters. An expiry of -1 means no
 * expiry and drives hasExpirationDate and isExpired. Parcel write and read order must stay
 * identical for items to survive being passed in a Parcel.
 */
package com.garteren.navigation.segin;

import android.os.Parcel;
import android.os.Parcelable;

import com.garteren.navigation.app.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyRingItem implements Parcelable {
    /**
     * Native address of the record; 0 after delete().
     */
    private long jniCPtr;
    /**
     * True when this wrapper frees the record; items built by this class's allocating constructors
     * always own theirs.
     */
    private boolean jniCMemOwn;

  public KeyRingItem(long cPtr, boolean cMemoryOwn) {
    jniCMemOwn = cMemoryOwn;
    jniCPtr = cPtr;
  }

  public static long getCPtr(KeyRingItem obj) {
    return (obj == null) ? 0 : obj.jniCPtr;
  }

  @Override
  protected void finalize() throws Throwable {
    delete();
    super.finalize();
  }

  /**
   * Ownership is cleared before the native free, so delete and a later finalize free the record at
   * most once.
   */
  public synchronized void delete() {
    if(jniCPtr != 0) {
      if(jniCMemOwn) {
        jniCMemOwn = false;
        KeyRingItemJNI.deleteKeyRingItem(jniCPtr);
      }
      jniCPtr = 0;
    }
  }

  public KeyRingItem() {
    this(KeyRingItemJNI.newKeyRingItem(), true);
  }

  /**
   * Allocates an owned record with this() and then sets each field; the setter order differs from
   * the parameter order, but each setter writes one field on its own.
   */
  public KeyRingItem(int customerID, int licenseID, int featureVersionID, String deviceID, int expireDate, String hash, String signature, int type, int licenseType) {
    this();
    setLicenseID(licenseID);
    setCustomerID(customerID);
    setFeatureVersionID(featureVersionID);
    setDeviceID(deviceID);
    setExpireDate(expireDate);
    setHash(hash);
    setSignature(signature);
    setType(type);
    setLicenseType(licenseType);
  }

  public int getCustomerID() {
    return KeyRingItemJNI.getCustomerID(jniCPtr);
  }

  public void setCustomerID(int customerID) {
    KeyRingItemJNI.setCustomerID(jniCPtr, customerID);
  }

  public int getFeatureVersionID() {
    return KeyRingItemJNI.getFeatureVersionID(jniCPtr);
  }

  public void setFeatureVersionID(int featureVersionID) {
    KeyRingItemJNI.setFeatureVersionID(jniCPtr, featureVersionID);
  }

  public int getLicenseID() {
    return KeyRingItemJNI.getLicenseID(jniCPtr);
  }

  public void setLicenseID(int licenseID) {
    KeyRingItemJNI.setLicenseID(jniCPtr, licenseID);
  }

  public String getDeviceID() {
    return KeyRingItemJNI.getDeviceID(jniCPtr);
  }

  public void setDeviceID(String deviceID) {
    KeyRingItemJNI.setDeviceID(jniCPtr, deviceID);
  }

  public int getExpireDate() {
    return KeyRingItemJNI.getExpireDate(jniCPtr);
  }

  public void setExpireDate(int expireDate) {
    KeyRingItemJNI.setExpireDate(jniCPtr, expireDate);
  }

  public String getHash() {
    return KeyRingItemJNI.getHash(jniCPtr);
  }

  public void setHash(String hash) {
    KeyRingItemJNI.setHash(jniCPtr, hash);
  }

  public String getSignature() {
    return KeyRingItemJNI.getSignature(jniCPtr);
  }

  public void setSignature(String signature) {
    KeyRingItemJNI.setSignature(jniCPtr, signature);
  }

  public int getType() {
    return KeyRingItemJNI.getType(jniCPtr);
  }

  public void setType(int type) {
    KeyRingItemJNI.setType(jniCPtr, type);
  }

  public int getLicenseType() {
    return KeyRingItemJNI.getLicenseType(jniCPtr);
  }

  public void setLicenseType(int licenseType) {
    KeyRingItemJNI.setLicenseType(jniCPtr, licenseType);
  }
  
  /**
   * Types 1 and 2 are the only license types that isSubscriptionLicense counts as subscriptions.
   */
  private static final int SUBSCRIPTION_CHILD_LICENSE_TYPE= 2;
  private static final int SUBSCRIPTION_MASTER_LICENSE_TYPE= 1;

  public boolean isSubscriptionLicense() {
      final int licenseType = getLicenseType();
      return licenseType == SUBSCRIPTION_MASTER_LICENSE_TYPE || licenseType == SUBSCRIPTION_CHILD_LICENSE_TYPE;
  }

  /**
   * Throws JSONException when a required key is missing or of the wrong type, except "expires",
   * which falls back to -1; "featureType" fills type and "featureMasterHash" fills hash.
   */
  public static KeyRingItem fromJSON(JSONObject jsonObject) throws JSONException {
    KeyRingItem result = new KeyRingItem();
    result.setCustomerID(jsonObject.getInt("customerId"));
    result.setType(jsonObject.getInt("featureType"));
    result.setLicenseType(jsonObject.getInt("licenseType"));
    result.setDeviceID(jsonObject.getString("deviceId"));
    result.setFeatureVersionID(jsonObject.getInt("featureVersionId"));
    result.setLicenseID(jsonObject.getInt("licenseId"));
    result.setHash(jsonObject.getString("featureMasterHash"));
    result.setExpireDate(jsonObject.optInt("expires", -1)); // -1 means endless
    result.setSignature(jsonObject.getString("signature"));
    return result;
  }

  /**
   * True for every value other than -1, including 0.
   */
  public boolean hasExpirationDate() {
      return getExpireDate() == -1 ? false : true;
  }
  
  /**
   * A value of -1 never expires; otherwise the item is expired only when Utils.getCurrentDate() is
   * strictly greater, so a current value of 20 against an expiry of 20 is not yet expired.
   */
  public boolean isExpired() {
      final int expirationDate = getExpireDate();
 
      return expirationDate == -1 ? false : Utils.getCurrentDate() > expirationDate;
  }

  // begin Parcelable implementation
  
  @Override
  public int describeContents() {
      return 0;
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This field order must match the Parcel constructor exactly: license, customer, feature
    // version, device, expiry, hash, signature, type, license type.
    dest.writeInt(getLicenseID());
    dest.writeInt(getCustomerID());
    dest.writeInt(getFeatureVersionID());
    dest.writeString(getDeviceID());
    dest.writeInt(getExpireDate());
    dest.writeString(getHash());
    dest.writeString(getSignature());
    dest.writeInt(getType());
    dest.writeInt(getLicenseType());
  }
  
  public static final Parcelable.Creator<KeyRingItem> CREATOR 
  = new Parcelable.Creator<KeyRingItem>() {
      @Override
      public KeyRingItem createFromParcel(Parcel in) {
          return new KeyRingItem(in);
      }
  
      @Override
      public KeyRingItem[] newArray(int size) {
          return new KeyRingItem[size];
      }
  };

  /**
   * Reads fields in the order writeToParcel wrote them, into a newly allocated owned record;
   * swapping two reads of the same kind would silently mix up their values.
   */
  protected KeyRingItem(Parcel in) {
      this();
      setLicenseID(in.readInt());
      setCustomerID(in.readInt());
      setFeatureVersionID(in.readInt());
      setDeviceID(in.readString());
      setExpireDate(in.readInt());
      setHash(in.readString());
      setSignature(in.readString());
      setType(in.readInt());
      setLicenseType(in.readInt());
  }
  
  // end Parcelable implementation
}

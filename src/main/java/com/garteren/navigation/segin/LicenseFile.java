/*
 * Wraps a handle to a native license object and reads each field through a static LicenseFileJNI
 * call that takes the handle. The handle and the ownership flag are set once, in the constructor.
 */
package com.garteren.navigation.segin;

public class LicenseFile {

  public final static int TYPE_STANDARD = 0;
  public final static int TYPE_TIME_BOMB = 5;
  private long jniCPtr;

  /**
   * Constructor
   */
  public LicenseFile(long jni, boolean owner) { 
	  jniCMemOwn = owner;
	  jniCPtr = jni;
  }
  

  /**
   * Get the JNI Handle to this object
   */
  public static long getCPtr(LicenseFile license) { 
	  // A null wrapper maps to the zero handle, which is the value native calls receive in its
	  // place.
	  return (license == null) ? 0 : license.jniCPtr; 
  }
  
  private boolean jniCMemOwn;
  
  public String getAddress() {
    return LicenseFileJNI.getAddress(jniCPtr);
  }

  public String getDevice() {
    return LicenseFileJNI.getDevice(jniCPtr);
  }

  public int getModuleNr() {
    return LicenseFileJNI.getModuleNr(jniCPtr);
  }


  public String getPinCode() {
    return LicenseFileJNI.getPinCode(jniCPtr);
  }

  public String getReferenceNr() {
    return LicenseFileJNI.getReferenceNr(jniCPtr);
  }

  public int getRegistry() {
    return LicenseFileJNI.getRegistry(jniCPtr);
  }

  public String getRegistryKey() {
    return LicenseFileJNI.getRegistryKey(jniCPtr);
  }

  public String getRegistryPath() {
    return LicenseFileJNI.getRegistryPath(jniCPtr);
  }

  public String getSerialNr() {
    return LicenseFileJNI.getSerialNr(jniCPtr);
  }

  public int getType() {
    return LicenseFileJNI.getType(jniCPtr);
  }
}

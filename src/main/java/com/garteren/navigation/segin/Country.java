/*
 * Wraps a native country record through a pointer and an ownership flag. Each getter forwards the
 * pointer to a matching CountryJNI call. delete frees the native record at most once, and only
 * when this wrapper owns it.
 */
package com.garteren.navigation.segin;

public class Country {
  private long jniCPtr;
  private boolean jniCMemOwn;

  public Country( long cPtr, boolean cMemoryOwn )
  {
    jniCMemOwn = cMemoryOwn;
    jniCPtr = cPtr;
  }

  public static long getCPtr(Country obj) {
    return (obj == null) ? 0 : obj.jniCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() throws Throwable {
    delete();
    super.finalize();
  }

  /**
   * Synchronized and zeroing the pointer, so calls from code and from finalize free at most once;
   * getters called afterwards pass 0 to native.
   */
  public synchronized void delete() {
    if (jniCPtr != 0) {
      if (jniCMemOwn) {
        jniCMemOwn = false;
        CountryJNI.deleteCountry(jniCPtr);
      }
      jniCPtr = 0;
    }
  }

  public String getIso3166a2() {
    return CountryJNI.getIso3166a2(jniCPtr);
  }

  public String getName() {
    return CountryJNI.getName(jniCPtr);
  }

  public int getStringId() {
    return CountryJNI.getStringId(jniCPtr);
  }

  public short getPtvCode() {
    return CountryJNI.getPtvCode(jniCPtr);
  }

  public boolean isMajorRoad() {
    return CountryJNI.isMajorRoad(jniCPtr);
  }

  public short getMapIndex() {
    return CountryJNI.getMapIndex(jniCPtr);
  }

}

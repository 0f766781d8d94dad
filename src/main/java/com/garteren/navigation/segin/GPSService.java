/*
 * Wraps a native GPS service handle and forwards each call through GPSServiceJNI with the stored
 * pointer. Positions read back from native code are wrapped in non-owning GPSData objects, cached
 * per query and reused while the native pointer stays the same. The native object is freed only if
 * this wrapper owns it, by an explicit delete() or at finalization. The "gps_over_ri" flag lives
 * in the app's default shared preferences, not in native state.
 */
package com.garteren.navigation.segin;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.segin.preferences.GPSMode;

public class GPSService {
    /**
     * Native address of the wrapped service; it is 0 once delete() has run, and every forwarding
     * method then passes 0 to native code.
     */
    private long jniCPtr;
    /**
     * True when this wrapper must free the native object; a wrapper built with false leaves
     * freeing to native code.
     */
    private boolean jniCMemOwn;

  public GPSService(long cPtr, boolean cMemoryOwn) {
    jniCMemOwn = cMemoryOwn;
    jniCPtr = cPtr;
  }

  public static long getCPtr(GPSService obj) {
    return (obj == null) ? 0 : obj.jniCPtr;
  }

  @Override
  protected void finalize() throws Throwable {
    delete();
    super.finalize();
  }

  /**
   * Clears the ownership flag before the native delete, so a second call or a later finalize never
   * frees the same object twice; the pointer is zeroed whether or not it was owned.
   */
  public synchronized void delete() {
    if(jniCPtr != 0) {
      if(jniCMemOwn) {
        jniCMemOwn = false;
        GPSServiceJNI.deleteGPSService(jniCPtr);
      }
      jniCPtr = 0;
    }
  }

  public void updateGPS() {
    GPSServiceJNI.updateGPS(jniCPtr);
  }

  /**
   * The mask is passed unchanged to native code; removeGPSListener takes the same listener and
   * mask pair.
   */
  public void addGPSListener(GPSListener l, long mask) {
    GPSServiceJNI.addGPSListener(jniCPtr, l, mask);
  }

  public void removeGPSListener(GPSListener l, long mask) {
    GPSServiceJNI.removeGPSListener(jniCPtr, l, mask);
  }

  public void pushNMEA(String nmea) {
    GPSServiceJNI.pushNMEA(jniCPtr, nmea);
  }

  public String getSimulationFilePath() {
    return GPSServiceJNI.getSimulationFilePath(jniCPtr);
  }

  public GPSMode getGPSMode() {
    return GPSMode.getFromValue(GPSServiceJNI.getGPSMode(jniCPtr));
  }

  /**
   * Sends the mode's numeric value; getGPSMode maps the native value back with
   * GPSMode.getFromValue.
   */
  public void handleNewGPSMode(GPSMode arg1) throws Exception {
    GPSServiceJNI.handleNewGPSMode(jniCPtr, arg1.getValue());
  }

  public void storeLastValidPosInPrefs() {
    GPSServiceJNI.storeLastValidPosInPrefs(jniCPtr);
  }

  public void pushGPSData(GPSData gpsData) {
      GPSServiceJNI.pushGPSData(jniCPtr, GPSData.getCPtr(gpsData));
  }
  /**
   * Cached wrapper for the current position, reused while native code keeps returning the same
   * pointer.
   */
  private GPSData currentGPSData;
  /**
   * When the cached pointer matches the reported one, the cache is returned; if both are 0
   * (nothing cached, no position) that is the null cache. A new non-zero pointer replaces the
   * cache with a non-owning wrapper; a 0 pointer with a wrapper cached returns null but leaves the
   * old wrapper cached.
   */
  public GPSData getCurrentGPSPos() {
      final long cPtr = GPSServiceJNI.getCurrentGPSPos(jniCPtr);

      if(GPSData.getCPtr(currentGPSData) == cPtr) {
          return currentGPSData;
      }
      if(cPtr != 0) {
          currentGPSData = new GPSData(cPtr, false);
          return currentGPSData;
      }

      return null;
  }

  private GPSData lastGPSData;
  /**
   * Same pointer-keyed caching as getCurrentGPSPos, with its own cache field.
   */
  public GPSData getLastGPSData() {
      final long cPtr = GPSServiceJNI.getLastGPSData(jniCPtr);

      if(GPSData.getCPtr(lastGPSData) == cPtr) {
          return lastGPSData;
      }
      if(cPtr != 0) {
          lastGPSData = new GPSData(cPtr, false);
          return lastGPSData;
      }

      return null;
  }
  
  private GPSData latestValidGPSData;
  /**
   * Same pointer-keyed caching as getCurrentGPSPos, with its own cache field.
   */
  public GPSData getLastValidGPSPos() {
      final long cPtr = GPSServiceJNI.getLastValidGPSPos(jniCPtr);
      
      if(GPSData.getCPtr(latestValidGPSData) == cPtr) {
          return latestValidGPSData;
      }
      
      if(cPtr != 0) {
          latestValidGPSData = new GPSData(cPtr, false);
          return latestValidGPSData;
      }
      
      return null;
  }

  public void enablePushing() {
    GPSServiceJNI.enablePushing(jniCPtr);
  }

  public void disablePushing() {
    GPSServiceJNI.disablePushing(jniCPtr);
  }

  /**
   * Writes "gps_over_ri" with commit(), so the write is finished when the method returns;
   * useLocationFromRI reads the same key and gives false when it is unset.
   */
  public void setLocationFromRI(boolean fromRI) {
      SharedPreferences preferences = PreferenceManager
              .getDefaultSharedPreferences(Application.getContext());
      Editor edit = preferences.edit();
      edit.putBoolean("gps_over_ri", fromRI);
      edit.commit();
  }

  public boolean useLocationFromRI() {
      SharedPreferences preferences = PreferenceManager
              .getDefaultSharedPreferences(Application.getContext());
      return preferences.getBoolean("gps_over_ri", false);
  }
}

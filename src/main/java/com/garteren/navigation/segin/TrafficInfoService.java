/*
 * Thin Java handle over a native traffic-information service. Each method forwards to
 * TrafficInfoServiceJNI with jniCPtr and returns the native result unchanged, except the route
 * delay, which is range-checked. Traffic results are fetched one at a time by index, from a main
 * list or a separate bar list. Each result is wrapped in a TrafficSearchResult that owns its
 * native object.
 */
package com.garteren.navigation.segin;

import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.sdk.TrafficSearchResult;

@SuppressWarnings("all")
public class TrafficInfoService {
  /**
   * The constructor never sets it, so it stays false and delete only zeroes the handle without
   * calling deleteTrafficInfoService.
   */
  private boolean jniCMemOwn;
  private long jniCPtr;

  public TrafficInfoService(long cPtr) {
    jniCPtr = cPtr;
  }

  /**
   * Returns 0 for a null or deleted service.
   */
  public static long getCPtr(TrafficInfoService obj) {
    return (obj == null) ? 0 : obj.jniCPtr;
  }

  protected void finalize() throws Throwable {
    delete();
    super.finalize();
  }

  /**
   * Zeroing jniCPtr makes later getCPtr calls report 0.
   */
  public synchronized void delete() {
    if (jniCPtr != 0) {
      if (jniCMemOwn) {
        jniCMemOwn = false;
        TrafficInfoServiceJNI.deleteTrafficInfoService(jniCPtr);
      }
      jniCPtr = 0;
    }
  }

  public int initialize() {
    return TrafficInfoServiceJNI.initialize(jniCPtr);
  }

  public int getTrafficInfoResultCount() {
    return TrafficInfoServiceJNI.getTrafficInfoResultCount(jniCPtr);
  }

  public int getTrafficInfoResultCountForBar() {
    return TrafficInfoServiceJNI.getTrafficInfoResultCountForBar(jniCPtr);
  }

  public int getTrafficSituationOnRoute(int id) {
    return TrafficInfoServiceJNI.getTrafficSituationOnRoute(jniCPtr, id);
  }

  public int getTrafficInfoDelayOnRoute(boolean main, int type) {
    	// Example: a native value of 90000 or -1 returns 0, while 3600 comes back unchanged; both
    	// bounds, 0 and 86400, are accepted.
    	int delay = TrafficInfoServiceJNI.getTrafficInfoDelayOnRoute(jniCPtr, main, type);
    	// Sanity check: delays outside 0..one day are reported as 0.
    	return (delay < 0 || delay > 86400) ? 0 : delay;
  }

  /**
   * The listener object and tag are handed to the native service as given.
   */
  public void addTrafficInfoServiceListener(TrafficInfoServiceListener l, long tag) {
    TrafficInfoServiceJNI.addTrafficInfoServiceListener(jniCPtr, l, tag);
  }

  public void removeTrafficInfoServiceListener(TrafficInfoServiceListener l, long tag) {
    TrafficInfoServiceJNI.removeTrafficInfoServiceListener(jniCPtr, l, tag);
  }

  /**
   * Passes the position's native pointer obtained through Position.getCPtr.
   */
  public int updateTrafficInfos(Position position) {
    return TrafficInfoServiceJNI.updateTrafficInfos(jniCPtr, Position.getCPtr(position));
  }

  public void updateTrafficItems() {
    TrafficInfoServiceJNI.updateTrafficItems(jniCPtr);
  }

  public void setDistance(int distance) {
    TrafficInfoServiceJNI.setDistance(jniCPtr, distance);
  }

  public void setType(int type) {
    TrafficInfoServiceJNI.setType(jniCPtr, type);
  }

  public void setLanguageCode(int languageCode) {
    TrafficInfoServiceJNI.setLanguageCode(jniCPtr, languageCode);
  }

  /**
   * Each call returns a new owning wrapper. A 0 pointer from native gives null, so callers must
   * check before use.
   */
  public TrafficSearchResult getTrafficInfoResult(int index) {
    long cPtr = TrafficInfoServiceJNI.getTrafficInfoResult(jniCPtr, index);
    return (cPtr == 0) ? null : new TrafficSearchResult(cPtr, true);
  }

  /**
   * Same pattern as getTrafficInfoResult, but reads the separate bar list.
   */
  public TrafficSearchResult getTrafficInfoResultForBar(int index) {
    long cPtr = TrafficInfoServiceJNI.getTrafficInfoResultForBar(jniCPtr, index);
    return (cPtr == 0) ? null : new TrafficSearchResult(cPtr, true);
  }

  public void enable() {
    TrafficInfoServiceJNI.enable(jniCPtr);
  }

  public void disable() {
    TrafficInfoServiceJNI.disable(jniCPtr);
  }

  public void reset() {
    TrafficInfoServiceJNI.reset(jniCPtr);
  }

  public boolean isTrafficInfoAllowed() {
    return TrafficInfoServiceJNI.isTrafficInfoAllowed(jniCPtr);
  }

  public boolean isEnabled() {
    return TrafficInfoServiceJNI.isEnabled(jniCPtr);
  }

  public void setInBackground(boolean inBackground) {
    TrafficInfoServiceJNI.setInBackground(jniCPtr, inBackground);
  }
}

/*
 * Forwards guidance requests to a native service through GuidanceInfoServiceJNI, using a pointer
 * it never frees, since it has neither delete nor finalize. Navigation listeners are registered
 * with their object, id and name, but are removed and looked up by id alone, so each listener
 * needs its own id. Process observers are passed as their native pointers. Navigation information
 * is wrapped without ownership and cached while the native pointer is unchanged.
 */
package com.garteren.navigation.segin;

import com.garteren.navigation.sdk.NavigationInformation;

public class GuidanceInfoService {
    private long jniCPtr;

  public GuidanceInfoService(long cPtr) {
    jniCPtr = cPtr;
  }

  public static long getCPtr(GuidanceInfoService obj) {
    return (obj == null) ? 0 : obj.jniCPtr;
  }

  /**
   * The listener must not be null: getId and getName are called on it before the native call.
   */
  public void addNavigationListener(NavigationListener listener) {
    GuidanceInfoServiceJNI.addNavigationListener(jniCPtr, listener, listener.getId(), listener.getName());
  }

  public void removeNavigationListener(NavigationListener listener) {
    GuidanceInfoServiceJNI.removeNavigationListener(jniCPtr, listener.getId());
  }

  public boolean hasNavigationListener(NavigationListener listener) {
    return GuidanceInfoServiceJNI.hasNavigationListener(jniCPtr, listener.getId());
  }

  public void registerProcessObserver(ProcessObserver observer) {
    GuidanceInfoServiceJNI.registerProcessObserver(jniCPtr, ProcessObserver.getCPtr(observer));
  }

  public void unregisterProcessObserver(ProcessObserver observer) {
    GuidanceInfoServiceJNI.unregisterProcessObserver(jniCPtr, ProcessObserver.getCPtr(observer));
  }

  private NavigationInformation navigationInformation;

  /**
   * Returns the cache when the native pointer matches it, which includes both being 0 and yields
   * null; a new non-zero pointer replaces the cache with a non-owning wrapper.
   */
  public NavigationInformation getNavigationInformation() {
    final long cPtr = GuidanceInfoServiceJNI.getNavigationInformation(jniCPtr);
    
    if(NavigationInformation.getCPtr(navigationInformation) == cPtr) {
        return navigationInformation;
    }
    if(cPtr != 0) {
        navigationInformation = new NavigationInformation(cPtr, false);
        return navigationInformation;
    }
    
    return null;
  }

  public void hideJunctionView() {
    GuidanceInfoServiceJNI.hideJunctionView(jniCPtr);
  }

  public void setDistanceSeparator(char separator) {
    GuidanceInfoServiceJNI.setDistanceSeparator(jniCPtr, separator);
  }

  public void forceRerouting() {
    GuidanceInfoServiceJNI.forceRerouting(jniCPtr);
  }

  public void takeOverReRoute() {
    GuidanceInfoServiceJNI.takeOverReRoute(jniCPtr);
  }
}

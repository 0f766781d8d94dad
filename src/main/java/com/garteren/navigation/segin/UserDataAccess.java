/*
 * Java handle over the native user-data store, forwarding every call to UserDataAccessJNI with
 * jniCPtr. Stored destinations come back as new Station wrappers that own their native objects, or
 * as null when the native side returns 0. Stations passed in are handed over as raw pointers
 * through Station.getCPtr. Input-search results and key/value entries use the same pattern.
 */
package com.garteren.navigation.segin;

import com.garteren.navigation.segin.exception.DiskFullException;

@SuppressWarnings("all")
public class UserDataAccess {
  /**
   * Decides whether delete frees the native store or only drops the handle.
   */
  private boolean jniCMemOwn;
  private long jniCPtr;

  public UserDataAccess(long cPtr, boolean cMemoryOwn) {
    jniCMemOwn = cMemoryOwn;
    jniCPtr = cPtr;
  }

  public static long getCPtr(UserDataAccess obj) {
    return (obj == null) ? 0 : obj.jniCPtr;
  }

  protected void finalize() throws Throwable {
    delete();
    super.finalize();
  }

  /**
   * Clears ownership before freeing so a second call does nothing, and zeroes the pointer in every
   * case.
   */
  public synchronized void delete() {
    if (jniCPtr != 0) {
      if (jniCMemOwn) {
        jniCMemOwn = false;
        UserDataAccessJNI.deleteUserDataAccess(jniCPtr);
      }
      jniCPtr = 0;
    }
  }

  public long getDestinationCount() {
    return UserDataAccessJNI.getDestinationCount(jniCPtr);
  }

  public int getFavoriteDestinationCount() {
    // The native count is narrowed to int, unlike getDestinationCount, which returns the long.
    return (int)UserDataAccessJNI.getFavoriteDestinationCount(jniCPtr);
  }

  /**
   * DiskFullException is a declared exception that no Java code here throws, so it can only come
   * from the native call.
   */
  public void addDestination(Station destination) throws DiskFullException {
    UserDataAccessJNI.addDestination(jniCPtr, Station.getCPtr(destination));
  }

  /**
   * Each call yields a separate owning Station, and deleting it frees only that native object. A 0
   * pointer, meaning no home destination, is returned as null.
   */
  public Station getHomeDestination() {
    long cPtr = UserDataAccessJNI.getHomeDestination(jniCPtr);
    return (cPtr == 0) ? null : new Station(cPtr, true);
  }

  public Station getOfficeDestination() {
    long cPtr = UserDataAccessJNI.getOfficeDestination(jniCPtr);
    return (cPtr == 0) ? null : new Station(cPtr, true);
  }

  public Station getDestination(int id) {
    long cPtr = UserDataAccessJNI.getDestination(jniCPtr, id);
    return (cPtr == 0) ? null : new Station(cPtr, true);
  }

  public Station getFavoriteDestination(int id) {
    long cPtr = UserDataAccessJNI.getFavoriteDestination(jniCPtr, id);
    return (cPtr == 0) ? null : new Station(cPtr, true);
  }

  public void modifyDestinationState(Station destination) {
    // A null or already deleted station has pointer 0 and is skipped without any error.
    if (Station.getCPtr(destination) != 0) {
      UserDataAccessJNI.modifyDestinationState(jniCPtr, Station.getCPtr(destination));
    }
  }

  public void deleteDestination(Station destination) {
    // Same 0-pointer guard: deleting a null or already deleted station does nothing.
    if (Station.getCPtr(destination) != 0) {
      UserDataAccessJNI.deleteDestination(jniCPtr, Station.getCPtr(destination));
    }
  }

  public void resetNavigationCounter(Station destination) {
    // Same 0-pointer guard as above.
    if (Station.getCPtr(destination) != 0) {
      UserDataAccessJNI.resetNavigationCounter(jniCPtr, Station.getCPtr(destination));
    }
  }

  public void resetNavigationCounterOfAllDestinations() {
    UserDataAccessJNI.resetNavigationCounterOfAllDestinations(jniCPtr);
  }

  public void deleteAllNonSpecialDestinations() {
    UserDataAccessJNI.deleteAllNonSpecialDestinations(jniCPtr);
  }

  public int getInputSearchResultCount(int type, String country, String postal, String city, String quarter) {
    return UserDataAccessJNI.getInputSearchResultCount(jniCPtr, type, country, postal, city, quarter);
  }

  public InputSearchResult getInputSearchResult(int id, int type, String country, String postal, String city, String quarter) {
    long cPtr = UserDataAccessJNI.getInputSearchResult(jniCPtr, id, type, country, postal, city, quarter);
    // Returns an owning wrapper, or null when the native pointer is 0.
    return (cPtr == 0) ? null : new InputSearchResult(cPtr, true);
  }

  public void addInputSearchResult(InputSearchResult result) throws DiskFullException {
    UserDataAccessJNI.addInputSearchResult(jniCPtr, InputSearchResult.getCPtr(result));
  }

  public void addValueByKey(KeyValue key_value) {
    UserDataAccessJNI.addValueByKey(jniCPtr, KeyValue.getCPtr(key_value));
  }

  public KeyValue getValueByKey(String key, int id) {
    long cPtr = UserDataAccessJNI.getValueByKey(jniCPtr, key, id);
    // The returned KeyValue owns its native object; a 0 pointer gives null.
    return (cPtr == 0) ? null : new KeyValue(cPtr, true);
  }
}

/*
 * Wraps a native search-result record holding town, street, house number and a nested
 * SearchResult, with every field read and written through InputSearchResultJNI. The no-argument
 * constructor allocates the native record and owns it, while the pointer constructor may wrap one
 * owned elsewhere. delete() frees the record only when it is owned, and finalize calls it as a
 * fallback.
 */
package com.garteren.navigation.segin;

import com.garteren.navigation.sdk.SearchResult;

public class InputSearchResult {
    private long jniCPtr;
    private boolean jniCMemOwn;

  public InputSearchResult(long cPtr, boolean cMemoryOwn) {
    jniCMemOwn = cMemoryOwn;
    jniCPtr = cPtr;
  }

  public static long getCPtr(InputSearchResult obj) {
    return (obj == null) ? 0 : obj.jniCPtr;
  }

  @Override
  protected void finalize() throws Throwable {
    delete();
    super.finalize();
  }

  /**
   * Ownership is cleared before the native free, so repeated calls free at most once; the pointer
   * is then zeroed.
   */
  public synchronized void delete() {
    if(jniCPtr != 0) {
      if(jniCMemOwn) {
        jniCMemOwn = false;
        InputSearchResultJNI.deleteInputSearchResult(jniCPtr);
      }
      jniCPtr = 0;
    }
  }

  public InputSearchResult() {
    this(InputSearchResultJNI.newInputSearchResult(), true);
  }

  /**
   * Allocates through this() first, so the setters below write into a fresh owned record.
   */
  public InputSearchResult(String town, String street, String houseNr, SearchResult searchResult) {
    this();
    setSearchResult(searchResult);
    setTown(town);
    setStreet(street);
    setHouseNr(houseNr);
  }

  public String getTown() {
    return InputSearchResultJNI.getTown(jniCPtr);
  }

  public void setTown(String town) {
    InputSearchResultJNI.setTown(jniCPtr, town);
  }

  public String getStreet() {
    return InputSearchResultJNI.getStreet(jniCPtr);
  }

  public void setStreet(String street) {
    InputSearchResultJNI.setStreet(jniCPtr, street);
  }

  public String getHouseNr() {
    return InputSearchResultJNI.getHouseNr(jniCPtr);
  }

  public void setHouseNr(String houseNr) {
    InputSearchResultJNI.setHouseNr(jniCPtr, houseNr);
  }

  /**
   * Each call builds a new non-owning wrapper, so two calls give different Java objects for the
   * same native result; pointer 0 maps to null.
   */
  public SearchResult getSearchResult() {
    final long cPtr = InputSearchResultJNI.getSearchResult(jniCPtr);
    return cPtr == 0 ? null : new SearchResult(cPtr, false);
  }

  /**
   * A null searchResult is sent as pointer 0.
   */
  public void setSearchResult(SearchResult searchResult) {
    InputSearchResultJNI.setSearchResult(jniCPtr, SearchResult.getCPtr(searchResult));
  }
}

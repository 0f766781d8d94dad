package com.garteren.navigation.sdk;

/**
 * The kind of an address search hit. Ids are sent to and received from native code, so their values must not change.
 */
public enum SearchKind {
  /**
   * SearchResult.getKind falls back to ERROR for unknown ids. Ids must stay unique so that its
   * lookup finds exactly one constant.
   */
  ERROR(-1),
  SDK_SK_TOWNBYNAME(0),
  SDK_SK_STREETBYNAME(1),
  SDK_SK_STREETBYNAME_SORTED(2),
  SDK_SK_HOUSENR(3);

  int id = 0;

  private SearchKind(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}

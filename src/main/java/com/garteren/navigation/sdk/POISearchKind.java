package com.garteren.navigation.sdk;

/**
 * How points of interest are searched. Ids are sent to and received from native code, so their values must not change.
 */
public enum POISearchKind {
  /**
   * Native code sees the id, not the ordinal, so a new constant needs its own unused id.
   */
  NEAREST(0);

  int id = 0;

  private POISearchKind(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}

package com.garteren.navigation.sdk;

/**
 * The type of a route calculation. Ids are sent to and received from native code, so their values must not change.
 */
public enum RouteCalculationType {
  /**
   * Native code sees the id, not the ordinal, so a new constant needs its own unused id.
   */
  Error(-1);

  int id = 0;

  private RouteCalculationType(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}

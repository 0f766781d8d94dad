package com.garteren.navigation.sdk;

/**
 * The strategy used when rerouting. Ids are sent to and received from native code, so their values must not change.
 */
public enum ReRouteStrategyMode {
  /**
   * Native code sees the id, not the ordinal, so a new constant needs its own unused id.
   */
  ERROR(-1);

  int id = 0;

  private ReRouteStrategyMode(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}

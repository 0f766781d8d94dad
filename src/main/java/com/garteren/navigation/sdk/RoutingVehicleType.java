package com.garteren.navigation.sdk;

/**
 * The vehicle type a route is calculated for. Ids are sent to and received from native code, so their values must not change.
 */
public enum RoutingVehicleType {
  /**
   * Native code sees the id, not the ordinal, so a new constant needs its own unused id.
   */
  ERROR(-1);

  int id = 0;

  private RoutingVehicleType(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}

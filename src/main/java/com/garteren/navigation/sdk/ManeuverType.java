package com.garteren.navigation.sdk;

/**
 * The type of a maneuver. Ids are sent to and received from native code, so their values must not change.
 */
public enum ManeuverType {
  Error(-1),
  Destination(0),
  IsMain(1);

  /**
   * Set only by the constructor, so the initial 0 is always overwritten.
   */
  int id = 0;

  private ManeuverType(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}

package com.garteren.navigation.sdk;

/**
 * The direction of a maneuver. Ids are sent to and received from native code, so their values must not change.
 */
public enum ManeuverDirection {
  Error(-1);

  /**
   * Set only by the constructor, so Error's id is -1.
   */
  int id = 0;

  private ManeuverDirection(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}

package com.garteren.navigation.sdk;

/**
 * The weight of a maneuver. Ids are sent to and received from native code, so their values must not change.
 */
public enum ManeuverWeight {
  Error(-1);

  /**
   * Set only by the constructor, so Error's id is -1.
   */
  int id = 0;

  private ManeuverWeight(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}

package com.garteren.navigation.sdk;

/**
 * The coordinate system of a map position. Ids are sent to and received from native code, so their values must not change.
 */
public enum CoordinateSystem {
  PIXEL(0),
  MERCATOR(1);

  /**
   * Set only by the constructor, so the initial 0 is always overwritten.
   */
  int id = 0;

  private CoordinateSystem(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}

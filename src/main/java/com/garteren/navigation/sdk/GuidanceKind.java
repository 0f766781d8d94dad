package com.garteren.navigation.sdk;

/**
 * The kind of guidance of a trace or maneuver. Ids are sent to and received from native code, so their values must not change.
 */
public enum GuidanceKind {
  ERROR(-1);

  /**
   * Set only by the constructor, so ERROR's id is -1.
   */
  int id = 0;

  private GuidanceKind(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}

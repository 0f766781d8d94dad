package com.garteren.navigation.sdk;

/**
 * The display mode of a crossing view. Ids are sent to and received from native code, so their values must not change.
 */
public enum CrossingViewMode {
  ERROR(-1);

  /**
   * Set only by the constructor, so ERROR's id is -1.
   */
  int id = 0;

  private CrossingViewMode(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}

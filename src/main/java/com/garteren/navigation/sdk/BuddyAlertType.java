package com.garteren.navigation.sdk;

/**
 * Whether a buddy alert fires on entering or leaving its area. Ids are sent to and received from native code, so their values must not change.
 */
public enum BuddyAlertType {
  In(0),
  Out(1);

  /**
   * Set only by the constructor, so the initial 0 is always overwritten.
   */
  int id = 0;

  private BuddyAlertType(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}

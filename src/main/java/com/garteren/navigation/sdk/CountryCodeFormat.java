package com.garteren.navigation.sdk;

/**
 * The format of a country code: ISO alpha-3 or UN numeric. Ids are sent to and received from native code, so their values must not change.
 */
public enum CountryCodeFormat {
  ISO_ALPHA3(0),
  UN_NUMERIC(1);

  /**
   * Set only by the constructor, so the initial 0 is always overwritten.
   */
  int id = 0;

  private CountryCodeFormat(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}

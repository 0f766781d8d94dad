/*
 * Maps integer junction codes to named constants and back, with UNDEFINED (0) for any code not
 * listed.
 */
package com.garteren.navigation.sdk;

public enum JunctionType {
  UNDEFINED(0),
  AS_STANDARD(1),
  AS_1ST(2),
  AS_2ND(3),
  AK_1ST(4),
  AK_2ND(5),
  AD_RIGHT(6),
  AD_LEFT(7);

  private int value;

  JunctionType(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  /**
   * Values 1 to 7 map to their constants; 0, negatives and anything above 7 return UNDEFINED, e.g.
   * fromValue(9) gives UNDEFINED.
   */
  public static JunctionType fromValue(int value) {
    switch (value) {
    case 1: return JunctionType.AS_STANDARD;
    case 2: return JunctionType.AS_1ST;
    case 3: return JunctionType.AS_2ND;
    case 4: return JunctionType.AK_1ST;
    case 5: return JunctionType.AK_2ND;
    case 6: return JunctionType.AD_RIGHT;
    case 7: return JunctionType.AD_LEFT;
    default: return  JunctionType.UNDEFINED;
    }
  }
}

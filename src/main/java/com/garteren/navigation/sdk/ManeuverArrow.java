/*
 * Names the arrow for a maneuver by integer id; each id equals the constant's position, from None
 * (0) to Destination (26).
 */
package com.garteren.navigation.sdk;

public enum ManeuverArrow {
  None(0),
  Left(1),
  Right(2),
  FowardLeft(3),
  FowardRight(4),
  UTurnLeft(5),
  UTurnRight(6),
  WeakLeft(7),
  WeakRight(8),
  RoundaboutRight045(9),
  RoundaboutRight090(10),
  RoundaboutRight135(11),
  RoundaboutRight180(12),
  RoundaboutRight225(13),
  RoundaboutRight270(14),
  RoundaboutRight315(15),
  RoundaboutLeft045(16),
  RoundaboutLeft090(17),
  RoundaboutLeft135(18),
  RoundaboutLeft180(19),
  RoundaboutLeft225(20),
  RoundaboutLeft270(21),
  RoundaboutLeft315(22),
  Foward(23),
  LeaveMotorWayLeft(24),
  LeaveMotorWayRight(25),
  Destination(26);


  int id = 0;

  private ManeuverArrow(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  /**
   * Searches values() in order; any id outside 0..26 returns None, e.g. fromInt(10) gives
   * RoundaboutRight090 and fromInt(99) gives None.
   */
  public static ManeuverArrow fromInt(int v) {
    for (int i = 0; i < ManeuverArrow.values().length; i++) {
      if (v == values()[i].getId())
        return values()[i];
    }
    return None;
  }
}

/*
 * Holds a shot's endpoints and travel time; tick adds elapsed ms and returns true once age reaches
 * travel time plus 500.
 */
package com.braveno.airships;

public strictfp class Trail {
  public static final int STAY = 500;

  public int age = 0;
  public final int travelTime;
  public final double baseWidth;
  public final double sX, sY, tX, tY;

  public Trail(Shot shot, double baseWidth) {
    this.sX = shot.sX; this.sY = shot.sY; this.tX = shot.tX; this.tY = shot.tY;
    this.travelTime = shot.travelTime;
    this.baseWidth = baseWidth;
  }

  public boolean tick(int ms) {
    age += ms;
    return age >= travelTime + STAY;
  }
}

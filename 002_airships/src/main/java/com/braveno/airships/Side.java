/*
 * Four named values: front, back, right and left.
 */
package com.braveno.airships;

public enum Side {
  FRONT,
  BACK,
  RIGHT,
  LEFT
}

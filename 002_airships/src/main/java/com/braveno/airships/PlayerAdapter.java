/*
 * Lays out each player as a fixed-height scroll row, with the coat of arms 32 px square at the
 * left and the name to its right. A failure while drawing the arms is ignored, so the name still
 * appears.
 */
package com.braveno.airships;

public class PlayerAdapter<T extends GenericPlayerInfo> implements ScrollBar.ScrollElementAdapter<T> {
  @Override
  public strictfp int getHeight(T pi, MyDraw d, int width) {
    return 32 + MyDraw.SCROLL_EL_SPACING;
  }

  @Override
  public strictfp void draw(T pi, MyDraw d, int x, int y, int width) {
    try {
    pi.getArms().draw(d, x, y, 32);
    } catch (Exception e) {}
    d.text(pi.name(), AGame.FOUNT, x + 32 + MyDraw.BUTTON_SPACING, y, width - 32 - MyDraw.BUTTON_SPACING, 10000, 0, false);
  }
}

/*
 * Debug overlay that tints each of a ship's concave points green and draws an arrowed line from it
 * to every tile in its reachable list, on 16-pixel tiles offset by the ship position. Drawing all
 * tints first keeps them beneath every arrow.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Clr;

import org.newdawn.slick.Graphics;

public strictfp class OutsidePathingOverlay implements UniScreen.ShipOverlay {
  public void draw(MyDraw d, Airship ship, UniScreen us) {
    for (GridLocation gl : ship.concavePoints) {
      Tile t = (Tile) gl;
      // The column goes through gridXToWorldX while the row is used as is; the +8 below centres
      // lines in the tile.
      int tx = ship.getIntX() + ship.gridXToWorldX(t.x, 1) * 16;
      int ty = ship.getIntY() + t.y * 16;
      d.rect(new Clr(0, 255, 0, 127), tx, ty, 16, 16);
    }
    for (GridLocation gl : ship.concavePoints) {
      Tile t = (Tile) gl;
      int tx = ship.getIntX() + ship.gridXToWorldX(t.x, 1) * 16;
      int ty = ship.getIntY() + t.y * 16;
      for (GridLocation gl2 : t.reachable) {
        Tile t2 = (Tile) gl2;
        int tx2 = ship.getIntX() + ship.gridXToWorldX(t2.x, 1) * 16;
        int ty2 = ship.getIntY() + t2.y * 16;
        Graphics g = (Graphics) d.frame().nativeRenderer();
        g.setColor(TroopsVisualLayer.ROPE_C);
        g.drawLine(tx + 8, ty + 8, tx2 + 8, ty2 + 8);
        double angle = Direction.radiansFromTo(tx, ty, tx2, ty2);
        // Arrowhead: two 8-pixel strokes at plus and minus 2.6 radians from the travel angle,
        // pointing back from the destination.
        g.drawLine(tx2 + 8, ty2 + 8, tx2 + 8 + (float) Math.cos(angle + 2.6) * 8, ty2 + 8 + (float) Math.sin(angle + 2.6) * 8);
        g.drawLine(tx2 + 8, ty2 + 8, tx2 + 8 + (float) Math.cos(angle - 2.6) * 8, ty2 + 8 + (float) Math.sin(angle - 2.6) * 8);
      }
    }
  }

  public boolean drawIfOffScreen() { return false; }
}

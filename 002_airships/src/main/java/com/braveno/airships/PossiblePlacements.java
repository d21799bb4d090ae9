/*
 * While the module placement tool is used in the ADD_GUNS challenge editor, draws the chosen
 * module as a blueprint wherever it could be added without overlap. This covers every grid
 * position of the ship plus a margin of the module's size around it.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Clr;

public strictfp class PossiblePlacements implements UniScreen.ShipOverlay {
  public static final Clr DARKEN = new Clr(0, 0, 0, 192);

  @Override
  public void draw(MyDraw d, Airship ship, UniScreen us) {
    if (!(us.tool instanceof PlaceModuleTool)) { return; }
    if (!(us.intent instanceof ChallengeEditShipIntent) || ((ChallengeEditShipIntent) us.intent).challenge != Challenge.ADD_GUNS) {
      return;
    }
    PlaceModuleTool pmt = (PlaceModuleTool) us.tool;
    ModuleType mt = pmt.mt;
    if (mt == null) { return; }
    if (!ship.isFullyConnected()) { return; }
    // Zero for the first 4000 ms, then rises by 0.0001 per ms, capped by a pulse between 0.4 and
    // 1.0. At 5000 ms it is 0.1.
    float intensity = pmt.ms < 4000 ? 0 :
      StrictMath.min(0.7f + (float) (StrictMath.sin(pmt.ms * 0.006) * 0.3), (pmt.ms - 4000) * 0.0001f);
    for (int gy = -mt.getH(); gy < ship.getHeight() + mt.getH(); gy++) {
      for (int gx = -mt.getW(); gx < ship.getWidth() + mt.getW(); gx++) {
        if (pmt.noOverlapsOrObstructions(ship, us, mt, gx, gy)) {
          if (ship.canAddModule(mt, gx, gy)) {
            mt.drawAsBlueprint(d, ship.getX() + gx * 16, ship.getY() + gy * 16, 0, ship.flipped, 0, ship.currentBonuses, intensity);
          }
        }
      }
    }
  }

  @Override
  public boolean drawIfOffScreen() { return true; }

}

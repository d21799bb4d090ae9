/*
 * Draws the land formations of the active scene (combat, city or setup) in layered passes,
 * skipping any formation whose bounding box misses the crop rectangle. First the soil of every
 * visible formation is drawn. Then, under the bevelled shader locked to the base spritesheet
 * bundle, the non-soil parts are drawn, and that pass collects any further bundles the formations
 * need into a set. Each collected bundle then gets its own shader lock and its own non-soil pass.
 * While a PlaceShipTool holds a landscaped ground, that ground is drawn in place of the scene's
 * main ground. In combat, formations carrying the viewer's troops also get a click hook that
 * selects them.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;

import java.util.HashSet;

public strictfp class LandFormationVisualLayer implements UniScreen.VisualLayer {
  @Override public void tick(Input in, int ms, UniScreen us) {}
  
  /**
   * Reused on each draw and cleared before the base pass. Because it is a set, each extra bundle
   * gets one redraw pass however many formations ask for it.
   */
  private final HashSet<SpritesheetBundle> additionalSSBs = new HashSet<SpritesheetBundle>();

  @Override
  public void draw(MyDraw d, final UniScreen us, double cropX, double cropY, double cropW, double cropH) {
    TimeOfDay tod = us.getTimeOfDay();
    boolean snow = tod.effect.snow;
    Clr soilTint = tod.deepSoilTint;
    final SpritesheetBundle baseSSB = SpritesheetBundle.ofName("spritesheet");
    
    // Soil for all formations is drawn in this first loop, before any non-soil pass, so every
    // formation's soil lies beneath every formation's non-soil layer.
    if (us.combat != null) {
      for (final LandFormation lf : us.combat.landFormations) {
        // Culling compares the crop rectangle with each formation's world-space bounding box; the
        // same test is repeated in each later pass so that every pass skips the same formations.
        if (!Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) { continue; }
        
        // The first combat formation is treated as the ground. While the place-ship tool has a
        // landscaped version of it, that version is drawn instead, and the same test is repeated
        // in every pass so that soil and non-soil come from the same object.
        if ((us.combat.landFormations.indexOf(lf) == 0) && (us.tool instanceof PlaceShipTool) && (((PlaceShipTool) us.tool).landscapedGround != null)) {
          ((PlaceShipTool) us.tool).landscapedGround.drawSoil(d, cropX, cropY, cropW, cropH, soilTint);
        } else {
          lf.drawSoil(d, cropX, cropY, cropW, cropH, soilTint);
        }
        // The hook area is the formation's screen box, raised by 16 world units above its top and
        // scaled by zoom. A click only changes selection while the navigate tool is active; it
        // then replaces any ship selection with this formation.
        if ((us.mySide != null) && hasTroops(lf, us.combat, us.mySide)) {
          d.hook(us.worldToScreenX(lf.getX()), us.worldToScreenY(lf.getY() - 16), lf.getBBWidth() * us.zoom, (lf.getBBHeight() + 16) * us.zoom, new Hook(new Hook.Type[]{Hook.Type.MOUSE_1_CLICKED}) {
            @Override public void run(Input in, Pt p, Type type) {
              if (us.tool == UniScreen.NAVIGATE) {
                us.selectedShip = null;
                us.selectedLF = lf;
                us.selectedShips.clear();
              }
            }
          });
        }
      }
      // Only the base-bundle pass below passes the set, so drawNonSoil can add to it only during
      // that pass.
      additionalSSBs.clear();
      // The base pass runs with the shader locked on the base bundle and is unlocked before any
      // extra bundle is locked, so the lock and unlock calls always come in pairs.
      Appearance.lockBevelledShader(baseSSB, baseSSB, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, false);
      for (LandFormation lf : us.combat.landFormations) {
        if (!Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) { continue; }
        if ((us.combat.landFormations.indexOf(lf) == 0) && (us.tool instanceof PlaceShipTool) && (((PlaceShipTool) us.tool).landscapedGround != null)) {
          ((PlaceShipTool) us.tool).landscapedGround.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, baseSSB, additionalSSBs);
        } else {
          lf.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, baseSSB, additionalSSBs);
        }
      }
      Appearance.unlockBevelledShader(us.lightingMap != null);
      // Each extra bundle pass passes null in place of the set, so nothing new is collected while
      // the set is being iterated. The order of these passes follows HashSet iteration and is not
      // fixed.
      for (SpritesheetBundle ssb : additionalSSBs) {
        Appearance.lockBevelledShader(ssb, ssb, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, false);
        for (LandFormation lf : us.combat.landFormations) {
          if (!Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) { continue; }
          if ((us.combat.landFormations.indexOf(lf) == 0) && (us.tool instanceof PlaceShipTool) && (((PlaceShipTool) us.tool).landscapedGround != null)) {
            ((PlaceShipTool) us.tool).landscapedGround.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, ssb, null);
          } else {
            lf.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, ssb, null);
          }
        }
        Appearance.unlockBevelledShader(us.lightingMap != null);
      }
    } else if (us.city != null) {
      // In the city the ground is drawn first in each pass and the floaters after it, so floaters
      // overlay the ground within each layer.
      if (Rect2D.intersects(cropX, cropY, cropW, cropH, us.city.ground.getX(), us.city.ground.getY(), us.city.ground.getBBWidth(), us.city.ground.getBBHeight())) {
        if ((us.tool instanceof PlaceShipTool) && (((PlaceShipTool) us.tool).landscapedGround != null)) {
          ((PlaceShipTool) us.tool).landscapedGround.drawSoil(d, cropX, cropY, cropW, cropH, soilTint);
        } else {
          us.city.ground.drawSoil(d, cropX, cropY, cropW, cropH, soilTint);
        }
      }
      for (LandFormation lf : us.city.floaters) {
        if (!Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) { continue; }
        lf.drawSoil(d, cropX, cropY, cropW, cropH, soilTint);
      }
      additionalSSBs.clear();
      Appearance.lockBevelledShader(baseSSB, baseSSB, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, false);
      if (Rect2D.intersects(cropX, cropY, cropW, cropH, us.city.ground.getX(), us.city.ground.getY(), us.city.ground.getBBWidth(), us.city.ground.getBBHeight())) {
        if ((us.tool instanceof PlaceShipTool) && (((PlaceShipTool) us.tool).landscapedGround != null)) {
          ((PlaceShipTool) us.tool).landscapedGround.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, baseSSB, additionalSSBs);
        } else {
          us.city.ground.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, baseSSB, additionalSSBs);
        }
      }
      for (LandFormation lf : us.city.floaters) {
        if (!Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) { continue; }
        lf.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, baseSSB, additionalSSBs);
      }
      Appearance.unlockBevelledShader(us.lightingMap != null);
      // Every extra bundle is applied to the ground and to all floaters, since any of them may
      // have added it during the base pass.
      for (SpritesheetBundle ssb : additionalSSBs) {
        Appearance.lockBevelledShader(ssb, ssb, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, false);
        if (Rect2D.intersects(cropX, cropY, cropW, cropH, us.city.ground.getX(), us.city.ground.getY(), us.city.ground.getBBWidth(), us.city.ground.getBBHeight())) {
          if ((us.tool instanceof PlaceShipTool) && (((PlaceShipTool) us.tool).landscapedGround != null)) {
            ((PlaceShipTool) us.tool).landscapedGround.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, ssb, null);
          } else {
            us.city.ground.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, ssb, null);
          }
        }
        for (LandFormation lf : us.city.floaters) {
          if (!Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) { continue; }
          lf.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, ssb, null);
        }
        Appearance.unlockBevelledShader(us.lightingMap != null);
      }
    } else if (us.setupGround != null) {
      if (Rect2D.intersects(cropX, cropY, cropW, cropH, us.setupGround.getX(), us.setupGround.getY(), us.setupGround.getBBWidth(), us.setupGround.getBBHeight())) {
        if ((us.tool instanceof PlaceShipTool) && (((PlaceShipTool) us.tool).landscapedGround != null)) {
          ((PlaceShipTool) us.tool).landscapedGround.drawSoil(d, cropX, cropY, cropW, cropH, soilTint);
        } else {
          us.setupGround.drawSoil(d, cropX, cropY, cropW, cropH, soilTint);
        }
      }
      for (LandFormation lf : us.setupFloaters) {
        if (!Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) { continue; }
        lf.drawSoil(d, cropX, cropY, cropW, cropH, soilTint);
      }
      additionalSSBs.clear();
      Appearance.lockBevelledShader(baseSSB, baseSSB, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, false);
      if (Rect2D.intersects(cropX, cropY, cropW, cropH, us.setupGround.getX(), us.setupGround.getY(), us.setupGround.getBBWidth(), us.setupGround.getBBHeight())) {
        if ((us.tool instanceof PlaceShipTool) && (((PlaceShipTool) us.tool).landscapedGround != null)) {
          ((PlaceShipTool) us.tool).landscapedGround.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, baseSSB, additionalSSBs);
        } else {
          us.setupGround.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, baseSSB, additionalSSBs);
        }
      }
      for (LandFormation lf : us.setupFloaters) {
        if (!Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) { continue; }
        lf.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, baseSSB, additionalSSBs);
      }
      Appearance.unlockBevelledShader(us.lightingMap != null);
      for (SpritesheetBundle ssb : additionalSSBs) {
        Appearance.lockBevelledShader(ssb, ssb, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, false);
        if (Rect2D.intersects(cropX, cropY, cropW, cropH, us.setupGround.getX(), us.setupGround.getY(), us.setupGround.getBBWidth(), us.setupGround.getBBHeight())) {
          if ((us.tool instanceof PlaceShipTool) && (((PlaceShipTool) us.tool).landscapedGround != null)) {
            ((PlaceShipTool) us.tool).landscapedGround.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, ssb, null);
          } else {
            us.setupGround.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, ssb, null);
          }
        }
        for (LandFormation lf : us.setupFloaters) {
          if (!Rect2D.intersects(cropX, cropY, cropW, cropH, lf.getX(), lf.getY(), lf.getBBWidth(), lf.getBBHeight())) { continue; }
          lf.drawNonSoil(d, cropX, cropY, cropW, cropH, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, soilTint, snow, ssb, null);
        }
        Appearance.unlockBevelledShader(us.lightingMap != null);
      }
    }
  }
  
  /**
   * Linear scan that matches troops to the formation by reference, stopping at the first match; a
   * side with no troops gives false.
   */
  private boolean hasTroops(LandFormation lf, Combat combat, Combat.Side side) {
    int tsz = side.troops.size();
    for (int ti = 0; ti < tsz; ti++) {
      if (side.troops.get(ti).attachedTo == lf) { return true; }
    }
    return false;
  }
}

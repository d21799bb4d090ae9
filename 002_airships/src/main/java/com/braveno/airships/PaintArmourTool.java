/*
 * Editor tool that applies a PaintType to a ship's armour, to its external modules or to its
 * decals; a null paint shows the remove icon and is assigned as is. With space held, a click
 * recolours every colourable decal covering the cursor cell. Otherwise it paints the tile's armour
 * and, if the module is external and colourable, the module. Right click picks up the tile's
 * armour paint, and any change calls modified.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import org.newdawn.slick.Image;

public strictfp class PaintArmourTool extends PlaceTool {
  public PaintType pt;

  public String getLabel() { return Lang._t("Paint"); }

  public PaintArmourTool(PaintType pt) {
    this.pt = pt;
  }

  public void scaledDraw(MyDraw d, double x, double y, int gridX, int gridY, UniScreen us) {
    if (pt == null) {
      if (PlaceModuleTool.REMOVE.machineImgCache != null) {
        // 9728 is GL_NEAREST
        ((Image) PlaceModuleTool.REMOVE.machineImgCache).setFilter(9728);
      }
      d.blit(PlaceModuleTool.REMOVE, x, y);
    } else {
      d.rect(pt.getTint(us.getBestOverallCOA()), x, y, 16, 16);
    }
  }

  public void unscaledDraw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {
    Pt sz = d.textSize(Lang._t("Hold_space_to_paint_decorations"), AGame.FOUNT);
    // Anchored to the bottom-right corner, 5 pixels from the right edge and 3 from the bottom.
    d.text(Lang._t("Hold_space_to_paint_decorations"), AGame.FOUNT, (int) (sm.width - sz.x - 5), sm.height - sz.y - 3.0);
  }

  public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
    if (absorbedClick(click, sm, us)) { return false; }
    Airship ship = ship(us);
    int[] sp = localShipPt(click, us, 1);
    boolean didSomething = false;
    if (in.keyDown("SPACE")) {
      for (Decal d : ship.decals) {
        int x = sp[0], y = sp[1];
        // A decal covers cells from d.x to d.x+w-1 and from d.y to d.y+h-1, so a 2×1 decal at
        // (3,4) matches x 3 or 4 at y 4.
        if (d.type.hasColoration() && d.x <= x && d.y <= y && d.x + d.type.w > x && d.y + d.type.h > y) {
          d.paint = pt;
          didSomething = true;
        }
      }
    } else {
      Tile t = ship.tileAt(sp[0], sp[1]);
      if (t != null) {
        if (t.module.type.hasColoration() && t.module.type.isExternal()) {
          t.module.externalPaint = pt;
          didSomething = true;
        }
        // Armour of type NONE keeps its paint; the analytics flag is reported only on the first
        // armour paint under a given edit intent.
        if (t.armour.type != ArmourType.ofName("NONE")) {
          didSomething = true;
          t.armour.paint = pt;
          if (us.intent instanceof EditShipIntent) {
            EditShipIntent esi = (EditShipIntent) us.intent;
            if (!esi.hasPlacedPaint) {
              Analytics.report("hasPlacedPaint");
              esi.hasPlacedPaint = true;
            }
          }
        }
      }
    }
    if (didSomething) {
      modified(us, false);
      return true;
    }
    return false;
  }

  public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
    if (absorbedClick(click, sm, us)) { return false; }
    Airship ship = ship(us);
    int[] sp = localShipPt(click, us, 1);
    Tile t = ship.tileAt(sp[0], sp[1]);
    if (t != null) {
      // Eyedropper: it takes the armour paint even from a tile with no armour and returns true
      // whenever a tile exists.
      pt = t.armour.paint;
      return true;
    }
    return false;
  }

  public boolean mouseDown(Input in, Pt mouseDown, ScreenMode sm, UniScreen us) {
    // Holding button 1 repeats click, so dragging paints continuously; other buttons fall through
    // to PlaceTool.
    if (in.mouseDownButton() == 1) {
      return click(in, mouseDown, sm, us);
    } else {
      return super.mouseDown(in, mouseDown, sm, us);
    }
  }

  /**
   * Reports hasSelectedPaint once per edit intent, on the first tick the tool is active.
   */
  public void tick(Input in, int ms, UniScreen us) {
    if (us.intent instanceof EditShipIntent) {
      EditShipIntent esi = (EditShipIntent) us.intent;
      if (!esi.hasSelectedPaint) {
        Analytics.report("hasSelectedPaint");
        esi.hasSelectedPaint = true;
      }
    }
  }
}

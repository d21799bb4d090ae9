/*
 * Editor overlay type that draws walkable links between occupiable tiles as lines through tile
 * centres. It draws in two passes: a wide outline in outerC, then a thin white core. Every tile
 * gets the same DARKEN colour, and update does nothing.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Clr;

public class PathingOverlay implements EditorOverlayType {
  @Override
  public String name() { return Lang._t("Pathing"); }

  @Override
  public String globalInfo() { return null; }

  @Override
  public String explanation() { return Lang._t("Pathing_explanation"); }

  @Override
  public void update(Airship ship, boolean forced, Tile hoverTile) {}

  public static final Clr DARKEN = new Clr(0, 0, 0, 0);

  @Override
  public Clr overlayColor(Tile t, Tile hoverTile) {
    return DARKEN;
  }

  @Override
  public String info(Tile t, Tile hoverTile) { return null; }

  @Override
  public void draw(MyDraw d, Tile t, Airship ship, int tx, int ty, double zoom, int pass, Tile hoverTile) {
    draw(d, t, ship, tx, ty, zoom, pass, Clr.BLACK);
  }

  public void draw(MyDraw d, Tile t, Airship ship, int tx, int ty, double zoom, int pass, Clr outerC) {
    if (!t.canOccupy) { return; }
    int lineWidth = 2;
    switch (AirshipGame.instance.currentGUIScale) {
      case SMALL: lineWidth = 1; break;
      case MEDIUM: lineWidth = 2; break;
      case LARGE: lineWidth = 4; break;
    }
    // Pass 0 is 3×lineWidth/zoom wide and other passes 1×; dividing by zoom keeps screen thickness
    // steady, so MEDIUM at zoom 2 gives 3 then 1.
    double w = (pass == 0) ? (3 * lineWidth / zoom) : (1 * lineWidth / zoom);
    Clr c = (pass == 0) ? outerC : Clr.WHITE;
    Tile rt = ship.tileAt(t.x + 1, t.y);
    // The right neighbour links if it is in the same module, or if this tile has a right door and
    // that tile a left door at their rows within their modules.
    if (rt != null && rt.canOccupy
        && (rt.module == t.module
        || (t.module.type.getRightDoors()[t.y - t.module.y] && rt.module.type.getLeftDoors()[rt.y - rt.module.y]))) {
      // On a flipped ship the horizontal link is shifted 16 pixels left.
      int offset = ship.flipped ? -16 : 0;
      d.rect(c, tx + 8 - w / 2 + offset, ty + 8 - w / 2, 16 + w, w);
    }
    Tile dt = ship.tileAt(t.x, t.y + 1);
    // The down link needs only the same module or the lower tile's up door at its column within
    // its module.
    if (dt != null && dt.canOccupy
        && (dt.module == t.module || dt.module.type.getUpDoors()[dt.x - dt.module.x])) {
      d.rect(c, tx + 8 - w / 2, ty + 8 - w / 2, w, 16 + w);
    }
  }

  @Override
  public boolean showTooltips() {
    return true;
  }
}

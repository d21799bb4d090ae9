/*
 * Editor overlay that draws walkable connections between occupiable ship tiles without tinting
 * them. DARKEN has zero alpha, so overlayColor leaves tiles unchanged. The callers' pass numbers
 * pick the stroke: pass 0 draws a thick outline in outerC, and later passes draw a thin white line
 * over it.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Clr;

public class PathingOverlay implements EditorOverlayType {
	public String name() { return Lang._t("Pathing"); }
	public String globalInfo() { return null; }
	public String explanation() { return Lang._t("Pathing_explanation"); }
	public void update(Airship ship, boolean forced, Tile hoverTile) {}
	public static final Clr DARKEN = new Clr(0, 0, 0, 0);
	public Clr overlayColor(Tile t, Tile hoverTile) {
		return DARKEN;
	}
	public String info(Tile t, Tile hoverTile) { return null; }
	public void draw(MyDraw d, Tile t, Airship ship, int tx, int ty, double zoom, int pass, Tile hoverTile) {
		draw(d, t, ship, tx, ty, zoom, pass, Clr.BLACK);
	}
	
	public void draw(MyDraw d, Tile t, Airship ship, int tx, int ty, double zoom, int pass, Clr outerC) {
		if (!t.canOccupy) {
			return;
		}
		int lineWidth = 2;
		// Base width by GUI scale is 1, 2 or 4. It is divided by zoom so the screen thickness
		// stays fixed; for example, LARGE at zoom 2 gives w = 6 on pass 0 and 2 otherwise.
		switch (AirshipGame.instance.currentGUIScale) {
			case SMALL:
				lineWidth = 1;
				break;
			case MEDIUM:
				lineWidth = 2;
				break;
			case LARGE:
				lineWidth = 4;
				break;
		}
		double w = pass == 0 ? 3 * lineWidth / zoom : 1 * lineWidth / zoom;
		Clr c = pass == 0 ? outerC : Clr.WHITE;
		Tile rt = ship.tileAt(t.x + 1, t.y);
		// Tiles link to the right if both are in the same module, or if t's module has a right
		// door on t's row and the neighbour's module has a left door on its row. Row indexes are
		// taken relative to each module's top.
		if (rt != null && rt.canOccupy && (
				rt.module == t.module ||
			 (t.module.type.getRightDoors()[t.y - t.module.y] && rt.module.type.getLeftDoors()[rt.y - rt.module.y])
		)) {
			// On flipped ships the horizontal segment is shifted 16 pixels left so it meets the
			// mirrored neighbour.
			int offset = ship.flipped ? -16 : 0;
			d.rect(c, tx + 8 - w / 2 + offset, ty + 8 - w / 2, 16 + w, w);
		}
		Tile dt = ship.tileAt(t.x, t.y + 1);
		// Downward links need only an up door in the lower tile's module at its column, not a
		// matching door in t's module.
		if (dt != null && dt.canOccupy && (
				dt.module == t.module ||
					dt.module.type.getUpDoors()[dt.x - dt.module.x]
		)) {
			d.rect(c, tx + 8 - w / 2, ty + 8 - w / 2, w, 16 + w);
		}
	}
	
	public boolean showTooltips() { return true; }
}

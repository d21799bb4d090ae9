/*
 * Editor tool that paints armour, external modules or decals on a ship with the PaintType in pt; a
 * null pt is drawn with the removal icon and is stored as the paint. A left click paints, holding
 * SPACE switches it to decals, and a right click copies the paint of the tile under the cursor
 * into pt. Any change calls modified, and first use is reported once per EditShipIntent through
 * its hasSelectedPaint and hasPlacedPaint flags.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import org.newdawn.slick.Image;
import org.newdawn.slick.opengl.renderer.SGL;

public strictfp class PaintArmourTool extends PlaceTool {
	public PaintType pt;

	public String getLabel() {
		return Lang._t("Paint");
	}
	
	public PaintArmourTool(PaintType pt) {
		this.pt = pt;
	}

	public void scaledDraw(MyDraw d, double x, double y, int gridX, int gridY, UniScreen us) {
		if (pt == null) {
			// The removal icon uses nearest-neighbour filtering, when its image is cached, so it
			// stays sharp when scaled.
			if (PlaceModuleTool.REMOVE.machineImgCache != null) {
				((Image) PlaceModuleTool.REMOVE.machineImgCache).setFilter(SGL.GL_NEAREST);
			}
			d.blit(PlaceModuleTool.REMOVE, x, y);
		} else {
			d.rect(pt.getTint(us.getBestOverallCOA()), x, y, 16, 16);
		}
	}
	
	public void unscaledDraw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {
		Pt sz = d.textSize(Lang._t("Hold_space_to_paint_decorations"), AGame.FOUNT);
		d.text(Lang._t("Hold_space_to_paint_decorations"), AGame.FOUNT, (int) (sm.width - sz.x - 5), sm.height - sz.y - 3.0);
	}

	public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
		if (absorbedClick(click, sm, us)) {
			return false;
		}
		Airship ship = ship(us);
		int[] sp = localShipPt(click, us, 1);
		boolean didIt = false;
		
		if (in.keyDown("SPACE")) {
			// Paint decorations.
			for (Decal d : ship.decals) {
				int x = sp[0];
				int y = sp[1];
				// A decal is hit only if it takes colour and the point lies in its half-open box.
				// For example, with d.x = 3 and w = 2, x = 3 and 4 hit but x = 5 does not. Every
				// overlapping decal is painted, not just the top one.
				if (!d.type.hasColoration() || d.x > x || d.y > y || d.x + d.type.w <= x || d.y + d.type.h <= y) {
					continue;
				}
				d.paint = pt;
				didIt = true;
			}
		} else {
			// Paint modules and armour.
			Tile t = ship.tileAt(sp[0], sp[1]);
			if (t != null) {
				// A tile can get both module and armour paint from one click; either change sets
				// didIt.
				if (t.module.type.hasColoration() && t.module.type.isExternal()) {
					t.module.externalPaint = pt;
					didIt = true;
				}
				if (t.armour.type != ArmourType.ofName("NONE")) {
					didIt = true;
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
		
		if (didIt) {
			modified(us, false);
			return true;
		}
		return false;
	}
	
	public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
		if (absorbedClick(click, sm, us)) {
			return false;
		}
		Airship ship = ship(us);
		int[] sp = localShipPt(click, us, 1);
		Tile t = ship.tileAt(sp[0], sp[1]);
		if (t != null) {
			// Acts as an eyedropper: it copies the tile's armour paint, which may be null, even
			// when the tile has no armour.
			pt = t.armour.paint;
			return true;
		}
		return false;
	}
	
	public boolean mouseDown(Input in, Pt mouseDown, ScreenMode sm, UniScreen us) {
		// When mouseDownButton() reports 1, mouse-down paints like a click; any other button goes
		// to PlaceTool's handling.
		if (in.mouseDownButton() == 1) {
			return click(in, mouseDown, sm, us);
		} else {
			return super.mouseDown(in, mouseDown, sm, us);
		}
	}
	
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

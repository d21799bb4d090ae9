package com.braveno.airships;

import java.util.Collections;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import org.newdawn.slick.Image;
import org.newdawn.slick.opengl.renderer.SGL;

/**
 * Ship-editor tool that places modules of type mt with their top left on the clicked tile (armoured with the palette's
 * armour, outer ones painted with its paint); a null mt removes the clicked module. A right click lifts the module
 * under the cursor: it is taken off and its type becomes the one placed.
 */
public strictfp class PlaceModuleTool extends PlaceTool {
	public static final Img REMOVE = new Img("ui", 64, 256, 16, 16, false);
	public static final Clr PREVIEW = new Clr(255, 255, 255, 170);
	/** Milliseconds since the tool was picked or last placed a module. */
	public int ms;
	public ModuleType mt;

	public PlaceModuleTool(ModuleType mt) {
		this.mt = mt;
	}

	/** Whether mt at design x, y overlaps no module of the ship, obstructs none, and (in a city) meets no other ship there. */
	public boolean noOverlapsOrObstructions(Airship ship, UniScreen us, ModuleType mt, int x, int y) {
		if (!ship.noModuleOverlapsOrObstructions(mt, x, y, true, Collections.<Module>emptyList())) { return false; }
		if (us.city != null) {
			double wx = ship.getX() + ship.gridXToWorldX(x, mt.getW()) * 16, wy = ship.getY() + y * 16;
			for (Airship other : us.city.getDefences()) {
				if (other != ship && other != ((SingleShipIntent) us.intent).getIgnoredOriginalShip(us) && Rect2D.intersects(wx, wy, mt.getW() * 16, mt.getH() * 16, other.getX(), other.getY(), other.getBBWidth(), other.getBBHeight())) {
					return false;
				}
			}
		}
		return true;
	}

	/** Whether the module can go on design x, y: no overlap or obstruction, and the ship's own placement rules. */
	public boolean canPlace(Airship ship, UniScreen us, int x, int y) {
		return noOverlapsOrObstructions(ship, us, mt, x, y) && ship.canAddModule(mt, x, y);
	}

	public void scaledDraw(MyDraw d, double x, double y, int gridX, int gridY, UniScreen us) {
		if (mt == null) {
			if (REMOVE.machineImgCache != null) {
				((Image) REMOVE.machineImgCache).setFilter(SGL.GL_NEAREST);
			}
			d.blit(REMOVE, x, y);
			return;
		}
		Airship ship = ship(us);
		int[] sp = localShipPt(d.cursor(), us, mt.getW());
		boolean ok = canPlace(ship, us, sp[0], sp[1]);
		mt.getApp(ship.currentBonuses).draw(d, (int) x, (int) y, 0, ok ? PREVIEW : AGame.FORBIDDEN, ship.flipped ^ mt.isFlipped(), null, 1, null, 1);
	}

	public void unscaledDraw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {
		if (mt != null && mt.getFlippedIfAvailable() != mt) {
			d.state.cursorText = Lang._t("Press_x_to_flip_module", Keys.get("module_flip", "X"));
		}
	}

	public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
		if (absorbedClick(click, sm, us)) { return false; }
		Airship ship = ship(us);
		if (mt == null) {
			int[] sp = localShipPt(click, us, 1);
			Module m = ship.moduleAt(sp[0], sp[1]);
			if (m == null) { return false; }
			remove(in, ship, m, us);
			return true;
		}
		int[] sp = localShipPt(click, us, mt.getW());
		if (!canPlace(ship, us, sp[0], sp[1])) { return false; }
		Module m = ship.quickAddModule(mt, sp[0], sp[1]);
		EditPalettePanel epp = us.panel(EditPalettePanel.class);
		if (!mt.isExternal() && mt.getArmourType() == null) {
			for (Tile t : ship.tiles) {
				if (t.module == m) { t.armour.setType(epp.lastArmourType); }
			}
		}
		if (mt.isExternal() && mt.hasColoration()) { m.externalPaint = epp.moduleAndDecalPaintSel; }
		ship.updateWeight();
		in.play("place", 1, us.g.volume, 0, 0);
		modified(us, true);
		ms = 0;
		if (us.intent instanceof EditShipIntent && !((EditShipIntent) us.intent).hasPlacedModule) {
			Analytics.report("hasPlacedModule");
			((EditShipIntent) us.intent).hasPlacedModule = true;
		}
		return true;
	}

	private void remove(Input in, Airship ship, Module m, UniScreen us) {
		ship.removeModule(m);
		ship.updateWeight();
		in.play("remove", 1, us.g.volume, 0, 0);
		modified(us, true);
		if (us.intent instanceof EditShipIntent && !((EditShipIntent) us.intent).hasRemovedModule) {
			Analytics.report("hasRemovedModule");
			((EditShipIntent) us.intent).hasRemovedModule = true;
		}
	}

	public String getLabel() {
		return Lang._t("Modules");
	}

	public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
		if (absorbedClick(click, sm, us)) { return false; }
		Airship ship = ship(us);
		int[] sp = localShipPt(click, us, 1);
		Module m = ship.moduleAt(sp[0], sp[1]);
		if (m == null) { return false; }
		mt = m.type;
		remove(in, ship, m, us);
		return true;
	}

	public void tick(Input in, int ms, UniScreen us) {
		this.ms += ms;
		if (us.intent instanceof EditShipIntent && !((EditShipIntent) us.intent).hasSelectedModule) {
			Analytics.report("hasSelectedModule");
			((EditShipIntent) us.intent).hasSelectedModule = true;
		}
		// The flip key swaps in the mirrored twin; the palette then lists the twins.
		if (mt != null && mt.getFlippedIfAvailable() != mt && !us.textInputOccurring() && in.keyPressed(Keys.get("module_flip", "X"))) {
			mt = mt.getFlippedIfAvailable();
			us.panel(EditPalettePanel.class).showFlippedModules = !us.panel(EditPalettePanel.class).showFlippedModules;
		}
	}
}

/*
 * Captures one module of an airship with its per-tile armour, paint, window flags and decals, so
 * it can be rebuilt at another position with add. The snapshot stores tiles by row and column and
 * decals relative to the module's origin, and add replays them onto the new module.
 */
package com.braveno.airships;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public strictfp class MovingModule {
	public final int x;
	public final int y;
	public final ModuleType type;
	public final PaintType externalPaint;
	public final ArmourType[][] armour;
	public final PaintType[][] paint;
	public final boolean[][] windows;
	public final ArrayList<DecalInfo> decals = new ArrayList<>();
	
	public static final strictfp class DecalInfo {
		public DecalType type;
		public int x;
		public int y;
		public int layer;
		public PaintType paint;

		public DecalInfo(DecalType type, int x, int y, int layer, PaintType paint) {
			this.type = type;
			this.x = x;
			this.y = y;
			this.layer = layer;
			this.paint = paint;
		}
	}
		
	public MovingModule(Airship a, int x, int y) {
		Module m = a.moduleAt(x, y);
		type = m.type;
		externalPaint = m.externalPaint;
		// The x and y parameters are overwritten with the module's origin. As a result, any tile
		// inside the module selects the same snapshot, and the loops below read from that origin.
		x = m.x;
		y = m.y;

		armour = new ArmourType[type.getH()][type.getW()];
		paint = new PaintType[type.getH()][type.getW()];
		windows = new boolean[type.getH()][type.getW()];
		for (int ay = 0; ay < armour.length; ay++) {
			for (int ax = 0; ax < armour[ay].length; ax++) {
				Tile t = a.tileAt(x + ax, y + ay);
				armour[ay][ax] = t.armour.type;
				paint[ay][ax] = t.armour.paint;
				windows[ay][ax] = t.armour.window;
			}
		}
		this.x = x;
		this.y = y;

		for (Decal d : a.decals) {
			// Only decals whose anchor tile lies inside the module's rectangle are kept, with
			// coordinates made relative to its origin.
			if (d.x >= x && d.x < x + type.getW() && d.y >= y && d.y < y + type.getH()) {
				decals.add(new DecalInfo(d.type, d.x - x, d.y - y, d.layer, d.paint));
			}
		}
	}
	
	public Module add(Airship a, int x, int y, Collection<Module> ignore, int[] shift) {
		// Returns null without changing the ship when the module would overlap or be obstructed at
		// the target.
		if (!a.noModuleOverlapsOrObstructions(type, x, y, true, ignore)) {
			return null;
		}
		
		// The first module not being ignored serves as an anchor. Its position is read before and
		// after quickAddModule, and the difference is how far adding moved the existing layout.
		// That offset is applied to every tile and decal write and reported through shift, which
		// needs room for two entries.
		Module anchor = null;
		for (Module m : a.modules) {
			if (ignore.contains(m)) { continue; }
			anchor = m;
			break;
		}
		if (anchor == null) {
			System.out.println("no anchor found");
			return null;
		}
		int anchorX = anchor.x;
		int anchorY = anchor.y;
		
		Module m = a.quickAddModule(type, x, y);
		int xShift = anchor.x - anchorX;
		int yShift = anchor.y - anchorY;
		for (int ay = 0; ay < armour.length; ay++) {
			for (int ax = 0; ax < armour[ay].length; ax++) {
				Tile t = a.tileAt(x + ax + xShift, y + ay + yShift);
				t.armour.setType(armour[ay][ax]);
				t.armour.paint = paint[ay][ax];
				t.armour.window = windows[ay][ax];
			}
		}
		for (DecalInfo di : decals) {
			// Decals that can no longer be placed are dropped without notice.
			if (a.canAddDecal(di.type, x + di.x + xShift, y + di.y + yShift, di.layer, Collections.EMPTY_LIST)) {
				a.addDecal(di.type, x + di.x + xShift, y + di.y + yShift, di.layer).paint = di.paint;
			}
		}
		shift[0] = xShift;
		shift[1] = yShift;
		m.externalPaint = externalPaint;
		return m;
	}
	
	public boolean canAdd(Airship a, int x, int y, Collection<Module> ignore) {
		return a.noModuleOverlapsOrObstructions(type, x, y, true, ignore);
	}
}

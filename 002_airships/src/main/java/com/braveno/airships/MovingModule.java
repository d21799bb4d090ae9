package com.braveno.airships;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/** Snapshot of a module with its armour, paint, windows and decals, so it can be re-added at another position. */
public strictfp class MovingModule {
	public final int x;
	public final int y;
	public final ModuleType type;
	public final PaintType externalPaint;
	public final ArmourType[][] armour;
	public final PaintType[][] paint;
	public final boolean[][] windows;
	public final ArrayList<DecalInfo> decals = new ArrayList<DecalInfo>();
	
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
	
	/**
	 * The module found at (x, y) may span several tiles, so x and y are replaced by its origin
	 * before its tiles are read.
	 */
	public MovingModule(Airship ship, int x, int y) {
		Module m = ship.moduleAt(x, y);
		this.type = m.type;
		this.externalPaint = m.externalPaint;
		x = m.x;
		y = m.y;
		this.x = x;
		this.y = y;
		this.armour = new ArmourType[type.getH()][type.getW()];
		this.paint = new PaintType[type.getH()][type.getW()];
		this.windows = new boolean[type.getH()][type.getW()];
		
		for (int ay = 0; ay < armour.length; ay++) {
			for (int ax = 0; ax < armour[ay].length; ax++) {
				Tile t = ship.tileAt(x + ax, y + ay);
				armour[ay][ax] = t.armour.type;
				paint[ay][ax] = t.armour.paint;
				windows[ay][ax] = t.armour.window;
			}
		}
		
		// Only decals whose anchor tile lies inside the module's footprint are kept, stored
		// relative to its origin.
		for (Decal d : ship.decals) {
			if (d.x >= x && d.x < x + type.getW()
					&& d.y >= y && d.y < y + type.getH()) {
				decals.add(new DecalInfo(d.type, d.x - x, d.y - y, d.layer, d.paint));
			}
		}
	}
	
	/**
	 * Returns null if the spot overlaps or is obstructed, or if every module is in ignore. On
	 * success it writes the anchor shift into shift[0] and shift[1].
	 */
	public Module add(Airship ship, int x, int y, Collection<Module> ignore, int[] shift) {
		if (!ship.noModuleOverlapsOrObstructions(type, x, y, true, ignore)) { return null; }
		// The first module not being moved serves as the anchor. Its position is read before and
		// after quickAddModule to measure how far the ship's coordinates moved.
		Module anchor = null;
		for (Module m : ship.modules) {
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
		Module m = ship.quickAddModule(type, x, y);
		// If adding the module moves existing modules, for example the anchor going from x 0 to 2,
		// a shift of 2 is applied to every stored tile and decal position.
		int xShift = anchor.x - anchorX;
		int yShift = anchor.y - anchorY;
		for (int ay = 0; ay < armour.length; ay++) {
			for (int ax = 0; ax < armour[ay].length; ax++) {
				Tile t = ship.tileAt(x + ax + xShift, y + ay + yShift);
				t.armour.setType(armour[ay][ax]);
				t.armour.paint = paint[ay][ax];
				t.armour.window = windows[ay][ax];
			}
		}
		
		for (DecalInfo di : decals) {
			// Decals that can no longer be added at their shifted place are skipped.
			if (ship.canAddDecal(di.type, x + di.x + xShift, y + di.y + yShift, di.layer, Collections.EMPTY_LIST)) {
				Decal d = ship.addDecal(di.type, x + di.x + xShift, y + di.y + yShift, di.layer);
				d.paint = di.paint;
			}
		}
		shift[0] = xShift;
		shift[1] = yShift;
		m.externalPaint = externalPaint;
		return m;
	}
	
	public boolean canAdd(Airship ship, int x, int y, Collection<Module> ignore) {
		return ship.noModuleOverlapsOrObstructions(type, x, y, true, ignore);
	}
}

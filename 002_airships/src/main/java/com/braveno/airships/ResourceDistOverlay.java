package com.braveno.airships;

import java.util.ArrayDeque;
import java.util.HashMap;
import com.braveno.catengine.util.Clr;

/**
 * Editor overlay of how far the crew walk from the stores of one resource to the modules that use it: each tile gets
 * its walking distance (tiles) from the nearest store; users are coloured from green (near) to red (far or out of
 * reach), stores blue, the rest darkened.
 */
public abstract strictfp class ResourceDistOverlay implements EditorOverlayType {
	public static final int FAR = 24;
	public static final Clr STORE = new Clr(60, 120, 255, 110), OTHER = new Clr(0, 0, 0, 110), UNREACHABLE = new Clr(160, 0, 0, 150);
	private final HashMap<Tile, Integer> dist = new HashMap<>();
	private Airship ship;

	/** The name key of the overlay (its explanation is the key plus "_explanation"). */
	protected abstract String key();
	protected abstract boolean stores(ModuleType mt, BonusSet bs);
	protected abstract boolean uses(ModuleType mt, BonusSet bs);

	public String name() { return Lang._t(key()); }
	public String explanation() { return Lang._t(key() + "_explanation"); }
	public boolean showTooltips() { return true; }

	/** A walk outward from every store tile, through the tiles crew can step between. */
	public void update(Airship ship, boolean forced, Tile hoverTile) {
		this.ship = ship;
		dist.clear();
		ArrayDeque<Tile> q = new ArrayDeque<>();
		for (Tile t : ship.tiles) {
			if (stores(t.module.type, ship.currentBonuses)) {
				dist.put(t, 0);
				q.add(t);
			}
		}
		while (!q.isEmpty()) {
			Tile t = q.poll();
			for (Tile n : ship.walkableNeighbours(t)) {
				if (n != null && !dist.containsKey(n)) {
					dist.put(n, dist.get(t) + 1);
					q.add(n);
				}
			}
		}
	}

	public Clr overlayColor(Tile t, Tile hoverTile) {
		BonusSet bs = ship.currentBonuses;
		if (stores(t.module.type, bs)) { return STORE; }
		if (!uses(t.module.type, bs)) { return OTHER; }
		Integer d = dist.get(t);
		if (d == null) { return UNREACHABLE; }
		int bad = StrictMath.min(255, d * 255 / FAR);
		return new Clr(bad, 255 - bad, 0, 110);
	}

	public String info(Tile t, Tile hoverTile) {
		if (!uses(t.module.type, ship.currentBonuses) || stores(t.module.type, ship.currentBonuses)) { return null; }
		Integer d = dist.get(t);
		return d == null ? "-" : "" + d;
	}

	public void draw(MyDraw d, Tile t, Airship ship, int tx, int ty, double zoom, int pass, Tile hoverTile) {}

	public String globalInfo() { return null; }
}

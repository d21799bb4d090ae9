package com.braveno.airships;

import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;

/**
 * Editor overlay (debug) of how clear each weapon's line of fire is: the share of directions in its fire arc along
 * which a shot leaves the ship without passing another of its tiles, from red (blocked) to green (clear).
 */
public strictfp class ShootQualityOverlay implements EditorOverlayType {
	public static final int RAYS = 24;
	private final java.util.HashMap<Module, Integer> quality = new java.util.HashMap<>();

	public String name() {
		return Lang._t("Shoot_quality");
	}

	public String explanation() {
		return Lang._t("Shoot_quality_explanation");
	}

	public void update(Airship ship, boolean forced, Tile hoverTile) {
		quality.clear();
		for (Module m : ship.modules) {
			Arc arc = m.type.getFireArc(ship.currentBonuses);
			if (!m.type.isWeapon() || arc == null) { continue; }
			if (ship.flipped) { arc = arc.flipHorizontal(); }
			Pt from = m.fireFrom();
			int clear = 0;
			for (int i = 0; i < RAYS; i++) {
				Pt v = arc.from.plus(Direction.ofRadians(arc.sizeRadians * (i + 0.5) / RAYS)).by(8);
				if (clearRay(ship, m, from.x, from.y, v.x, v.y)) { clear++; }
			}
			quality.put(m, clear * 100 / RAYS);
		}
	}

	/** Whether a ray from x, y in steps of dx, dy leaves the ship's box without entering a tile of another module. */
	private static boolean clearRay(Airship ship, Module m, double x, double y, double dx, double dy) {
		double w = ship.getBBWidth(), h = ship.getBBHeight();
		while (x >= ship.getX() - 8 && y >= ship.getY() - 8 && x < ship.getX() + w + 8 && y < ship.getY() + h + 8) {
			int gx = (int) StrictMath.floor((x - ship.getX()) / 16), gy = (int) StrictMath.floor((y - ship.getY()) / 16);
			Tile t = ship.tileAt(ship.gridXToWorldX(gx, 1), gy);
			if (t != null && t.module != m && !t.isMaskedEmpty()) { return false; }
			x += dx;
			y += dy;
		}
		return true;
	}

	public Clr overlayColor(Tile t, Tile hoverTile) {
		Integer q = quality.get(t.module);
		return q == null ? null : new Clr(255 - q * 255 / 100, q * 255 / 100, 0, 120);
	}

	public String info(Tile t, Tile hoverTile) {
		Integer q = quality.get(t.module);
		return q == null ? null : q + "%";
	}

	public void draw(MyDraw d, Tile t, Airship ship, int tx, int ty, double zoom, int pass, Tile hoverTile) {
	}

	public boolean showTooltips() {
		return true;
	}

	public String globalInfo() {
		return null;
	}
}

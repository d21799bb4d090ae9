package com.braveno.airships;

import com.braveno.catengine.util.Clr;

/**
 * Editor overlay of the damage exploding modules do: with the cursor on a module that explodes, what its explosion
 * does to every module around it; otherwise the damage each module takes from all of them exploding. Modules that
 * would be destroyed show red; the rest from clear to orange by the share of their HP lost.
 */
public strictfp class ExplosionDamageOverlay implements EditorOverlayType {
	public static final Clr SOURCE = new Clr(255, 255, 255, 90), DESTROYED = new Clr(255, 0, 0, 160);
	private Module source;

	public String name() {
		return Lang._t("Explosion_damage");
	}

	public String explanation() {
		return Lang._t("Explosion_damage_explanation");
	}

	/** Runs the explosions as a test on the ship: the modules add up their damage in testExplosionDamageTmp. */
	public void update(Airship ship, boolean forced, Tile hoverTile) {
		source = hoverTile != null && explodes(hoverTile.module) ? hoverTile.module : null;
		for (Module m : ship.modules) {
			m.testExplosionDamageTmp = 0;
		}
		for (Module m : ship.modules) {
			if (explodes(m) && (source == null || m == source)) {
				double cx = ship.getX() + (ship.gridXToWorldX(m.x, m.type.getW()) + m.type.getW() / 2.0) * 16;
				double cy = ship.getY() + (m.y + m.type.getH() / 2.0) * 16;
				ship.splashHit(null, cx, cy, m.type.getExplodeDmg(ship.currentBonuses), m.type.getExplodeRadius(ship.currentBonuses), false, null, true);
			}
		}
	}

	private static boolean explodes(Module m) {
		return m.type.getExplodeDmg(m.ship.currentBonuses) > 0;
	}

	public Clr overlayColor(Tile t, Tile hoverTile) {
		Module m = t.module;
		if (m == source) { return SOURCE; }
		if (m.testExplosionDamageTmp <= 0) { return null; }
		if (m.testExplosionDamageTmp >= m.getMaxHP()) { return DESTROYED; }
		return new Clr(255, 140, 0, 40 + 120 * m.testExplosionDamageTmp / StrictMath.max(1, m.getMaxHP()));
	}

	public String info(Tile t, Tile hoverTile) {
		return t.module.testExplosionDamageTmp > 0 && t.module != source ? "" + t.module.testExplosionDamageTmp : null;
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

package com.braveno.airships;

import com.braveno.catengine.util.Clr;

/**
 * Editor overlay that shows the hit points of the ship's parts: each tile's armour plus its share of its module's,
 * coloured from red (weakest tile of the ship) to green (strongest); the number shows on each tile.
 */
public strictfp class HPOverlay implements EditorOverlayType {
	private int maxHP = 1;
	/** Tiles per module, as of the last update. */
	private final java.util.HashMap<Module, Integer> tileCounts = new java.util.HashMap<>();

	public String name() {
		return Lang._t("HP");
	}

	public String explanation() {
		return Lang._t("HP_explanation");
	}

	public void update(Airship ship, boolean forced, Tile hoverTile) {
		maxHP = 1;
		tileCounts.clear();
		for (Tile t : ship.tiles) {
			tileCounts.put(t.module, tileCounts.getOrDefault(t.module, 0) + 1);
		}
		for (Tile t : ship.tiles) {
			maxHP = StrictMath.max(maxHP, hp(t));
		}
	}

	private int hp(Tile t) {
		return t.armour.getMaxHP() + t.module.getMaxHP() / StrictMath.max(1, tileCounts.getOrDefault(t.module, 1));
	}

	public Clr overlayColor(Tile t, Tile hoverTile) {
		int good = hp(t) * 255 / maxHP;
		return new Clr(255 - good, good, 0, 110);
	}

	public String info(Tile t, Tile hoverTile) {
		return "" + hp(t);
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

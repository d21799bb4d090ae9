package com.braveno.airships;

import com.braveno.catengine.util.Clr;

/** Editor overlay that shows how coal is distributed over the ship. */
public strictfp class CoalDistOverlay implements EditorOverlayType {
	public String name() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public String explanation() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void update(Airship ship, boolean b, Tile tile) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public Clr overlayColor(Tile tile1, Tile tile2) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public String info(Tile tile1, Tile tile2) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void draw(MyDraw d, Tile tile1, Airship ship, int i1, int i2, double v, int i3, Tile tile2) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public boolean showTooltips() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public String globalInfo() {
		throw new UnsupportedOperationException("missing: combat");
	}
}

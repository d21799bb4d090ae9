/*
 * Per-frame contract driven by EditorOverlay: update, then per-tile overlayColor and draw for
 * passes 0 and 1, then globalInfo and info.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Clr;

public interface EditorOverlayType {
	String name();
	String explanation();
	void update(Airship s, boolean forced, Tile hovered);
	Clr overlayColor(Tile t, Tile hovered);
	String info(Tile t, Tile hovered);
	void draw(MyDraw d, Tile t, Airship ship, int tx, int ty, double zoom, int pass, Tile hovered);
	boolean showTooltips();
	String globalInfo();
}

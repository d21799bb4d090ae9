/*
 * Contract for one editor overlay: the caller updates it with the hovered tile, then asks per tile
 * for colour, two draw passes and text; null colour or text draws nothing.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Clr;

public interface EditorOverlayType {
	String name();
	String explanation();
	void update(Airship a, boolean forced, Tile hoverTile);
	Clr overlayColor(Tile t, final Tile ht);
	String info(final Tile t, final Tile ht);
	void draw(MyDraw d, Tile t, Airship r, int tx, int ty, double zoom, int pass, final Tile ht);
	boolean showTooltips();
	String globalInfo();
}

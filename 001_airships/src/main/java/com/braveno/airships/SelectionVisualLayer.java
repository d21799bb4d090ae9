/*
 * Draws selection outlines in the combat view. It outlines the single selected grid body and its
 * firing target, or, when multi-select is allowed, every selected ship and each distinct target
 * once. Each outline is traced around a body's solid cells in two passes: the outer colour at full
 * width, then the inner colour at half width.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;

import java.util.ArrayList;

public strictfp class SelectionVisualLayer implements UniScreen.VisualLayer {
	/**
	 * This list is reused across draw calls and cleared at the start of each multi-select draw.
	 */
	private final ArrayList<Airship> multiTargets = new ArrayList<>();
	
	@Override
	public void tick(Input in, int ms, UniScreen us) {
		// Nothing to do.
	}

	public static Clr SHIP_SELECT = Clr.fromHex("c8b84f");
	public static Clr SHIP_SELECT2 = Clr.fromHex("726534");
	public static Clr SHIP_TARGET = Clr.fromHex("bb421d");
	public static Clr SHIP_TARGET2 = Clr.fromHex("613f2d");

	public static Clr TROOPS_MOVE = Clr.fromHex("6e9511");
	public static Clr TROOPS_MOVE2 = Clr.fromHex("613f2d");
	
	public static Clr TROOPS_BOARD = Clr.fromHex("d59b7f");
	public static Clr TROOPS_BOARD2 = Clr.fromHex("613f2d");
	
	public static void drawGridBodyOutline(MyDraw d, double zoom, GridBody sel, Clr inner, Clr outer) {
		drawGridBodyOutline(d, zoom, sel, sel.getX(), sel.getY(), inner, outer);
	}
	
	public static void drawGridBodyOutline(MyDraw d, double zoom, GridBody sel, double selX, double selY, Clr inner, Clr outer) {
		int outlineWidth = 2;
		// The width is in screen pixels. Dividing by zoom below keeps it constant on screen, so
		// width 4 at zoom 2 becomes 2 world units.
		switch (AirshipGame.instance.currentGUIScale) {
			case SMALL:
				outlineWidth = 2;
				break;
			case MEDIUM:
				outlineWidth = 4;
				break;
			case LARGE:
				outlineWidth = 4;
				break;
		}
		double border = (double) outlineWidth / zoom;
		Clr c = outer;
		// The outer colour is drawn first at full border, then the inner colour at half border
		// over it, so the outer colour shows as a band outside.
		for (int i = 0; i < 2; i++) {
			for (int gy = 0; gy < sel.getGridHeight(); gy++) {
				for (int gx = 0; gx < sel.getGridWidth(); gx++) {
					// Cells are 16 units square, and an edge is drawn only where the neighbouring
					// cell is not solid. solidAt is therefore called with -1 and with the grid
					// width or height, and it must answer for those cells too.
					if (sel.solidAt(gx, gy)) {
						int tx = (int) selX + gx * 16;
						int ty = (int) selY + gy * 16;
						if (!sel.solidAt(gx, gy - 1)) {
							d.rect(c, tx - border, ty - border, 16 + border * 2, border);
						}
						if (!sel.solidAt(gx, gy + 1)) {
							d.rect(c, tx - border, ty + 16, 16 + border * 2, border);
						}
						if (!sel.solidAt(gx - 1, gy)) {
							d.rect(c, tx - border, ty - border, border, 16 + border * 2);
						}
						if (!sel.solidAt(gx + 1, gy)) {
							d.rect(c, tx + 16, ty - border, border, 16 + border * 2);
						}
					}
				}
			}
			border /= 2;
			c = inner;
		}
	}
	
	@Override
	public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
		// Nothing is drawn without a combat, without any selection, while the UI is hidden, or
		// during playback.
		if (us.combat == null || (us.selectedShip == null && us.selectedLF == null && us.selectedShips.isEmpty()) || us.hideUI) { return; }
		if (us.intent instanceof PlaybackIntent) { return; }
		// A selected ship takes precedence over selectedLF.
		GridBody sel = us.selectedShip == null ? us.selectedLF : us.selectedShip;
		if (sel != null) {
			drawGridBodyOutline(d, us.zoom, sel, SHIP_SELECT, SHIP_SELECT2);
			if (sel instanceof Airship && ((Airship) sel).fireAt != null) {
				drawGridBodyOutline(d, us.zoom, ((Airship) sel).fireAt, SHIP_TARGET, SHIP_TARGET2);
			}
		} else if (!us.selectedShips.isEmpty() && us.intent.allowMultiSelect()) {
			multiTargets.clear();
			for (Airship s : us.selectedShips) {
				drawGridBodyOutline(d, us.zoom, s, SHIP_SELECT, SHIP_SELECT2);
				// Checking contains ensures a target shared by several selected ships is outlined
				// only once.
				if (s.fireAt != null && !multiTargets.contains(s.fireAt)) {
					multiTargets.add(s.fireAt);
				}
			}
			for (Airship t : multiTargets) {
				drawGridBodyOutline(d, us.zoom, t, SHIP_TARGET, SHIP_TARGET2);
			}
		}
	}
	
}

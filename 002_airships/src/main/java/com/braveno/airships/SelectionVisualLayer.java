/*
 * Draws combat selection outlines: the selected body and its fire target, or each ship of a
 * multi-selection and their distinct targets. The tick method does nothing; draw does all the work
 * through the static outline helper, using paired inner and outer colours.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;

import java.util.ArrayList;

public class SelectionVisualLayer implements UniScreen.VisualLayer {
	
	public SelectionVisualLayer() {}
	
	public strictfp void tick(Input in, int ms, UniScreen us) {
	}
	
	public static Clr SHIP_SELECT = Clr.fromHex("c8b84f");
	public static Clr SHIP_SELECT2 = Clr.fromHex("726534");
	public static Clr SHIP_TARGET = Clr.fromHex("bb421d");
	public static Clr SHIP_TARGET2 = Clr.fromHex("613f2d");
	public static Clr TROOPS_MOVE = Clr.fromHex("6e9511");
	public static Clr TROOPS_MOVE2 = Clr.fromHex("613f2d");
	public static Clr TROOPS_BOARD = Clr.fromHex("d59b7f");
	public static Clr TROOPS_BOARD2 = Clr.fromHex("613f2d");
	
	public static strictfp void drawGridBodyOutline(MyDraw d, double zoom, GridBody sel, Clr inner, Clr outer) {
		drawGridBodyOutline(d, zoom, sel, sel.getX(), sel.getY(), inner, outer);
	}
	
	/**
	 * Outlines only the sides of solid 16-unit cells that have no solid neighbour. The width is
	 * divided by zoom. The first pass paints the outer colour at full width, and the second paints
	 * the inner colour at half width on the half nearest the body. At MEDIUM scale and zoom 2,
	 * border is 2, so the outer strip is 2 wide and the inner strip is 1 wide.
	 */
	public static strictfp void drawGridBodyOutline(MyDraw d, double zoom, GridBody sel, double selX, double selY, Clr inner, Clr outer) {
		int outlineWidth = 2;
		switch (AirshipGame.instance.currentGUIScale) {
			case SMALL: outlineWidth = 2; break;
			case MEDIUM: outlineWidth = 4; break;
			case LARGE: outlineWidth = 4; break;
		}
		double border = outlineWidth / zoom;
		Clr c = outer;

		for (int i = 0; i < 2; i++) {
			for (int y = 0; y < sel.getGridHeight(); y++) {
				for (int x = 0; x < sel.getGridWidth(); x++) {
					if (sel.solidAt(x, y)) {
						int tx = (int) selX + x * 16;
						int ty = (int) selY + y * 16;
						if (!sel.solidAt(x, y - 1)) {
							// Each strip runs past both ends of the cell by border, so that
							// adjacent edges meet at the corners.
							d.rect(c, tx - border, ty - border, 16 + border * 2, border);
						}
						if (!sel.solidAt(x, y + 1)) {
							d.rect(c, tx - border, ty + 16, 16 + border * 2, border);
						}
						if (!sel.solidAt(x - 1, y)) {
							d.rect(c, tx - border, ty - border, border, 16 + border * 2);
						}
						if (!sel.solidAt(x + 1, y)) {
							d.rect(c, tx + 16, ty - border, border, 16 + border * 2);
						}
					}
				}
			}
			border /= 2;
			c = inner;
		}

	}
	
	/**
	 * Reused on every draw to collect each distinct target once.
	 */
	private final ArrayList<Airship> multiTargets = new ArrayList<>();
	
	public strictfp void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
		if (us.combat == null) { return; }
		if (us.selectedShip == null && us.selectedLF == null && us.selectedShips.isEmpty()) { return; }
		if (us.hideUI) { return; }
		if (us.intent instanceof PlaybackIntent) { return; }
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

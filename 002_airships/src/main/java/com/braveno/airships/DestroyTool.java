/*
 * Cheat tool for combat that works on the ship under the cursor. Drawing outlines that ship and
 * sets a target cursor, a click sends a destroy command with the ship's id, and a right click or
 * Escape puts the screen back on the navigate tool.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

/** The cheat tool of combat: a click destroys the ship under the cursor (as a recorded command that marks the combat as cheated). */
public strictfp class DestroyTool extends UniScreen.Tool {
	public DestroyTool() {}

	/**
	 * Converts the screen point to world coordinates, then returns the first ship, taking sides
	 * and ships in list order, whose bounding box holds it; null if none does.
	 */
	private static Airship shipAt(UniScreen us, Pt p) {
		double x = us.screenToWorldX(p.x), y = us.screenToWorldY(p.y);
		for (Combat.Side s : us.combat.sides) {
			for (Airship a : s.ships) {
				if (Rect2D.contains(a.getX(), a.getY(), a.getBBWidth(), a.getBBHeight(), x, y)) { return a; }
			}
		}
		return null;
	}

	@Override
	public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
		Airship a = shipAt(us, click);
		if (a != null) { us.combat.giveCommand(Client.msg("destroy").put("id", us.combat.getShipID(a))); }
		// Returns true whether or not a ship was hit.
		return true;
	}

	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {
		Airship a = shipAt(us, cursor);
		d.state.setCursor(a == null ? "EMPTY_TARGET" : "FULL_TARGET", null);
		if (a == null) { return; }
		// The zoom and scroll place the outline in world space; resetTransforms undoes them for
		// whatever is drawn next.
		d.scale(us.zoom, us.zoom);
		d.shift(us.adjScrollX, us.adjScrollY);
		SelectionVisualLayer.drawGridBodyOutline(d, us.zoom, a, SelectionVisualLayer.SHIP_TARGET, SelectionVisualLayer.SHIP_TARGET2);
		d.resetTransforms();
	}

	@Override
	public String getLabel() {
		return Lang._t("Destroy_Cheat");
	}

	@Override
	public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
		us.tool = UniScreen.NAVIGATE;
		return true;
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {
		if (in.keyPressed("ESCAPE")) { us.tool = UniScreen.NAVIGATE; }
	}
}

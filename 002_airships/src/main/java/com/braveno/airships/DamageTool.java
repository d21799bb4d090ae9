/*
 * A debug tool for combat: a mouse press on a ship tile subtracts 20 hp from its module (10000
 * with Shift), and a right click makes that module explode. Draw and tick do nothing, and left
 * clicks only report the input as handled.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class DamageTool extends UniScreen.Tool {

	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {
	}

	@Override
	public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) { return true; }

	@Override
	public String getLabel() {
		return "Damage";
	}

	@Override
	public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
		if (us.combat == null) { return false; }
		Tile t = getTile(click, us);
		if (t != null) {
			t.module.explode(us.combat, true);
		}
		return true;
	}

	@Override
	public boolean mouseDown(Input in, Pt mouseDown, ScreenMode sm, UniScreen us) {
		Tile t = getTile(mouseDown, us);
		if (t != null) {
			if (in.keyDown("SHIFT")) {
				t.module.hp -= 10000;
			} else {
				t.module.hp -= 20;
			}
		}
		return true;
	}

	/**
	 * Converts the screen point to world coordinates, then to 16-unit tiles for each ship,
	 * mirroring x for flipped ships. For example, a flipped 10-tile ship at x 100 maps world x 120
	 * to tile (160 - 20) / 16 = 8. The first ship with a tile there wins.
	 */
	private Tile getTile(Pt mouseDown, UniScreen us) {
		if (us.combat == null) { return null; }
		double worldX = us.screenToWorldX(mouseDown.x), worldY = us.screenToWorldY(mouseDown.y);
		for (Combat.Side s : us.combat.sides) {
			for (Airship ship : s.ships) {
				int tileX = (int) ((ship.flipped ? ship.getWidth() * 16 - (worldX - ship.getIntX()) : (worldX - ship.getIntX())) / 16),
						tileY = (int) ((worldY - ship.getIntY()) / 16);
				Tile t = ship.tileAt(tileX, tileY);
				if (t != null) { return t; }
			}
		}
		return null;
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {
	}
	
}

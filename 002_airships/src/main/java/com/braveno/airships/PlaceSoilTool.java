/*
 * Landscape tool that adds one soil block on the surface. It costs 3 money when editing city
 * defences and is free in single-combat setup. After each placement the ground is cropped and
 * buildings or ground ships are set back onto the new surface height.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;

public strictfp class PlaceSoilTool extends GroundTool {
	/**
	 * A cell qualifies if it is air, not on the bottom row, and has a solid block below it. Inside
	 * the grid, at least one cell diagonally below must also be solid; edge columns skip that
	 * test. The bottom-row check also keeps the reads of the row below in range.
	 */
	public boolean canPlace(LandFormation ground, int cursorX, int cursorY) {
		if (cursorY == ground.grid.length - 1) { return false; }
		if (ground.grid[cursorY][cursorX] != LandBlockType.ofName("AIR")) { return false; }
		if (ground.grid[cursorY + 1][cursorX] == LandBlockType.ofName("AIR")) { return false; }
		if (cursorX == 0 || cursorX == ground.grid[0].length - 1) { return true; }
		return
				ground.grid[cursorY + 1][cursorX - 1] != LandBlockType.ofName("AIR") ||
				ground.grid[cursorY + 1][cursorX + 1] != LandBlockType.ofName("AIR");
	}
	
	@Override
	public void drawScaled(MyDraw d, UniScreen us, LandFormation ground, int cursorX, int cursorY) {
		if (canPlace(ground, cursorX, cursorY)) {
			double x = ground.x + cursorX * 16;
			double y = ground.y + cursorY * 16;
			// Same affordability test as click: free in combat setup, otherwise the city owner
			// needs at least 3 money.
			boolean allowed = us.intent instanceof SingleCombatSetupIntent || us.wm.owner(us.city).money >= 3;
			LandBlockType.ofName("SOIL").app.draw(d, x, y, 16, 16, 0, allowed ? AGame.HIGHLIGHT : AGame.FORBIDDEN, false);
		}
	}
	
	@Override
	public void drawUnscaled(MyDraw d, UniScreen us, LandFormation ground, int cursorX, int cursorY, Pt cursor) {
		if (canPlace(ground, cursorX, cursorY)) {
			boolean allowed = us.intent instanceof SingleCombatSetupIntent || us.wm.owner(us.city).money >= 3;
			d.text(allowed ? Lang._t("Place_x_Sy", LandBlockType.ofName("SOIL").getName(), 3) : "[ff9999]" + Lang._t("Place_x_Sy", LandBlockType.ofName("SOIL").getName(), 3),
					AGame.FOUNT, (int) cursor.x + 16, (int) cursor.y);
		}
	}
	
	@Override
	public boolean click(Input in, UniScreen us, LandFormation ground, int clickX, int clickY) {
		if (canPlace(ground, clickX, clickY)) {
			if (us.intent instanceof SingleCombatSetupIntent || us.wm.owner(us.city).money >= 3) {
				ground.grid[clickY][clickX] = LandBlockType.ofName("SOIL");
				// Grass under the new block turns to soil.
				if (ground.grid[clickY + 1][clickX] == LandBlockType.ofName("GRASS")) {
					ground.grid[clickY + 1][clickX] = LandBlockType.ofName("SOIL");
				}
				ground.crop();
				adjustBuildingVerticals(us);
				if (us.intent instanceof DefencesIntent) {
					// Money is deducted only under DefencesIntent.
					us.wm.owner(us.city).money -= 3;
				}
			}
		}
		return false;
	}
	
	/**
	 * Recomputes heights after the ground changes. City defences go to the ground's vertical
	 * position. In combat setup, each on-ground ship goes there minus its ground offset.
	 */
	public static void adjustBuildingVerticals(UniScreen us) {
		if (us.intent instanceof DefencesIntent) {
			for (Airship bld : us.city.getDefences()) {
				bld.y = us.city.ground.getVerticalPosition(bld, (int) bld.x, bld.flipped, false);
			}
		}
		if (us.intent instanceof SingleCombatSetupIntent) {
			for (Combat.Side side : us.combat.sides) {
				for (Airship a : side.ships) {
					if (a.type.onGround) {
						a.y = us.combat.landFormations.get(0).getVerticalPosition(a, (int) a.x, a.flipped, false) - a.groundOffset();
					}
				}
			}
		}
	}

	@Override
	public boolean rightClick(Input in, UniScreen us, LandFormation ground, int clickX, int clickY) {
		return false;
	}
	
	/**
	 * Holding the mouse down keeps placing soil, one cell per event.
	 */
	@Override public boolean mouseDown(Input in, UniScreen us, LandFormation ground, int clickX, int clickY) {
		return click(in, us, ground, clickX, clickY);
	}
	
	@Override
	public void tick(Input in, int ms, UniScreen us) {}
}

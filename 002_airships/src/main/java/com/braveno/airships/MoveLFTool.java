/*
 * Lets an editor drag one land formation to a new world position. draw() previews its solid cells
 * at the cursor, coloured by canPlace(), and click() commits the move only where canPlace() finds
 * no collision. Right-click, Escape, or leaving the editing intents returns to the navigate tool.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class MoveLFTool extends UniScreen.Tool {
	public final LandFormation lf;
	
	public MoveLFTool(LandFormation lf) {
		this.lf = lf;
	}

	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, final UniScreen us) {
		double wx = us.screenToWorldX(cursor.x);
		double wy = us.screenToWorldY(cursor.y);
		// The preview is white where the formation fits and red where it would collide.
		Clr c = canPlace(wx, wy, us.combat) ? Clr.WHITE : Clr.RED;
		for (int y = 0; y < lf.grid.length; y++) {
			for (int x = 0; x < lf.grid[0].length; x++) {
				if (lf.grid[y][x].solid) {
					// Each grid cell is 16 world units, scaled by zoom, and the grid's top-left
					// cell is drawn at the cursor.
					double x2 = cursor.x + x * 16 * us.zoom;
					double y2 = cursor.y + y * 16 * us.zoom;
					d.rect(c, x2, y2, 16 * us.zoom, 16 * us.zoom);
				}
			}
		}
	}
	
	/**
	 * Tests the spot by moving the formation there temporarily, checking it against every other
	 * formation and then against every ship, and restoring the original position before returning.
	 */
	public boolean canPlace(double x, double y, Combat combat) {
		double origX = lf.getX();
		double origY = lf.getY();
		lf.setX(x);
		lf.setY(y);
		boolean collides = false;
		for (LandFormation other : combat.landFormations) {
			if (lf != other && lf.collidesWith(other)) {
				collides = true;
				break;
			}
		}
		if (!collides) {
			for (Combat.Side side : combat.sides) {
				for (Airship ship : side.ships) {
					if (lf.collidesWith(ship)) {
						collides = true;
						break;
					}
				}
			}
		}
		lf.setX(origX);
		lf.setY(origY);
		return !collides;
	}
	
	@Override public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
		double x = us.screenToWorldX(click.x);
		double y = us.screenToWorldY(click.y);
		// On a blocked spot nothing moves and the tool stays active, so the user can try again.
		if (canPlace(x, y, us.combat)) {
			lf.setX(x);
			lf.setY(y);
			us.tool = UniScreen.NAVIGATE;
			return true;
		}
		return false;
	}

	@Override
	public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
		us.tool = UniScreen.NAVIGATE;
		return true;
	}
	
	@Override
	public void tick(Input in, int ms, UniScreen us) {
		// The tool also closes itself if the intent changes away from mission editing or
		// single-combat setup.
		if (in.keyPressed("ESCAPE") || !(us.intent instanceof EditMissionIntent || us.intent instanceof SingleCombatSetupIntent)) {
			us.tool = UniScreen.NAVIGATE;
		}
	}

	@Override
	public String getLabel() {
		return Lang._t("Move");
	}
}

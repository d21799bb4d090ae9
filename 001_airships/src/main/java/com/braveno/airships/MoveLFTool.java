/*
 * Lets an editor move a land formation to a new spot. draw previews its solid cells under the
 * cursor, white where canPlace allows the spot and red where it does not, and click moves the
 * formation only if the spot is allowed. canPlace briefly sets the formation to the candidate
 * position to test collisions, then puts it back.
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
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {
		double wx = us.screenToWorldX(cursor.x);
		double wy = us.screenToWorldY(cursor.y);
		Clr c = canPlace(wx, wy, us.combat) ? Clr.WHITE : Clr.RED;
		for (int gy = 0; gy < lf.grid.length; gy++) {
			for (int gx = 0; gx < lf.grid[0].length; gx++) {
				if (lf.grid[gy][gx].solid) {
					// Cells are 16 world units wide, scaled by zoom, and are laid out in screen
					// space starting from the cursor, which is where the formation's origin would
					// go.
					double x = cursor.x + gx * 16 * us.zoom;
					double y = cursor.y + gy * 16 * us.zoom;
					d.rect(c, x, y, 16 * us.zoom, 16 * us.zoom);
				}
			}
		}
	}
	
	public boolean canPlace(double x, double y, Combat c) {
		double origX = lf.getX();
		double origY = lf.getY();
		lf.setX(x);
		lf.setY(y);
		boolean collides = false;
		// A spot is refused if the formation overlaps any other formation or any ship of any side.
		// The formation is compared by reference so it skips itself.
		for (LandFormation other : c.landFormations) {
			if (lf == other) { continue; }
			if (lf.collidesWith(other)) {
				collides = true;
				break;
			}
		}
		if (!collides) {
			sideLoop: for (Combat.Side side : c.sides) {
				for (Airship ship : side.ships) {
					if (lf.collidesWith(ship)) {
						collides = true;
						break sideLoop;
					}
				}
			}
		}
		lf.setX(origX);
		lf.setY(origY);
		return !collides;
	}
	
	@Override
	public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
		double x = us.screenToWorldX(click.x);
		double y = us.screenToWorldY(click.y);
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
		// The tool also exits as soon as the screen leaves mission editing or single combat setup.
		if (in.keyPressed("ESCAPE") || (!(us.intent instanceof EditMissionIntent) && !(us.intent instanceof SingleCombatSetupIntent))) {
			us.tool = UniScreen.NAVIGATE;
		}
	}
	
	@Override public String getLabel() { return Lang._t("Move"); }
}

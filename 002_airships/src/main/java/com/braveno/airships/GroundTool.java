/*
 * Base for landscape tools that act on one ground grid. Each draw, click or mouse-down resolves
 * the active ground and converts the screen point to a 16-unit cell. The subclass is called only
 * when that cell lies inside the grid; otherwise nothing is drawn and the event returns false.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public abstract strictfp class GroundTool extends UniScreen.Tool {
	/**
	 * Takes the first land formation of a running combat, else the city ground, else the setup
	 * ground. A null result turns the tool off.
	 */
	public LandFormation ground(UniScreen us) {
		if (us.combat != null) {
			return us.combat.landFormations.get(0);
		}
		if (us.city != null) {
			return us.city.ground;
		}
		if (us.setupGround != null) {
			return us.setupGround;
		}
		return null;
	}
	
	public int[] groundXY(UniScreen us, LandFormation ground, Pt p) {
		// Cells are floored. For example, with ground.x 20, world x 100 gives cell 5,
		// and world x 10 gives cell -1, which falls off the grid.
		int x = (int) Math.floor((us.screenToWorldX(p.x) - ground.x) / 16.0);
		int y = (int) Math.floor((us.screenToWorldY(p.y) - ground.y) / 16.0);
		// Every row is checked against the first row's width.
		if (y < 0 || y >= ground.grid.length || x < 0 || x >= ground.grid[0].length) {
			return null;
		}
		return new int[] { x, y };
	}
	
	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, final UniScreen us) {
		LandFormation gr = ground(us);
		if (gr != null) {
			int[] gxy = groundXY(us, gr, cursor);
			if (gxy != null) {		
				// The scaled pass draws in world coordinates under the screen's zoom and scroll.
				// Transforms are reset before the unscaled pass, so its text sits at the raw
				// cursor.
				d.scale(us.zoom, us.zoom);
				d.shift(us.adjScrollX, us.adjScrollY);
				drawScaled(d, us, gr, gxy[0], gxy[1]);
				d.resetTransforms();
				drawUnscaled(d, us, gr, gxy[0], gxy[1], cursor);
			}
		}
	}
	
	public abstract void drawScaled(MyDraw d, UniScreen us, LandFormation ground, int cursorX, int cursorY);
	public abstract void drawUnscaled(MyDraw d, UniScreen us, LandFormation ground, int cursorX, int cursorY, Pt cursor);
	
	@Override
	public String getLabel() {
		return Lang._t("Landscape");
	}
	
	@Override
	public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
		LandFormation gr = ground(us);
		if (gr != null) {
			int[] gxy = groundXY(us, gr, click);
			if (gxy != null) {
				return click(in, us, gr, gxy[0], gxy[1]);
			}
		}
		return false;
	}
	
	public abstract boolean click(Input in, UniScreen us, LandFormation ground, int cursorX, int cursorY);
	
	@Override
	public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
		LandFormation gr = ground(us);
		if (gr != null) {
			int[] gxy = groundXY(us, gr, click);
			if (gxy != null) {
				return rightClick(in, us, gr, gxy[0], gxy[1]);
			}
		}
		return false;
	}
	
	public abstract boolean rightClick(Input in, UniScreen us, LandFormation ground, int cursorX, int cursorY);
	
	
	@Override
	public boolean mouseDown(Input in, Pt click, ScreenMode sm, UniScreen us) {
		LandFormation gr = ground(us);
		if (gr != null) {
			int[] gxy = groundXY(us, gr, click);
			if (gxy != null) {
				return mouseDown(in, us, gr, gxy[0], gxy[1]);
			}
		}
		return false;
	}
	
	public abstract boolean mouseDown(Input in, UniScreen us, LandFormation ground, int cursorX, int cursorY);
}

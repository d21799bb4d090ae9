/*
 * Landscape tool that turns a removable block back into air. It charges the block's removeCost
 * under DefencesIntent and nothing in single-combat setup.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;

public strictfp class RemoveGroundTool extends GroundTool {
	/**
	 * Only the top solid block of a column can go, and a removeCost of 0 makes a block fixed. For
	 * example, a block at row 3 with air in rows 0 to 2 is returned. The same block with any solid
	 * block at row 1 gives null.
	 */
	public LandBlockType getBlockToRemove(LandFormation ground, int x, int y) {
		LandBlockType lbt = ground.grid[y][x];
		if (lbt.removeCost == 0) { return null; }
		for (int y2 = 0; y2 < y; y2++) {
			if (ground.grid[y2][x] != LandBlockType.ofName("AIR")) { return null; }
		}
		return lbt;
	}
	
	@Override
	public void drawScaled(MyDraw d, UniScreen us, LandFormation ground, int cursorX, int cursorY) {
		LandBlockType lbt = getBlockToRemove(ground, cursorX, cursorY);
		if (lbt != null) {
			boolean allowed = us.intent instanceof SingleCombatSetupIntent || us.wm.owner(us.city).money >= lbt.removeCost;
			double x = ground.x + cursorX * 16;
			double y = ground.y + cursorY * 16;
			// The remove icon is tinted red when the cost cannot be paid.
			d.blit(EditPalettePanel.REMOVE, allowed ? Clr.WHITE : Clr.RED, x, y);
		}
	}
	
	@Override
	public void drawUnscaled(MyDraw d, UniScreen us, LandFormation ground, int cursorX, int cursorY, Pt cursor) {
		LandBlockType lbt = getBlockToRemove(ground, cursorX, cursorY);
		if (lbt != null) {
			boolean allowed = us.intent instanceof SingleCombatSetupIntent || us.wm.owner(us.city).money >= lbt.removeCost;
			// The price appears in the label only when it cannot be paid.
			d.text(allowed ? Lang._t("Remove_x", lbt.getName()) : "[ff9999]" + Lang._t("Remove_x_Sy", lbt.getName(), lbt.removeCost),
					AGame.FOUNT, (int) cursor.x + 16, (int) cursor.y);
		}
	}
	
	@Override
	public boolean click(Input in, UniScreen us, LandFormation ground, int clickX, int clickY) {
		LandBlockType lbt = getBlockToRemove(ground, clickX, clickY);
		if (lbt != null) {
			if (us.intent instanceof SingleCombatSetupIntent || us.wm.owner(us.city).money >= lbt.removeCost) {
				ground.grid[clickY][clickX] = LandBlockType.ofName("AIR");
				// Cropping, re-seating and the charge follow the edit, as in PlaceSoilTool.
				ground.crop();
				PlaceSoilTool.adjustBuildingVerticals(us);
				if (us.intent instanceof DefencesIntent) {
					us.wm.owner(us.city).money -= lbt.removeCost;
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean rightClick(Input in, UniScreen us, LandFormation ground, int clickX, int clickY) {
		return false;
	}
	
	@Override public boolean mouseDown(Input in, UniScreen us, LandFormation ground, int clickX, int clickY) {
		return click(in, us, ground, clickX, clickY);
	}
	
	@Override
	public void tick(Input in, int ms, UniScreen us) {}
}

/*
 * Editor tool that places its block type on land formations, or removes blocks when the type is
 * AIR. canPlace decides for each target tile and placeCost prices it. drawScaled and drawUnscaled
 * preview the result, and click, mouseDown and rightClick route into place, which changes grids,
 * charges money under DefencesIntent and can start a new 1x1 formation in empty space. Under
 * EditMissionIntent or SingleCombatSetupIntent the tool passes canPlaceAnywhere as true, which
 * relaxes several placement rules; under any other intent except DefencesIntent, tick switches
 * back to navigation.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;

import java.util.ArrayList;

public strictfp class PlaceLandBlockTool extends LandFormationTool {
	public LandBlockType type;
	
	@Override public String getLabel() {
		if (type == LandBlockType.ofName("AIR")) { return Lang._t("Remove"); }
		return Lang._t("Place_x", type.getName());
	}
	
	public PlaceLandBlockTool(LandBlockType type) {
		this.type = type;
	}
	
	/**
	 * Bedrock is never changed. A removal needs a non-empty tile with at least one empty or AIR
	 * neighbour on its four sides, so only exposed blocks can go. A placement is refused over
	 * explicit AIR for non-overhanging types, and also under an opaque block unless
	 * canPlaceAnywhere. Outside those cases it needs canPlaceAnywhere, an overhanging type, or
	 * solid blocks at both diagonals below.
	 */
	public boolean canPlace(LFTarget lft, boolean canPlaceAnywhere) {
		if (lft == null) { return false; }
		LandBlockType lbt = lft.lf.typeAt(lft.x, lft.y);
		if (lbt == LandBlockType.ofName("BEDROCK")) { return false; }
		// For a mobile formation at world x 40, column 3 gives 40 + 48 = 88, below 100, so the
		// tile is refused.
		if (!lft.lf.immobile && !canPlaceAnywhere && lft.lf.getX() + lft.x * 16 < 100.0) { return false; }
		LandBlockType air = LandBlockType.ofName("AIR");
		if (type == air) {
			if (lbt == null || lbt == air) { return false; }
			return
					lft.lf.typeAt(lft.x - 1, lft.y) == null || lft.lf.typeAt(lft.x - 1, lft.y) == air ||
					lft.lf.typeAt(lft.x + 1, lft.y) == null || lft.lf.typeAt(lft.x + 1, lft.y) == air ||
					lft.lf.typeAt(lft.x, lft.y - 1) == null || lft.lf.typeAt(lft.x, lft.y - 1) == air ||
					lft.lf.typeAt(lft.x, lft.y + 1) == null || lft.lf.typeAt(lft.x, lft.y + 1) == air;
		}
		
		if (!type.canOverhang && lft.lf.typeAt(lft.x, lft.y + 1) == LandBlockType.ofName("AIR")) {
			return false;
		}
		
		if (!canPlaceAnywhere && lft.lf.typeAt(lft.x, lft.y - 1) != null && lft.lf.typeAt(lft.x, lft.y - 1).opaque) {
			return false;
		}
		// Immobile formations only accept tiles inside their grid, and their two edge columns need
		// no diagonal support.
		if (lft.lf.immobile && (lft.y >= lft.lf.grid.length || lft.x < 0 || lft.x >= (lft.lf.grid[0].length))) {
			return false;
		}
		if (lft.lf.immobile && (lft.x == 0 || lft.x == lft.lf.grid[0].length - 1)) {
			return true;
		}
		
		return canPlaceAnywhere || type.canOverhang ||
				(lft.lf.typeAt(lft.x - 1, lft.y + 1) != null && lft.lf.typeAt(lft.x + 1, lft.y + 1) != null &&
				lft.lf.typeAt(lft.x - 1, lft.y + 1).solid && lft.lf.typeAt(lft.x + 1, lft.y + 1).solid);
	}
	
	/**
	 * Only targets that pass canPlace add to the total.
	 */
	public int placeCost(ArrayList<LFTarget> lfts, boolean canPlaceAnywhere) {
		int c = 0;
		for (LFTarget t : lfts) {
			if (canPlace(t, canPlaceAnywhere)) {
				c += placeCost(t);
			}
		}
		return c;
	}
	
	public int placeCost(LFTarget lft) {
		LandBlockType replacing = lft.lf.typeAt(lft.x, lft.y);
		// Re-placing the same type is free; otherwise the cost is the new type's addCost plus the
		// old block's removeCost, e.g. 5 + 2 = 7.
		if (replacing == type) { return 0; }
		return type.addCost + (replacing == null ? 0 : replacing.removeCost);
	}
	
	/**
	 * Refuses points outside the world area, then probes a 7x7 pattern of 16-unit steps, up to 48
	 * units each way, and refuses if any probe hits an existing formation.
	 */
	public boolean freeToPlaceNewFloater(UniScreen us, double wx, double wy) {
		if (!(wx > -3200.0 && wx < 3200.0 && wy < 512.0)) { return false; }
		for (int dy = -3; dy < 4; dy++) {
			for (int dx = -3; dx < 4; dx++) {
				if (!target(us, new Pt(us.worldToScreenX(wx + dx * 16), us.worldToScreenY(wy + dy * 16))).isEmpty()) {
					return false;
				}
			}
		}
		return true;
	}
	
	@Override public void drawScaled(MyDraw d, UniScreen us, ArrayList<LFTarget> lfts, Pt cursor) {
		for (LFTarget lft : lfts) {
			if (canPlace(lft, us.intent instanceof EditMissionIntent || us.intent instanceof SingleCombatSetupIntent)) {
				double x = lft.lf.getX() + lft.x * 16;
				double y = lft.lf.getY() + lft.y * 16;
				// The money check here uses each tile's own cost, while drawUnscaled compares the
				// total of all targets.
				boolean allowed = us.intent instanceof SingleCombatSetupIntent || us.intent instanceof EditMissionIntent ||
						(us.intent instanceof DefencesIntent && us.wm.owner(us.city).getMoney() >= placeCost(lft));
				if (type.app != null) {
					type.app.draw(d, x, y, 16.0, 16.0, 0, (allowed ? AGame.HIGHLIGHT : AGame.FORBIDDEN), false);
				} else if (type == LandBlockType.ofName("AIR")) {
					d.blit(EditPalettePanel.REMOVE, (allowed ? AGame.HIGHLIGHT : AGame.FORBIDDEN), x, y);
				}
			}
		}
		
		// The 8-unit offset centres the 16-unit ghost block on the cursor.
		if (lfts.isEmpty() && us.intent instanceof EditMissionIntent && type != LandBlockType.ofName("AIR")) {
			double worldX = us.screenToWorldX(cursor.x) - 8.0;
			double worldY = us.screenToWorldY(cursor.y) - 8.0;
			if (freeToPlaceNewFloater(us, worldX, worldY)) {
				if (type.app != null) {
					type.app.draw(d, worldX, worldY, 16.0, 16.0, 0, AGame.HIGHLIGHT, false);
				}
			}
		}
	}
	
	@Override public void drawUnscaled(MyDraw d, UniScreen us, ArrayList<LFTarget> lfts, Pt cursor) {
		boolean canPlaceAny = false;
		for (LFTarget lft : lfts) {
			canPlaceAny |= canPlace(lft, us.intent instanceof EditMissionIntent || us.intent instanceof SingleCombatSetupIntent);
		}
		int placeCost = placeCost(lfts, us.intent instanceof EditMissionIntent || us.intent instanceof SingleCombatSetupIntent);
		if (canPlaceAny) {
			boolean allowed = us.intent instanceof SingleCombatSetupIntent || us.intent instanceof EditMissionIntent ||
					(us.intent instanceof DefencesIntent && us.wm.owner(us.city).getMoney() >= placeCost);
			// A single removal names the block being removed rather than the tool's type.
			if (type == LandBlockType.ofName("AIR") && lfts.size() == 1) {
				LFTarget lft = lfts.get(0);
				d.text(allowed ? Lang._t("Remove_x_Sy", lft.lf.typeAt(lft.x, lft.y).getName(), placeCost) : MyDraw.ERROR_C + Lang._t("Remove_x_Sy", lft.lf.typeAt(lft.x, lft.y).getName(), placeCost(lft)), AGame.FOUNT, (int) cursor.x + 16, (int) cursor.y);
			} else {
				d.text(allowed ? Lang._t("Place_x_Sy", type.getName(), placeCost) : MyDraw.ERROR_C + Lang._t("Place_x_Sy", type.getName(), placeCost), AGame.FOUNT, (int) cursor.x + 16, (int) cursor.y);
			}
		} else if (lfts.isEmpty() && us.intent instanceof EditMissionIntent && type != LandBlockType.ofName("AIR")) {
			double worldX = us.screenToWorldX(cursor.x) - 8.0;
			double worldY = us.screenToWorldY(cursor.y) - 8.0;
			if (freeToPlaceNewFloater(us, worldX, worldY)) {
				d.text(Lang._t("Place_x_Sy", type.getName(), type.addCost), AGame.FOUNT, (int) cursor.x + 16, (int) cursor.y);
			}
		}
	}
	
	@Override public boolean click(Input in, UniScreen us, ArrayList<LFTarget> lfts, Pt click) {
		LandscapeEditorPanel lep = us.panel(LandscapeEditorPanel.class);
		// Clicks inside the landscape editor panel's area are left to the panel.
		if (click.x < MyDraw.SIDE_CLEARANCE + lep.width && click.y < MyDraw.TOP_BAR_H + MyDraw.UI_SPACING + lep.height) {
			return false;
		}
		return place(in, us, lfts, click, true);
	}
	
	private boolean place(Input in, UniScreen us, ArrayList<LFTarget> lfts, Pt click, boolean canCreateNew) {
		// Marks the mission modified and bumps the landscape version even when no tile ends up
		// changing.
		if (us.intent instanceof EditMissionIntent) { ((EditMissionIntent) us.intent).modified(); }
		if (us.city != null) { us.city.landscapeVersion++; }
		for (LFTarget lft : lfts) {
			// Money is checked per tile against the balance left after earlier tiles were charged,
			// so later tiles in the same call can be skipped.
			if (canPlace(lft, us.intent instanceof EditMissionIntent || us.intent instanceof SingleCombatSetupIntent) && (us.intent instanceof SingleCombatSetupIntent || us.intent instanceof EditMissionIntent ||
					(us.intent instanceof DefencesIntent && us.wm.owner(us.city).getMoney() >= placeCost(lft)))) {
				int placeCost = placeCost(lft);
				LandBlockType below = lft.lf.typeAt(lft.x, lft.y + 1);
				// Soil replaces the block below when an opaque block lands on a non-opaque one, or
				// when the block below is the landscape's grass or one of its special grasses.
				if (below != null && (
						(!below.opaque && type.opaque) ||
						below == lft.lf.landscapeType.grass ||
						lft.lf.landscapeType.specialGrasses.contains(below)))
				{
					// The block below the changed tile turns into soil.
					lft.lf.grid[lft.y + 1][lft.x] = lft.lf.landscapeType.soil;
				}
				lft.lf.setTileType(type, lft.x, lft.y);
				// A formation left with no rows is removed from the scene.
				if (lft.lf.grid.length == 0) { destroyLandFormation(us, lft.lf); }
				adjustBuildingVerticals(us);
				if (us.intent instanceof DefencesIntent) {
					us.wm.owner(us.city).setMoney(us.wm.owner(us.city).getMoney() - placeCost);
				}
			}
		}
		// Only a press, not a drag through mouseDown, can start a new formation in empty space.
		if (canCreateNew && lfts.isEmpty() && (us.intent instanceof EditMissionIntent || us.intent instanceof SingleCombatSetupIntent) && type != LandBlockType.ofName("AIR")) {
			double worldX = us.screenToWorldX(click.x) - 8.0;
			double worldY = us.screenToWorldY(click.y) - 8.0;
			if (freeToPlaceNewFloater(us, worldX, worldY)) {
				LandFormation lf = new LandFormation(worldX, worldY, 1, 1, us.landscapeType());
				lf.grid[0][0] = type;
				createLandFormation(us, lf);
				adjustBuildingVerticals(us);
				if (us.intent instanceof DefencesIntent) {
					us.wm.owner(us.city).setMoney(us.wm.owner(us.city).getMoney() - type.addCost);
				}
			}
		}
		return false;
	}
	
	/**
	 * Re-seats defence buildings on the city ground, or ground ships on the first combat
	 * formation, after the terrain changed.
	 */
	public static void adjustBuildingVerticals(UniScreen us) {
		if (us.intent instanceof DefencesIntent) {
			for (Airship bld : us.city.getDefences()) {
				bld.setY(us.city.ground.getVerticalPosition(bld, (int) bld.getX(), bld.flipped, false));
			}
		}
		if (us.intent instanceof SingleCombatSetupIntent || us.intent instanceof EditMissionIntent) {
			for (Combat.Side side : us.combat.sides) {
				for (Airship a : side.ships) {
					if (a.type.onGround) {
						a.setY(us.combat.landFormations.get(0).getVerticalPosition(a, (int) a.getX(), a.flipped, false) - a.groundOffset());
					}
				}
			}
		}
	}
	
	@Override public boolean rightClick(Input in, UniScreen us, ArrayList<LFTarget> lfts, Pt click) {
		if (us.intent instanceof EditMissionIntent) { ((EditMissionIntent) us.intent).modified(); }
		LandscapeEditorPanel lep = us.panel(LandscapeEditorPanel.class);
		if (click.x < MyDraw.SIDE_CLEARANCE + lep.width && click.y < MyDraw.TOP_BAR_H + MyDraw.UI_SPACING + lep.height) {
			return false;
		}
		// Borrows click with AIR as the type and restores the original afterwards, so the tool
		// keeps its selected block.
		LandBlockType orig = type;
		type = LandBlockType.ofName("AIR");
		boolean result = click(in, us, lfts, click);
		type = orig;
		return result;
	}
	
	@Override public boolean mouseDown(Input in, UniScreen us, ArrayList<LFTarget> lfts, Pt click) {
		LandscapeEditorPanel lep = us.panel(LandscapeEditorPanel.class);
		if (click.x < MyDraw.SIDE_CLEARANCE + lep.width && click.y < MyDraw.TOP_BAR_H + MyDraw.UI_SPACING + lep.height) {
			return false;
		}
		// Button 1 places while dragging; other buttons remove via rightClick.
		return (in.mouseDownButton() == 1) ?
				place(in, us, lfts, click, false) :
				rightClick(in, us, lfts, click);
	}
	
	@Override public void tick(Input in, int ms, UniScreen us) {
		if (!(us.intent instanceof SingleCombatSetupIntent) && !(us.intent instanceof EditMissionIntent) && !(us.intent instanceof DefencesIntent)) {
			us.tool = UniScreen.NAVIGATE;
		}
	}
}

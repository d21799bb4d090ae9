/*
 * Edits landscape blocks in the defences editor, the mission editor and single-combat setup.
 * Placing the AIR type removes blocks. canPlace decides per target tile whether the edit is legal,
 * and placeCost prices it. The draw methods use both to tint previews and show a label. place
 * applies legal, affordable edits, turns covered grass into soil, re-seats buildings or ground
 * ships with adjustBuildingVerticals, and charges money only in the defences editor. In the two
 * editor intents, clicking empty sky can also start a new one-block formation.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;

import java.util.ArrayList;

public strictfp class PlaceLandBlockTool extends LandFormationTool {
	public LandBlockType type;

	@Override
	public String getLabel() {
		if (type == LandBlockType.ofName("AIR")) return Lang._t("Remove");
		return Lang._t("Place_x",
			type.getName()
		);
	}

	public PlaceLandBlockTool(LandBlockType type) {
		this.type = type;
	}

	/**
	 * Passing true for canPlaceAnywhere skips the left-edge limit, the no-block-above rule and the
	 * support rule.
	 */
	public boolean canPlace(LFTarget lft, boolean canPlaceAnywhere) {
		if (lft == null) return false;
		LandBlockType lbt = lft.lf.typeAt(lft.x, lft.y);
		if (lbt == LandBlockType.ofName("BEDROCK")) return false;
		// On mobile formations, blocks whose world x is under 100 are refused. For example, a
		// formation at x 40 rejects column 3 (40 + 48 = 88).
		if (!lft.lf.immobile && !canPlaceAnywhere && lft.lf.getX() + lft.x * 16 < 100) return false;
		LandBlockType air = LandBlockType.ofName("AIR");
		if (type == air) {
			// Removal needs a real block with at least one orthogonal neighbour that is empty or
			// air, so only exposed surface blocks can be dug out.
			if (lbt == null || lbt == air) return false;
			return lft.lf.typeAt(lft.x - 1, lft.y) == null || lft.lf.typeAt(lft.x - 1, lft.y) == air ||
				lft.lf.typeAt(lft.x + 1, lft.y) == null || lft.lf.typeAt(lft.x + 1, lft.y) == air ||
				lft.lf.typeAt(lft.x, lft.y - 1) == null || lft.lf.typeAt(lft.x, lft.y - 1) == air ||
				lft.lf.typeAt(lft.x, lft.y + 1) == null || lft.lf.typeAt(lft.x, lft.y + 1) == air;
		}
		if (!type.canOverhang && lft.lf.typeAt(lft.x, lft.y + 1) == LandBlockType.ofName("AIR")) return false;
		if (!canPlaceAnywhere && lft.lf.typeAt(lft.x, lft.y - 1) != null && lft.lf.typeAt(lft.x, lft.y - 1).opaque) return false;
		if (lft.lf.immobile && (lft.y >= lft.lf.grid.length || lft.x < 0 || lft.x >= lft.lf.grid[0].length)) return false;
		// The first and last columns of an immobile formation skip the diagonal support check.
		if (lft.lf.immobile && (lft.x == 0 || lft.x == lft.lf.grid[0].length - 1)) return true;
		// Otherwise the block must rest on solid blocks diagonally below on both sides, unless its
		// type can overhang.
		return canPlaceAnywhere || type.canOverhang || (lft.lf.typeAt(lft.x - 1, lft.y + 1) != null && lft.lf.typeAt(lft.x + 1, lft.y + 1) != null	&& lft.lf.typeAt(lft.x - 1, lft.y + 1).solid && lft.lf.typeAt(lft.x + 1, lft.y + 1).solid);
	}

	/**
	 * Targets that fail canPlace add nothing to the total.
	 */
	public int placeCost(ArrayList<LFTarget> lfts, boolean canPlaceAnywhere) {
		int c = 0;
		for (LFTarget t : lfts) {
			if (canPlace(t, canPlaceAnywhere)) c += placeCost(t);
		}
		return c;
	}

	/**
	 * Re-placing the same type is free. Otherwise the cost is the new block's add cost plus the
	 * old block's remove cost, so addCost 5 over a block with removeCost 3 costs 8.
	 */
	public int placeCost(LFTarget lft) {
		LandBlockType replacing = lft.lf.typeAt(lft.x, lft.y);
		if (replacing == type) return 0;
		return type.addCost + (replacing == null ? 0 : replacing.removeCost);
	}

	public boolean freeToPlaceNewFloater(UniScreen us, double wx, double wy) {
		// A new floater is only allowed within 3200 world units either side of the origin and
		// above y 512. It also needs a clear 7x7 block area, and each cell is tested through the
		// screen-space targeting that clicks use.
		if (wx > -200 * 16 & wx < 200 * 16 && wy < 512) {
			for (int dy = -3; dy < 4; ++dy) {
				for (int dx = -3; dx < 4; ++dx) {
					if (!target(us, new Pt(us.worldToScreenX(wx + dx * 16), us.worldToScreenY(wy + dy * 16))).isEmpty()) return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void drawScaled(MyDraw d, UniScreen us, ArrayList<LFTarget> lfts, Pt cursor) {
		for (LFTarget lft : lfts) {
			// The editor intents pass true, so their placement rules are looser.
			if (canPlace(lft, us.intent instanceof EditMissionIntent || us.intent instanceof SingleCombatSetupIntent)) {
				double x = lft.lf.getX() + lft.x * 16;
				double y = lft.lf.getY() + lft.y * 16;
				// The editor intents are always allowed; in the defences editor the owner must
				// afford this single tile.
				boolean allowed = us.intent instanceof SingleCombatSetupIntent || us.intent instanceof EditMissionIntent || (us.intent instanceof DefencesIntent && us.wm.owner(us.city).money >= placeCost(lft));
				if (type.app != null) {
					type.app.draw(d, x, y, 16, 16, 0, allowed ? AGame.HIGHLIGHT : AGame.FORBIDDEN, false);
				} else if (type == LandBlockType.ofName("AIR")) {
					d.blit(EditPalettePanel.REMOVE, allowed ? AGame.HIGHLIGHT : AGame.FORBIDDEN, x, y);
				}
			}
		}
		if (lfts.isEmpty() && us.intent instanceof EditMissionIntent && (type != LandBlockType.ofName("AIR"))) {
			// Subtracting 8 centres the 16-unit block on the cursor; place uses the same offset.
			double worldX = us.screenToWorldX(cursor.x) - 8;
			double worldY = us.screenToWorldY(cursor.y) - 8;
			if (freeToPlaceNewFloater(us, worldX, worldY) && type.app != null) {
				type.app.draw(d, worldX, worldY, 16, 16, 0, AGame.HIGHLIGHT, false);
			}
		}
	}

	@Override
	public void drawUnscaled(MyDraw d, UniScreen us, ArrayList<LFTarget> lfts, Pt cursor) {
		boolean canPlaceAny = false;
		for (LFTarget lft : lfts) {
			canPlaceAny |= canPlace(lft, us.intent instanceof EditMissionIntent || us.intent instanceof SingleCombatSetupIntent);
		}
		int placeCost = placeCost(lfts, us.intent instanceof EditMissionIntent || us.intent instanceof SingleCombatSetupIntent);
		if (canPlaceAny) {
			boolean allowed = us.intent instanceof SingleCombatSetupIntent || us.intent instanceof EditMissionIntent || (us.intent instanceof DefencesIntent && us.wm.owner(us.city).money >= placeCost);
			// The block's name is shown only when exactly one tile is being removed; otherwise the
			// generic label with the summed cost is used.
			if (type == LandBlockType.ofName("AIR") && lfts.size() == 1) {
				LFTarget lft = lfts.get(0);
				d.text(allowed ? Lang._t("Remove_x_Sy", lft.lf.typeAt(lft.x, lft.y).getName(), placeCost)
					: (MyDraw.ERROR_C + Lang._t("Remove_x_Sy", lft.lf.typeAt(lft.x, lft.y).getName(), placeCost(lft))),
					AGame.FOUNT, (int) cursor.x + 16, (int) cursor.y);
			} else {
				d.text(allowed ? Lang._t("Place_x_Sy", type.getName(), placeCost)
					: (MyDraw.ERROR_C + Lang._t("Place_x_Sy", type.getName(), placeCost)),
					AGame.FOUNT, (int) cursor.x + 16, (int) cursor.y);
			}
		} else {
			if (lfts.isEmpty() && us.intent instanceof EditMissionIntent && (type != LandBlockType.ofName("AIR"))) {
				double worldX = us.screenToWorldX(cursor.x) - 8;
				double worldY = us.screenToWorldY(cursor.y) - 8;
				if (freeToPlaceNewFloater(us, worldX, worldY)) {
					d.text(Lang._t("Place_x_Sy", type.getName(), type.addCost),
						AGame.FOUNT, (int) cursor.x + 16, (int) cursor.y);
				}
			}
		}
	}

	@Override
	public boolean click(Input in, UniScreen us, ArrayList<LFTarget> lfts, Pt click) {
		LandscapeEditorPanel lep = us.panel(LandscapeEditorPanel.class);
		// Clicks inside the top-left area covered by the landscape editor panel are ignored.
		if (click.x < MyDraw.SIDE_CLEARANCE + lep.width && click.y < MyDraw.TOP_BAR_H + MyDraw.UI_SPACING + lep.height) return false;
		return place(in, us, lfts, click, true);
	}

	private boolean place(Input in, UniScreen us, ArrayList<LFTarget> lfts, Pt click, boolean canCreateNew) {
		// The mission is marked modified before anything is checked, even if no tile changes.
		if (us.intent instanceof EditMissionIntent) ((EditMissionIntent) us.intent).modified();
		
		for (LFTarget lft : lfts) {
			// Affordability is checked per tile against the current balance, so money spent on
			// earlier tiles in the same list counts against later ones.
			if (canPlace(lft, us.intent instanceof EditMissionIntent || us.intent instanceof SingleCombatSetupIntent) && (us.intent instanceof SingleCombatSetupIntent || us.intent instanceof EditMissionIntent || (us.intent instanceof DefencesIntent && us.wm.owner(us.city).money >= placeCost(lft)))) {
				// The cost is taken before the tile changes, because placeCost reads the block
				// being replaced.
				int placeCost = placeCost(lft);
				LandBlockType below = lft.lf.typeAt(lft.x, lft.y + 1);
				// Grass, or a non-opaque block beneath a new opaque one, is turned into the
				// landscape's soil.
				if (below != null && ((!below.opaque && type.opaque) || (below == lft.lf.landscapeType.grass) || lft.lf.landscapeType.specialGrasses.contains(below))) {
					lft.lf.grid[lft.y + 1][lft.x] = lft.lf.landscapeType.soil;
				}
				lft.lf.setTileType(type, lft.x, lft.y);
				// A formation whose grid has shrunk to nothing is removed from the scene.
				if (lft.lf.grid.length == 0) destroyLandFormation(us, lft.lf);
				adjustBuildingVerticals(us);
				if (us.intent instanceof DefencesIntent) us.wm.owner(us.city).money -= placeCost;
			}
		}
		// canCreateNew is false during drags, so only a discrete click can start a new floater.
		if (canCreateNew && lfts.isEmpty() && (us.intent instanceof EditMissionIntent || us.intent instanceof SingleCombatSetupIntent) && (type != LandBlockType.ofName("AIR"))) {
			double worldX = us.screenToWorldX(click.x) - 8;
			double worldY = us.screenToWorldY(click.y) - 8;
			if (freeToPlaceNewFloater(us, worldX, worldY)) {
				LandFormation lf = new LandFormation(worldX, worldY, 1, 1, us.landscapeType());
				lf.grid[0][0] = type;
				createLandFormation(us, lf);
				adjustBuildingVerticals(us);
				if (us.intent instanceof DefencesIntent) us.wm.owner(us.city).money -= type.addCost;
			}
		}
		// Returns false in every case.
		return false;
	}

	/**
	 * After terrain changes, defence buildings are re-seated on the city ground. In combat
	 * editors, ground ships are re-seated on the first land formation, less their ground offset.
	 */
	public static void adjustBuildingVerticals(UniScreen us) {
		if (us.intent instanceof DefencesIntent) for (Airship bld : us.city.getDefences()) {
			bld.setY(us.city.ground.getVerticalPosition(bld, (int) bld.getX(), bld.flipped, false));
		}
		if (us.intent instanceof SingleCombatSetupIntent || us.intent instanceof EditMissionIntent) {
			for (Combat.Side side : us.combat.sides) {
				for (Airship a : side.ships) {
					if (a.type.onGround) a.setY(us.combat.landFormations.get(0).getVerticalPosition(a, (int) a.getX(), a.flipped, false) - a.groundOffset());
				}
			}
		}
	}

	@Override
	public boolean rightClick(Input in, UniScreen us, ArrayList<LFTarget> lfts, Pt click) {
		if (us.intent instanceof EditMissionIntent) ((EditMissionIntent) us.intent).modified();
		LandscapeEditorPanel lep = us.panel(LandscapeEditorPanel.class);
		if (click.x < MyDraw.SIDE_CLEARANCE + lep.width && click.y < MyDraw.TOP_BAR_H + MyDraw.UI_SPACING + lep.height) return false;
		LandBlockType orig = type;
		// Right-click reuses click with AIR as the type, and the original type is restored
		// afterwards so the tool keeps its selection.
		type = LandBlockType.ofName("AIR");
		boolean result = click(in, us, lfts, click);
		type = orig;
		return result;
	}

	@Override
	public boolean mouseDown(Input in, UniScreen us, ArrayList<LFTarget> lfts, Pt click) {
		LandscapeEditorPanel lep = us.panel(LandscapeEditorPanel.class);
		if (click.x < MyDraw.SIDE_CLEARANCE + lep.width && click.y < MyDraw.TOP_BAR_H + MyDraw.UI_SPACING + lep.height) return false;
		// When mouseDownButton reports 1, dragging places blocks without creating floaters; any
		// other button removes blocks.
		return in.mouseDownButton() == 1 ? place(in, us, lfts, click, false) : rightClick(in, us, lfts, click);
	}
	
	@Override
	public void tick(Input in, int ms, UniScreen us) {
		// Outside the three supported intents the tool hands control back to navigation.
		if (!(us.intent instanceof SingleCombatSetupIntent) && !(us.intent instanceof EditMissionIntent) && !(us.intent instanceof DefencesIntent)) {
			us.tool = UniScreen.NAVIGATE;
		}
	}
}

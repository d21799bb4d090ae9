/*
 * Side panel for placing land blocks, shown only when enabled and while defending, setting up a
 * single combat or editing a mission. draw rebuilds a scrolling list of placeable block types each
 * frame. In the mission editor and single-combat setup it also shows a column of brush-size
 * toggles. Clicking a row installs a PlaceLandBlockTool for that type. draw also records the
 * screen and window size, which tick, doScroll and row drawing rely on, so draw must have run for
 * them to act on the panel's real area.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

import org.newdawn.slick.Graphics;

public class LandscapeEditorPanel implements UniScreen.InfoPanel, ScrollBar.ScrollElementAdapter<LandBlockType> {
	public boolean enabled = false;
	public boolean doRemoveTool = false;
	public int height;
	public int width;
	/**
	 * Brush edge lengths offered as toggles; the widest label sets the second column's width.
	 */
	public static final int[] SIZES = new int[] { 1, 2, 3, 5, 7, 9, 15 };
	private final ScrollBar lbtsb = new ScrollBar();
	private UniScreen us;

	@Override
	public strictfp void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		this.us = us;
		if (us.hideUI) { return; }
		if (!enabled || !(us.intent instanceof DefencesIntent || us.intent instanceof SingleCombatSetupIntent || us.intent instanceof EditMissionIntent)) { return; }
		int x = MyDraw.SIDE_CLEARANCE;
		int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		int col1W = 100;
		// The first column is at least 100 wide, or the widest "Place" label plus the 16-pixel
		// icon and spacing, whichever is larger.
		for (LandBlockType lbt : Loadable.all(LandBlockType.class)) {
			// A type is listed if it can always be placed, or if it is allowed in the mission
			// editor and the screen is in the mission editor or single-combat setup. The same
			// filter builds the list below.
			if (!lbt.canPlace && (!lbt.canPlaceInMissionEditor || !(us.intent instanceof EditMissionIntent) && !(us.intent instanceof SingleCombatSetupIntent))) { continue; }
			col1W = StrictMath.max(col1W, 16 + MyDraw.SCROLL_EL_SPACING + (int) d.textSize(Lang._t("Place_x", lbt.getName()), AGame.FOUNT).x);
		}
		col1W += MyDraw.PANEL_INSET * 2 + ScrollBar.SCROLL_BAR_W;
		int col2W = 60;
		for (int sz : SIZES) {
			col2W = StrictMath.max(col2W, d.tw(sz + "x" + sz));
		}
		
		int w = col1W + MyDraw.WINDOW_INSET * 2;
		if (us.intent instanceof EditMissionIntent || us.intent instanceof SingleCombatSetupIntent) {
			w += col2W + MyDraw.UI_SPACING;
		}
		// The window is at least a third of the screen tall. Its row count uses all seven sizes
		// only in the mission editor and one row otherwise.
		int h = StrictMath.max(sm.height / 3, (us.intent instanceof EditMissionIntent ? SIZES.length : 1) * (MyDraw.BUTTON_H + MyDraw.UI_SPACING) - MyDraw.UI_SPACING) + MyDraw.WINDOW_INSET * 2;
		// Kept for tick and doScroll, which have no drawing context to recompute them.
		height = h;
		width = w;
		
		d.drawWindow(x, y, w, h);
		
		x += MyDraw.WINDOW_INSET;
		y += MyDraw.WINDOW_INSET;
		w -= MyDraw.WINDOW_INSET * 2;
		h -= MyDraw.WINDOW_INSET * 2;
		
		ArrayList<LandBlockType> l = new ArrayList<LandBlockType>();
		for (LandBlockType lbt : Loadable.all(LandBlockType.class)) {
			if (!lbt.canPlace && (!lbt.canPlaceInMissionEditor || !(us.intent instanceof EditMissionIntent) && !(us.intent instanceof SingleCombatSetupIntent))) { continue; }
			l.add(lbt);
		}
		
		lbtsb.draw(d, x, y, col1W, h, l, this);
		
		if (us.intent instanceof EditMissionIntent || us.intent instanceof SingleCombatSetupIntent) {
			x += col1W + MyDraw.UI_SPACING;
			y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING + MyDraw.WINDOW_INSET;
			for (final int sz : SIZES) {
				// A toggle only changes the size of an existing block tool, so with no block tool
				// selected the click does nothing. The toggle shows as on when the current tool's
				// size matches.
				d.toggle(x, y, col2W, sz + "x" + sz, null, new InputRunnable() { public void run(Input in) {
					if (us.tool instanceof PlaceLandBlockTool) {
						((PlaceLandBlockTool) us.tool).size = sz;
					}
				}}, (us.tool instanceof PlaceLandBlockTool && ((PlaceLandBlockTool) us.tool).size == sz), true);
				y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
		}
	}

	@Override
	public strictfp void tick(Input in, int ms, UniScreen us) {
		// Escape only marks the tool for removal; it becomes navigate on the next tick. Until
		// then, other code checking for the navigate tool in this tick still sees the old tool.
		if (doRemoveTool) {
			us.tool = UniScreen.NAVIGATE;
			doRemoveTool = false;
		}
		
		if (us.tool != UniScreen.NAVIGATE && in.keyPressed("ESCAPE")) {
			doRemoveTool = true;
			enabled = false;
		}

		// Uses the size from the most recent draw; before any draw both are zero.
		lbtsb.tick(in, MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_H + MyDraw.UI_SPACING, width, height);
	}

	@Override
	public strictfp boolean chatEnabled(UniScreen us) {
		return false;
	}

	@Override
	public strictfp boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
		// Claims the scroll wheel while the cursor is inside the panel's last drawn rectangle.
		return Rect2D.contains(MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_H + MyDraw.UI_SPACING, width, height, cursor.x, cursor.y);
	}

	@Override
	public strictfp boolean arrowKeysInUse(UniScreen us) {
		return false;
	}

	@Override
	public strictfp int getHeight(LandBlockType t, MyDraw d, int availableWidth) {
		// Rows are as tall as the text line or the 16-pixel icon, whichever is larger, plus
		// spacing. The click area in draw uses the same height.
		return Math.max(AGame.FOUNT.lineHeight, 16) + MyDraw.SCROLL_EL_SPACING;
	}

	@Override
	public strictfp void draw(final LandBlockType lbt, MyDraw d, int x, int y, int w) {
		if (lbt.app != null) {
			// Bottom-aligns the appearance with the 16-pixel row, so a block 2 cells tall is drawn
			// from y - 16.
			lbt.app.draw(d, x, y + 16 - lbt.app.height() * 16, 0, false);
		} else if (lbt == LandBlockType.ofName("AIR")) {
			d.blit(EditPalettePanel.REMOVE, x, y);
		}
		if (lbt.externalApp != null) {
			// The external appearance can reach past its row. Drawing is therefore clipped to the
			// row widened by 3 pixels on each side, within the scroll bar's clip, and the scroll
			// bar's clip is restored afterwards.
			Graphics g = (Graphics) d.frame().nativeRenderer();
			int clipX = StrictMath.max(lbtsb.clipX, x - 3);
			int clipY = StrictMath.max(lbtsb.clipY, y - MyDraw.UI_SPACING + 1);
			int clipX2 = StrictMath.min(lbtsb.clipX + lbtsb.clipW, x + 16 + 3);
			int clipY2 = StrictMath.min(lbtsb.clipY + lbtsb.clipH, y + 16 + MyDraw.UI_SPACING - 1);
			g.setClip(clipX, clipY, clipX2 - clipX, clipY2 - clipY);
			lbt.externalApp.app.draw(d, x + lbt.externalApp.dx * 16, y + lbt.externalApp.dy * 16, 0, false);
			g.clearClip();
			g.setClip(lbtsb.clipX, lbtsb.clipY, lbtsb.clipW, lbtsb.clipH);
		}
		if (lbt == LandBlockType.ofName("AIR")) {
			d.text(((us.tool instanceof PlaceLandBlockTool && ((PlaceLandBlockTool) us.tool).type == lbt) ? MyDraw.SELECTED_C : "") + Lang._t("Remove"), AGame.FOUNT, x + 16 + MyDraw.SCROLL_EL_SPACING, y);
		} else {
			d.text(((us.tool instanceof PlaceLandBlockTool && ((PlaceLandBlockTool) us.tool).type == lbt) ? MyDraw.SELECTED_C : "") + Lang._t("Place_x", lbt.getName()), AGame.FOUNT, x + 16 + MyDraw.SCROLL_EL_SPACING, y);
		}
		int h = Math.max(AGame.FOUNT.lineHeight, 16) + MyDraw.SCROLL_EL_SPACING;
		d.hook(x, y, w, h, new Hook(new Hook.Type[] { Hook.Type.MOUSE_1_CLICKED }) { public void run(Input in, Pt p, Type type) {
			// A new tool is made on each click, keeping the brush size of a previous block tool,
			// or 1 if there was none.
			int size = 1;
			if (us.tool instanceof PlaceLandBlockTool) { size = ((PlaceLandBlockTool) us.tool).size; }
			PlaceLandBlockTool t = new PlaceLandBlockTool(lbt);
			t.size = size;
			us.tool = t;
		}});
	}
}

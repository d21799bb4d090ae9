/*
 * Switches the whole interface between three size presets by overwriting shared static layout and
 * appearance fields held by MyDraw, AGame, ScrollBar, ShoutOverlay, CoatEditor, FileScreen and
 * TechScreen. Each constant's activate copies its own prefixed set of values (SMALL_, MEDIUM_ or
 * LARGE_) into the unprefixed fields that the rest of the program reads. best only chooses a
 * preset from a ScreenMode's width and height; it does not apply it, so a caller must pass its
 * result to activate before drawing relies on the new sizes. All readers of these fields share one
 * global state, and whichever activate ran last decides what they see.
 */
package com.braveno.airships;

import com.braveno.catengine.util.ScreenMode;

/**
 * Constants are declared in ascending order of both minW and minH, and best depends on that order
 * through values(), so a new size must be inserted where its thresholds keep both columns
 * non-decreasing.
 */
public enum GUIScale {
	/**
	 * With a minimum of 0 by 0, any screen of non-negative size qualifies, which makes SMALL the
	 * fallback that best starts from and returns when nothing larger fits.
	 */
	SMALL(0, 0) {
		@Override
		public void activate() {
			// Every right-hand side here reads a SMALL_ source field and no line reads a field
			// that activate itself assigns, so the order of these assignments within the method
			// does not change the result.
			MyDraw.BUTTON_SPACING = MyDraw.SMALL_BUTTON_SPACING;
			MyDraw.UI_SPACING = MyDraw.SMALL_UI_SPACING;
			MyDraw.TRIANGLE_CLOSED = MyDraw.SMALL_TRIANGLE_CLOSED;
			MyDraw.TRIANGLE_OPEN = MyDraw.SMALL_TRIANGLE_OPEN;
			// Plain size and spacing values come first, then the grouped sets for top bar, window
			// sides, panels, windows and buttons; a field added to MyDraw for scaling needs a
			// matching line in all three constants or it keeps whatever value the previous
			// activate left.
			MyDraw.PROGRESS_BAR_H = MyDraw.SMALL_PROGRESS_BAR_H;
			MyDraw.SCROLL_EL_SPACING = MyDraw.SMALL_SCROLL_EL_SPACING;
			MyDraw.SIDE_CLEARANCE = MyDraw.SMALL_SIDE_CLEARANCE;
			MyDraw.TOP_BAR_H = MyDraw.SMALL_TOP_BAR_H;
			MyDraw.TOP_BAR_INSET = MyDraw.SMALL_TOP_BAR_INSET;
			MyDraw.TOP_BAR_TOP_SEGMENT = MyDraw.SMALL_TOP_BAR_TOP_SEGMENT;
			MyDraw.TOP_BAR_BOTTOM_SEGMENT = MyDraw.SMALL_TOP_BAR_BOTTOM_SEGMENT;
			MyDraw.RHS_WINDOW_SIDE_SEGMENT = MyDraw.SMALL_RHS_WINDOW_SIDE_SEGMENT;
			MyDraw.LHS_WINDOW_SIDE_SEGMENT = MyDraw.SMALL_LHS_WINDOW_SIDE_SEGMENT;
			// PANEL and S_PANEL each assign eight targets, four corners and four edges (TL, BL,
			// TR, BR, T, L, R, B), and each set has its own inset value on the line above, so
			// every piece of a panel border changes together with its inset.
			MyDraw.PANEL_INSET = MyDraw.SMALL_PANEL_INSET;
			MyDraw.PANEL_TL = MyDraw.SMALL_PANEL_TL;
			MyDraw.PANEL_BL = MyDraw.SMALL_PANEL_BL;
			MyDraw.PANEL_TR = MyDraw.SMALL_PANEL_TR;
			MyDraw.PANEL_BR = MyDraw.SMALL_PANEL_BR;
			MyDraw.PANEL_T = MyDraw.SMALL_PANEL_T;
			MyDraw.PANEL_L = MyDraw.SMALL_PANEL_L;
			MyDraw.PANEL_R = MyDraw.SMALL_PANEL_R;
			MyDraw.PANEL_B = MyDraw.SMALL_PANEL_B;
			MyDraw.S_PANEL_TL = MyDraw.SMALL_S_PANEL_TL;
			MyDraw.S_PANEL_BL = MyDraw.SMALL_S_PANEL_BL;
			MyDraw.S_PANEL_TR = MyDraw.SMALL_S_PANEL_TR;
			MyDraw.S_PANEL_BR = MyDraw.SMALL_S_PANEL_BR;
			MyDraw.S_PANEL_T = MyDraw.SMALL_S_PANEL_T;
			MyDraw.S_PANEL_L = MyDraw.SMALL_S_PANEL_L;
			MyDraw.S_PANEL_R = MyDraw.SMALL_S_PANEL_R;
			MyDraw.S_PANEL_B = MyDraw.SMALL_S_PANEL_B;
			// The WIN and S_WIN groups follow the same eight-piece corner and edge pattern as the
			// panel groups, with WINDOW_INSET switched alongside them.
			MyDraw.WINDOW_INSET = MyDraw.SMALL_WINDOW_INSET;
			MyDraw.WIN_TL = MyDraw.SMALL_WIN_TL;
			MyDraw.WIN_BL = MyDraw.SMALL_WIN_BL;
			MyDraw.WIN_TR = MyDraw.SMALL_WIN_TR;
			MyDraw.WIN_BR = MyDraw.SMALL_WIN_BR;
			MyDraw.WIN_T = MyDraw.SMALL_WIN_T;
			MyDraw.WIN_L = MyDraw.SMALL_WIN_L;
			MyDraw.WIN_R = MyDraw.SMALL_WIN_R;
			MyDraw.WIN_B = MyDraw.SMALL_WIN_B;
			MyDraw.S_WIN_TL = MyDraw.SMALL_S_WIN_TL;
			MyDraw.S_WIN_BL = MyDraw.SMALL_S_WIN_BL;
			MyDraw.S_WIN_TR = MyDraw.SMALL_S_WIN_TR;
			MyDraw.S_WIN_BR = MyDraw.SMALL_S_WIN_BR;
			MyDraw.S_WIN_T = MyDraw.SMALL_S_WIN_T;
			MyDraw.S_WIN_L = MyDraw.SMALL_S_WIN_L;
			MyDraw.S_WIN_R = MyDraw.SMALL_S_WIN_R;
			MyDraw.S_WIN_B = MyDraw.SMALL_S_WIN_B;
			// Button height and the start, middle and end pieces for the disabled, normal and lit
			// states are switched together, and the toggle pieces below follow the same three-part
			// pattern for off, on and their lit variants.
			MyDraw.BUTTON_H = MyDraw.SMALL_BUTTON_H;
			MyDraw.BUTTON_DIS_START = MyDraw.SMALL_BUTTON_DIS_START;
			MyDraw.BUTTON_DIS_MIDDLE = MyDraw.SMALL_BUTTON_DIS_MIDDLE;
			MyDraw.BUTTON_DIS_END = MyDraw.SMALL_BUTTON_DIS_END;
			MyDraw.BUTTON_START = MyDraw.SMALL_BUTTON_START;
			MyDraw.BUTTON_MIDDLE = MyDraw.SMALL_BUTTON_MIDDLE;
			MyDraw.BUTTON_END = MyDraw.SMALL_BUTTON_END;
			MyDraw.BUTTON_LIT_START = MyDraw.SMALL_BUTTON_LIT_START;
			MyDraw.BUTTON_LIT_MIDDLE = MyDraw.SMALL_BUTTON_LIT_MIDDLE;
			MyDraw.BUTTON_LIT_END = MyDraw.SMALL_BUTTON_LIT_END;
			MyDraw.TOGGLE_OFF_START = MyDraw.SMALL_TOGGLE_OFF_START;
			MyDraw.TOGGLE_OFF_MIDDLE = MyDraw.SMALL_TOGGLE_OFF_MIDDLE;
			MyDraw.TOGGLE_OFF_END = MyDraw.SMALL_TOGGLE_OFF_END;
			MyDraw.TOGGLE_ON_START = MyDraw.SMALL_TOGGLE_ON_START;
			MyDraw.TOGGLE_ON_MIDDLE = MyDraw.SMALL_TOGGLE_ON_MIDDLE;
			MyDraw.TOGGLE_ON_END = MyDraw.SMALL_TOGGLE_ON_END;
			MyDraw.TOGGLE_OFF_LIT_START = MyDraw.SMALL_TOGGLE_OFF_LIT_START;
			MyDraw.TOGGLE_OFF_LIT_MIDDLE = MyDraw.SMALL_TOGGLE_OFF_LIT_MIDDLE;
			MyDraw.TOGGLE_OFF_LIT_END = MyDraw.SMALL_TOGGLE_OFF_LIT_END;
			MyDraw.TOGGLE_ON_LIT_START = MyDraw.SMALL_TOGGLE_ON_LIT_START;
			MyDraw.TOGGLE_ON_LIT_MIDDLE = MyDraw.SMALL_TOGGLE_ON_LIT_MIDDLE;
			MyDraw.TOGGLE_ON_LIT_END = MyDraw.SMALL_TOGGLE_ON_LIT_END;
			// BB and HBB each switch an eight-piece corner and edge set in clockwise order (TL, T,
			// TR, R, BR, B, BL, L), unlike the panel and window groups above, which list corners
			// first.
			MyDraw.BIG_BUTTON_H = MyDraw.SMALL_BIG_BUTTON_H;
			MyDraw.BUTTON_EXTRA_W = MyDraw.SMALL_BUTTON_EXTRA_W;
			MyDraw.TOGGLE_EXTRA_W = MyDraw.SMALL_TOGGLE_EXTRA_W;
			MyDraw.BB_TL = MyDraw.SMALL_BB_TL;
			MyDraw.BB_T = MyDraw.SMALL_BB_T;
			MyDraw.BB_TR = MyDraw.SMALL_BB_TR;
			MyDraw.BB_R = MyDraw.SMALL_BB_R;
			MyDraw.BB_BR = MyDraw.SMALL_BB_BR;
			MyDraw.BB_B = MyDraw.SMALL_BB_B;
			MyDraw.BB_BL = MyDraw.SMALL_BB_BL;
			MyDraw.BB_L = MyDraw.SMALL_BB_L;
			MyDraw.HBB_TL = MyDraw.SMALL_HBB_TL;
			MyDraw.HBB_T = MyDraw.SMALL_HBB_T;
			MyDraw.HBB_TR = MyDraw.SMALL_HBB_TR;
			MyDraw.HBB_R = MyDraw.SMALL_HBB_R;
			MyDraw.HBB_BR = MyDraw.SMALL_HBB_BR;
			MyDraw.HBB_B = MyDraw.SMALL_HBB_B;
			MyDraw.HBB_BL = MyDraw.SMALL_HBB_BL;
			MyDraw.HBB_L = MyDraw.SMALL_HBB_L;
			// The icon button size and its five state values are switched together here.
			MyDraw.ICON_BUTTON_SZ = MyDraw.SMALL_ICON_BUTTON_SZ;
			MyDraw.ICON_BUTTON = MyDraw.SMALL_ICON_BUTTON;
			MyDraw.ICON_BUTTON_LIT = MyDraw.SMALL_ICON_BUTTON_LIT;
			MyDraw.ICON_BUTTON_DISABLED = MyDraw.SMALL_ICON_BUTTON_DISABLED;
			MyDraw.ICON_TOGGLE_OFF = MyDraw.SMALL_ICON_TOGGLE_OFF;
			MyDraw.ICON_TOGGLE_ON = MyDraw.SMALL_ICON_TOGGLE_ON;
			// AGame fields are switched in the middle of the MyDraw block; the two text offsets
			// that follow are assigned after the AGame values, but since no line reads another
			// target, the outcome is the same as any other order.
			AGame.FOUNT = AGame.SMALL_FOUNT;
			AGame.FOUNT_OUTLINE = AGame.SMALL_FOUNT_OUTLINE;
			AGame.BIG_FOUNT = AGame.SMALL_BIG_FOUNT;
			AGame.BIG_FOUNT_OUTLINE = AGame.SMALL_BIG_FOUNT_OUTLINE;
			AGame.BIGGER_FOUNT = AGame.SMALL_BIGGER_FOUNT;
			AGame.MAP = AGame.SMALL_MAP;
			AGame.MAP_OUTLINE = AGame.SMALL_MAP_OUTLINE;
			MyDraw.BUTTON_TEXT_Y_OFFSET = MyDraw.SMALL_BUTTON_TEXT_Y_OFFSET;
			MyDraw.BIG_BUTTON_TEXT_Y_OFFSET = MyDraw.SMALL_BIG_BUTTON_TEXT_Y_OFFSET;
			// ScrollBar width, its up and down buttons in three states, the three thumb pieces and
			// both borders are switched as one set.
			ScrollBar.SCROLL_BAR_W = ScrollBar.SMALL_SCROLL_BAR_W;
			ScrollBar.UP_BUTTON = ScrollBar.SMALL_UP_BUTTON;
			ScrollBar.DOWN_BUTTON = ScrollBar.SMALL_DOWN_BUTTON;
			ScrollBar.UP_BUTTON_LIT = ScrollBar.SMALL_UP_BUTTON_LIT;
			ScrollBar.DOWN_BUTTON_LIT = ScrollBar.SMALL_DOWN_BUTTON_LIT;
			ScrollBar.UP_BUTTON_DISABLED = ScrollBar.SMALL_UP_BUTTON_DISABLED;
			ScrollBar.DOWN_BUTTON_DISABLED = ScrollBar.SMALL_DOWN_BUTTON_DISABLED;
			ScrollBar.SCROLL_THUMB_TOP = ScrollBar.SMALL_SCROLL_THUMB_TOP;
			ScrollBar.SCROLL_THUMB_MIDDLE = ScrollBar.SMALL_SCROLL_THUMB_MIDDLE;
			ScrollBar.SCROLL_THUMB_BOTTOM = ScrollBar.SMALL_SCROLL_THUMB_BOTTOM;
			ScrollBar.LEFT_BORDER = ScrollBar.SMALL_LEFT_BORDER;
			ScrollBar.RIGHT_BORDER = ScrollBar.SMALL_RIGHT_BORDER;
			// The remaining targets belong to individual screens and overlays, so each class that
			// reads these fields gets the preset only if it is listed here.
			ShoutOverlay.SHOUT_BUBBLE_LEFT = ShoutOverlay.SMALL_SHOUT_BUBBLE_LEFT;
			ShoutOverlay.SHOUT_BUBBLE_RIGHT = ShoutOverlay.SMALL_SHOUT_BUBBLE_RIGHT;
			CoatEditor.COLOR_SWATCH_SIZE = CoatEditor.SMALL_COLOR_SWATCH_SIZE;
			FileScreen.FOLDER = FileScreen.SMALL_FOLDER;
			TechScreen.TECH_TIER_GAP = TechScreen.SMALL_TECH_TIER_GAP;
			TechScreen.TECH_TIER_GAP_ZOOMED_OUT = TechScreen.SMALL_TECH_TIER_GAP_ZOOMED_OUT;
			TechScreen.TECH_ROW_GAP = TechScreen.SMALL_TECH_ROW_GAP;
			TechScreen.TECH_LANE_DIST = TechScreen.SMALL_TECH_LANE_DIST;
		}
	},
	/**
	 * A screen must be at least 1200 wide and 750 high for best to pick MEDIUM. For example, 1366
	 * by 768 passes, and 1280 by 720 fails on height and falls back to SMALL.
	 */
	MEDIUM(1200, 750) {
		@Override
		public void activate() {
			// Assigns the same targets in the same order as SMALL, reading the MEDIUM_ sources
			// instead; keeping the three lists parallel is what lets a switch between any two
			// presets replace every scaled value.
			MyDraw.BUTTON_SPACING = MyDraw.MEDIUM_BUTTON_SPACING;
			MyDraw.UI_SPACING = MyDraw.MEDIUM_UI_SPACING;
			MyDraw.TRIANGLE_CLOSED = MyDraw.MEDIUM_TRIANGLE_CLOSED;
			MyDraw.TRIANGLE_OPEN = MyDraw.MEDIUM_TRIANGLE_OPEN;
			MyDraw.PROGRESS_BAR_H = MyDraw.MEDIUM_PROGRESS_BAR_H;
			MyDraw.SCROLL_EL_SPACING = MyDraw.MEDIUM_SCROLL_EL_SPACING;
			MyDraw.SIDE_CLEARANCE = MyDraw.MEDIUM_SIDE_CLEARANCE;
			MyDraw.TOP_BAR_H = MyDraw.MEDIUM_TOP_BAR_H;
			MyDraw.TOP_BAR_INSET = MyDraw.MEDIUM_TOP_BAR_INSET;
			MyDraw.TOP_BAR_TOP_SEGMENT = MyDraw.MEDIUM_TOP_BAR_TOP_SEGMENT;
			MyDraw.TOP_BAR_BOTTOM_SEGMENT = MyDraw.MEDIUM_TOP_BAR_BOTTOM_SEGMENT;
			MyDraw.RHS_WINDOW_SIDE_SEGMENT = MyDraw.MEDIUM_RHS_WINDOW_SIDE_SEGMENT;
			MyDraw.LHS_WINDOW_SIDE_SEGMENT = MyDraw.MEDIUM_LHS_WINDOW_SIDE_SEGMENT;
			MyDraw.PANEL_INSET = MyDraw.MEDIUM_PANEL_INSET;
			MyDraw.PANEL_TL = MyDraw.MEDIUM_PANEL_TL;
			MyDraw.PANEL_BL = MyDraw.MEDIUM_PANEL_BL;
			MyDraw.PANEL_TR = MyDraw.MEDIUM_PANEL_TR;
			MyDraw.PANEL_BR = MyDraw.MEDIUM_PANEL_BR;
			MyDraw.PANEL_T = MyDraw.MEDIUM_PANEL_T;
			MyDraw.PANEL_L = MyDraw.MEDIUM_PANEL_L;
			MyDraw.PANEL_R = MyDraw.MEDIUM_PANEL_R;
			MyDraw.PANEL_B = MyDraw.MEDIUM_PANEL_B;
			MyDraw.S_PANEL_TL = MyDraw.MEDIUM_S_PANEL_TL;
			MyDraw.S_PANEL_BL = MyDraw.MEDIUM_S_PANEL_BL;
			MyDraw.S_PANEL_TR = MyDraw.MEDIUM_S_PANEL_TR;
			MyDraw.S_PANEL_BR = MyDraw.MEDIUM_S_PANEL_BR;
			MyDraw.S_PANEL_T = MyDraw.MEDIUM_S_PANEL_T;
			MyDraw.S_PANEL_L = MyDraw.MEDIUM_S_PANEL_L;
			MyDraw.S_PANEL_R = MyDraw.MEDIUM_S_PANEL_R;
			MyDraw.S_PANEL_B = MyDraw.MEDIUM_S_PANEL_B;
			MyDraw.WINDOW_INSET = MyDraw.MEDIUM_WINDOW_INSET;
			MyDraw.WIN_TL = MyDraw.MEDIUM_WIN_TL;
			MyDraw.WIN_BL = MyDraw.MEDIUM_WIN_BL;
			MyDraw.WIN_TR = MyDraw.MEDIUM_WIN_TR;
			MyDraw.WIN_BR = MyDraw.MEDIUM_WIN_BR;
			MyDraw.WIN_T = MyDraw.MEDIUM_WIN_T;
			MyDraw.WIN_L = MyDraw.MEDIUM_WIN_L;
			MyDraw.WIN_R = MyDraw.MEDIUM_WIN_R;
			MyDraw.WIN_B = MyDraw.MEDIUM_WIN_B;
			MyDraw.S_WIN_TL = MyDraw.MEDIUM_S_WIN_TL;
			MyDraw.S_WIN_BL = MyDraw.MEDIUM_S_WIN_BL;
			MyDraw.S_WIN_TR = MyDraw.MEDIUM_S_WIN_TR;
			MyDraw.S_WIN_BR = MyDraw.MEDIUM_S_WIN_BR;
			MyDraw.S_WIN_T = MyDraw.MEDIUM_S_WIN_T;
			MyDraw.S_WIN_L = MyDraw.MEDIUM_S_WIN_L;
			MyDraw.S_WIN_R = MyDraw.MEDIUM_S_WIN_R;
			MyDraw.S_WIN_B = MyDraw.MEDIUM_S_WIN_B;
			MyDraw.BUTTON_H = MyDraw.MEDIUM_BUTTON_H;
			MyDraw.BUTTON_DIS_START = MyDraw.MEDIUM_BUTTON_DIS_START;
			MyDraw.BUTTON_DIS_MIDDLE = MyDraw.MEDIUM_BUTTON_DIS_MIDDLE;
			MyDraw.BUTTON_DIS_END = MyDraw.MEDIUM_BUTTON_DIS_END;
			MyDraw.BUTTON_START = MyDraw.MEDIUM_BUTTON_START;
			MyDraw.BUTTON_MIDDLE = MyDraw.MEDIUM_BUTTON_MIDDLE;
			MyDraw.BUTTON_END = MyDraw.MEDIUM_BUTTON_END;
			MyDraw.BUTTON_LIT_START = MyDraw.MEDIUM_BUTTON_LIT_START;
			MyDraw.BUTTON_LIT_MIDDLE = MyDraw.MEDIUM_BUTTON_LIT_MIDDLE;
			MyDraw.BUTTON_LIT_END = MyDraw.MEDIUM_BUTTON_LIT_END;
			MyDraw.TOGGLE_OFF_START = MyDraw.MEDIUM_TOGGLE_OFF_START;
			MyDraw.TOGGLE_OFF_MIDDLE = MyDraw.MEDIUM_TOGGLE_OFF_MIDDLE;
			MyDraw.TOGGLE_OFF_END = MyDraw.MEDIUM_TOGGLE_OFF_END;
			MyDraw.TOGGLE_ON_START = MyDraw.MEDIUM_TOGGLE_ON_START;
			MyDraw.TOGGLE_ON_MIDDLE = MyDraw.MEDIUM_TOGGLE_ON_MIDDLE;
			MyDraw.TOGGLE_ON_END = MyDraw.MEDIUM_TOGGLE_ON_END;
			MyDraw.TOGGLE_OFF_LIT_START = MyDraw.MEDIUM_TOGGLE_OFF_LIT_START;
			MyDraw.TOGGLE_OFF_LIT_MIDDLE = MyDraw.MEDIUM_TOGGLE_OFF_LIT_MIDDLE;
			MyDraw.TOGGLE_OFF_LIT_END = MyDraw.MEDIUM_TOGGLE_OFF_LIT_END;
			MyDraw.TOGGLE_ON_LIT_START = MyDraw.MEDIUM_TOGGLE_ON_LIT_START;
			MyDraw.TOGGLE_ON_LIT_MIDDLE = MyDraw.MEDIUM_TOGGLE_ON_LIT_MIDDLE;
			MyDraw.TOGGLE_ON_LIT_END = MyDraw.MEDIUM_TOGGLE_ON_LIT_END;
			MyDraw.BIG_BUTTON_H = MyDraw.MEDIUM_BIG_BUTTON_H;
			MyDraw.BUTTON_EXTRA_W = MyDraw.MEDIUM_BUTTON_EXTRA_W;
			MyDraw.TOGGLE_EXTRA_W = MyDraw.MEDIUM_TOGGLE_EXTRA_W;
			MyDraw.BB_TL = MyDraw.MEDIUM_BB_TL;
			MyDraw.BB_T = MyDraw.MEDIUM_BB_T;
			MyDraw.BB_TR = MyDraw.MEDIUM_BB_TR;
			MyDraw.BB_R = MyDraw.MEDIUM_BB_R;
			MyDraw.BB_BR = MyDraw.MEDIUM_BB_BR;
			MyDraw.BB_B = MyDraw.MEDIUM_BB_B;
			MyDraw.BB_BL = MyDraw.MEDIUM_BB_BL;
			MyDraw.BB_L = MyDraw.MEDIUM_BB_L;
			MyDraw.HBB_TL = MyDraw.MEDIUM_HBB_TL;
			MyDraw.HBB_T = MyDraw.MEDIUM_HBB_T;
			MyDraw.HBB_TR = MyDraw.MEDIUM_HBB_TR;
			MyDraw.HBB_R = MyDraw.MEDIUM_HBB_R;
			MyDraw.HBB_BR = MyDraw.MEDIUM_HBB_BR;
			MyDraw.HBB_B = MyDraw.MEDIUM_HBB_B;
			MyDraw.HBB_BL = MyDraw.MEDIUM_HBB_BL;
			MyDraw.HBB_L = MyDraw.MEDIUM_HBB_L;
			MyDraw.ICON_BUTTON_SZ = MyDraw.MEDIUM_ICON_BUTTON_SZ;
			MyDraw.ICON_BUTTON = MyDraw.MEDIUM_ICON_BUTTON;
			MyDraw.ICON_BUTTON_LIT = MyDraw.MEDIUM_ICON_BUTTON_LIT;
			MyDraw.ICON_BUTTON_DISABLED = MyDraw.MEDIUM_ICON_BUTTON_DISABLED;
			MyDraw.ICON_TOGGLE_OFF = MyDraw.MEDIUM_ICON_TOGGLE_OFF;
			MyDraw.ICON_TOGGLE_ON = MyDraw.MEDIUM_ICON_TOGGLE_ON;
			AGame.FOUNT = AGame.MEDIUM_FOUNT;
			AGame.FOUNT_OUTLINE = AGame.MEDIUM_FOUNT_OUTLINE;
			AGame.BIG_FOUNT = AGame.MEDIUM_BIG_FOUNT;
			AGame.BIG_FOUNT_OUTLINE = AGame.MEDIUM_BIG_FOUNT_OUTLINE;
			AGame.BIGGER_FOUNT = AGame.MEDIUM_BIGGER_FOUNT;
			AGame.MAP = AGame.MEDIUM_MAP;
			AGame.MAP_OUTLINE = AGame.MEDIUM_MAP_OUTLINE;
			MyDraw.BUTTON_TEXT_Y_OFFSET = MyDraw.MEDIUM_BUTTON_TEXT_Y_OFFSET;
			MyDraw.BIG_BUTTON_TEXT_Y_OFFSET = MyDraw.MEDIUM_BIG_BUTTON_TEXT_Y_OFFSET;
			ScrollBar.SCROLL_BAR_W = ScrollBar.MEDIUM_SCROLL_BAR_W;
			ScrollBar.UP_BUTTON = ScrollBar.MEDIUM_UP_BUTTON;
			ScrollBar.DOWN_BUTTON = ScrollBar.MEDIUM_DOWN_BUTTON;
			ScrollBar.UP_BUTTON_LIT = ScrollBar.MEDIUM_UP_BUTTON_LIT;
			ScrollBar.DOWN_BUTTON_LIT = ScrollBar.MEDIUM_DOWN_BUTTON_LIT;
			ScrollBar.UP_BUTTON_DISABLED = ScrollBar.MEDIUM_UP_BUTTON_DISABLED;
			ScrollBar.DOWN_BUTTON_DISABLED = ScrollBar.MEDIUM_DOWN_BUTTON_DISABLED;
			ScrollBar.SCROLL_THUMB_TOP = ScrollBar.MEDIUM_SCROLL_THUMB_TOP;
			ScrollBar.SCROLL_THUMB_MIDDLE = ScrollBar.MEDIUM_SCROLL_THUMB_MIDDLE;
			ScrollBar.SCROLL_THUMB_BOTTOM = ScrollBar.MEDIUM_SCROLL_THUMB_BOTTOM;
			ScrollBar.LEFT_BORDER = ScrollBar.MEDIUM_LEFT_BORDER;
			ScrollBar.RIGHT_BORDER = ScrollBar.MEDIUM_RIGHT_BORDER;
			ShoutOverlay.SHOUT_BUBBLE_LEFT = ShoutOverlay.MEDIUM_SHOUT_BUBBLE_LEFT;
			ShoutOverlay.SHOUT_BUBBLE_RIGHT = ShoutOverlay.MEDIUM_SHOUT_BUBBLE_RIGHT;
			CoatEditor.COLOR_SWATCH_SIZE = CoatEditor.MEDIUM_COLOR_SWATCH_SIZE;
			FileScreen.FOLDER = FileScreen.MEDIUM_FOLDER;
			TechScreen.TECH_TIER_GAP = TechScreen.MEDIUM_TECH_TIER_GAP;
			TechScreen.TECH_TIER_GAP_ZOOMED_OUT = TechScreen.MEDIUM_TECH_TIER_GAP_ZOOMED_OUT;
			TechScreen.TECH_ROW_GAP = TechScreen.MEDIUM_TECH_ROW_GAP;
			TechScreen.TECH_LANE_DIST = TechScreen.MEDIUM_TECH_LANE_DIST;
		}
	},
	/**
	 * LARGE needs at least 1800 by 1200. For example, 1920 by 1080 fails because 1080 is below
	 * 1200, so best returns MEDIUM for that mode rather than LARGE.
	 */
	LARGE(1800, 1200) {
		@Override
		public void activate() {
			// Mirrors the MEDIUM and SMALL lists line for line, with LARGE_ sources. A value left
			// out here would stay at the size of whichever preset was active before.
			MyDraw.BUTTON_SPACING = MyDraw.LARGE_BUTTON_SPACING;
			MyDraw.UI_SPACING = MyDraw.LARGE_UI_SPACING;
			MyDraw.TRIANGLE_CLOSED = MyDraw.LARGE_TRIANGLE_CLOSED;
			MyDraw.TRIANGLE_OPEN = MyDraw.LARGE_TRIANGLE_OPEN;
			MyDraw.PROGRESS_BAR_H = MyDraw.LARGE_PROGRESS_BAR_H;
			MyDraw.SCROLL_EL_SPACING = MyDraw.LARGE_SCROLL_EL_SPACING;
			MyDraw.SIDE_CLEARANCE = MyDraw.LARGE_SIDE_CLEARANCE;
			MyDraw.TOP_BAR_H = MyDraw.LARGE_TOP_BAR_H;
			MyDraw.TOP_BAR_INSET = MyDraw.LARGE_TOP_BAR_INSET;
			MyDraw.TOP_BAR_TOP_SEGMENT = MyDraw.LARGE_TOP_BAR_TOP_SEGMENT;
			MyDraw.TOP_BAR_BOTTOM_SEGMENT = MyDraw.LARGE_TOP_BAR_BOTTOM_SEGMENT;
			MyDraw.RHS_WINDOW_SIDE_SEGMENT = MyDraw.LARGE_RHS_WINDOW_SIDE_SEGMENT;
			MyDraw.LHS_WINDOW_SIDE_SEGMENT = MyDraw.LARGE_LHS_WINDOW_SIDE_SEGMENT;
			MyDraw.PANEL_INSET = MyDraw.LARGE_PANEL_INSET;
			MyDraw.PANEL_TL = MyDraw.LARGE_PANEL_TL;
			MyDraw.PANEL_BL = MyDraw.LARGE_PANEL_BL;
			MyDraw.PANEL_TR = MyDraw.LARGE_PANEL_TR;
			MyDraw.PANEL_BR = MyDraw.LARGE_PANEL_BR;
			MyDraw.PANEL_T = MyDraw.LARGE_PANEL_T;
			MyDraw.PANEL_L = MyDraw.LARGE_PANEL_L;
			MyDraw.PANEL_R = MyDraw.LARGE_PANEL_R;
			MyDraw.PANEL_B = MyDraw.LARGE_PANEL_B;
			MyDraw.S_PANEL_TL = MyDraw.LARGE_S_PANEL_TL;
			MyDraw.S_PANEL_BL = MyDraw.LARGE_S_PANEL_BL;
			MyDraw.S_PANEL_TR = MyDraw.LARGE_S_PANEL_TR;
			MyDraw.S_PANEL_BR = MyDraw.LARGE_S_PANEL_BR;
			MyDraw.S_PANEL_T = MyDraw.LARGE_S_PANEL_T;
			MyDraw.S_PANEL_L = MyDraw.LARGE_S_PANEL_L;
			MyDraw.S_PANEL_R = MyDraw.LARGE_S_PANEL_R;
			MyDraw.S_PANEL_B = MyDraw.LARGE_S_PANEL_B;
			MyDraw.WINDOW_INSET = MyDraw.LARGE_WINDOW_INSET;
			MyDraw.WIN_TL = MyDraw.LARGE_WIN_TL;
			MyDraw.WIN_BL = MyDraw.LARGE_WIN_BL;
			MyDraw.WIN_TR = MyDraw.LARGE_WIN_TR;
			MyDraw.WIN_BR = MyDraw.LARGE_WIN_BR;
			MyDraw.WIN_T = MyDraw.LARGE_WIN_T;
			MyDraw.WIN_L = MyDraw.LARGE_WIN_L;
			MyDraw.WIN_R = MyDraw.LARGE_WIN_R;
			MyDraw.WIN_B = MyDraw.LARGE_WIN_B;
			MyDraw.S_WIN_TL = MyDraw.LARGE_S_WIN_TL;
			MyDraw.S_WIN_BL = MyDraw.LARGE_S_WIN_BL;
			MyDraw.S_WIN_TR = MyDraw.LARGE_S_WIN_TR;
			MyDraw.S_WIN_BR = MyDraw.LARGE_S_WIN_BR;
			MyDraw.S_WIN_T = MyDraw.LARGE_S_WIN_T;
			MyDraw.S_WIN_L = MyDraw.LARGE_S_WIN_L;
			MyDraw.S_WIN_R = MyDraw.LARGE_S_WIN_R;
			MyDraw.S_WIN_B = MyDraw.LARGE_S_WIN_B;
			MyDraw.BUTTON_H = MyDraw.LARGE_BUTTON_H;
			MyDraw.BUTTON_DIS_START = MyDraw.LARGE_BUTTON_DIS_START;
			MyDraw.BUTTON_DIS_MIDDLE = MyDraw.LARGE_BUTTON_DIS_MIDDLE;
			MyDraw.BUTTON_DIS_END = MyDraw.LARGE_BUTTON_DIS_END;
			MyDraw.BUTTON_START = MyDraw.LARGE_BUTTON_START;
			MyDraw.BUTTON_MIDDLE = MyDraw.LARGE_BUTTON_MIDDLE;
			MyDraw.BUTTON_END = MyDraw.LARGE_BUTTON_END;
			MyDraw.BUTTON_LIT_START = MyDraw.LARGE_BUTTON_LIT_START;
			MyDraw.BUTTON_LIT_MIDDLE = MyDraw.LARGE_BUTTON_LIT_MIDDLE;
			MyDraw.BUTTON_LIT_END = MyDraw.LARGE_BUTTON_LIT_END;
			MyDraw.TOGGLE_OFF_START = MyDraw.LARGE_TOGGLE_OFF_START;
			MyDraw.TOGGLE_OFF_MIDDLE = MyDraw.LARGE_TOGGLE_OFF_MIDDLE;
			MyDraw.TOGGLE_OFF_END = MyDraw.LARGE_TOGGLE_OFF_END;
			MyDraw.TOGGLE_ON_START = MyDraw.LARGE_TOGGLE_ON_START;
			MyDraw.TOGGLE_ON_MIDDLE = MyDraw.LARGE_TOGGLE_ON_MIDDLE;
			MyDraw.TOGGLE_ON_END = MyDraw.LARGE_TOGGLE_ON_END;
			MyDraw.TOGGLE_OFF_LIT_START = MyDraw.LARGE_TOGGLE_OFF_LIT_START;
			MyDraw.TOGGLE_OFF_LIT_MIDDLE = MyDraw.LARGE_TOGGLE_OFF_LIT_MIDDLE;
			MyDraw.TOGGLE_OFF_LIT_END = MyDraw.LARGE_TOGGLE_OFF_LIT_END;
			MyDraw.TOGGLE_ON_LIT_START = MyDraw.LARGE_TOGGLE_ON_LIT_START;
			MyDraw.TOGGLE_ON_LIT_MIDDLE = MyDraw.LARGE_TOGGLE_ON_LIT_MIDDLE;
			MyDraw.TOGGLE_ON_LIT_END = MyDraw.LARGE_TOGGLE_ON_LIT_END;
			MyDraw.BIG_BUTTON_H = MyDraw.LARGE_BIG_BUTTON_H;
			MyDraw.BUTTON_EXTRA_W = MyDraw.LARGE_BUTTON_EXTRA_W;
			MyDraw.TOGGLE_EXTRA_W = MyDraw.LARGE_TOGGLE_EXTRA_W;
			MyDraw.BB_TL = MyDraw.LARGE_BB_TL;
			MyDraw.BB_T = MyDraw.LARGE_BB_T;
			MyDraw.BB_TR = MyDraw.LARGE_BB_TR;
			MyDraw.BB_R = MyDraw.LARGE_BB_R;
			MyDraw.BB_BR = MyDraw.LARGE_BB_BR;
			MyDraw.BB_B = MyDraw.LARGE_BB_B;
			MyDraw.BB_BL = MyDraw.LARGE_BB_BL;
			MyDraw.BB_L = MyDraw.LARGE_BB_L;
			MyDraw.HBB_TL = MyDraw.LARGE_HBB_TL;
			MyDraw.HBB_T = MyDraw.LARGE_HBB_T;
			MyDraw.HBB_TR = MyDraw.LARGE_HBB_TR;
			MyDraw.HBB_R = MyDraw.LARGE_HBB_R;
			MyDraw.HBB_BR = MyDraw.LARGE_HBB_BR;
			MyDraw.HBB_B = MyDraw.LARGE_HBB_B;
			MyDraw.HBB_BL = MyDraw.LARGE_HBB_BL;
			MyDraw.HBB_L = MyDraw.LARGE_HBB_L;
			MyDraw.ICON_BUTTON_SZ = MyDraw.LARGE_ICON_BUTTON_SZ;
			MyDraw.ICON_BUTTON = MyDraw.LARGE_ICON_BUTTON;
			MyDraw.ICON_BUTTON_LIT = MyDraw.LARGE_ICON_BUTTON_LIT;
			MyDraw.ICON_BUTTON_DISABLED = MyDraw.LARGE_ICON_BUTTON_DISABLED;
			MyDraw.ICON_TOGGLE_OFF = MyDraw.LARGE_ICON_TOGGLE_OFF;
			MyDraw.ICON_TOGGLE_ON = MyDraw.LARGE_ICON_TOGGLE_ON;
			AGame.FOUNT = AGame.LARGE_FOUNT;
			AGame.FOUNT_OUTLINE = AGame.LARGE_FOUNT_OUTLINE;
			AGame.BIG_FOUNT = AGame.LARGE_BIG_FOUNT;
			AGame.BIG_FOUNT_OUTLINE = AGame.LARGE_BIG_FOUNT_OUTLINE;
			AGame.BIGGER_FOUNT = AGame.LARGE_BIGGER_FOUNT;
			AGame.MAP = AGame.LARGE_MAP;
			AGame.MAP_OUTLINE = AGame.LARGE_MAP_OUTLINE;
			MyDraw.BUTTON_TEXT_Y_OFFSET = MyDraw.LARGE_BUTTON_TEXT_Y_OFFSET;
			MyDraw.BIG_BUTTON_TEXT_Y_OFFSET = MyDraw.LARGE_BIG_BUTTON_TEXT_Y_OFFSET;
			ScrollBar.SCROLL_BAR_W = ScrollBar.LARGE_SCROLL_BAR_W;
			ScrollBar.UP_BUTTON = ScrollBar.LARGE_UP_BUTTON;
			ScrollBar.DOWN_BUTTON = ScrollBar.LARGE_DOWN_BUTTON;
			ScrollBar.UP_BUTTON_LIT = ScrollBar.LARGE_UP_BUTTON_LIT;
			ScrollBar.DOWN_BUTTON_LIT = ScrollBar.LARGE_DOWN_BUTTON_LIT;
			ScrollBar.UP_BUTTON_DISABLED = ScrollBar.LARGE_UP_BUTTON_DISABLED;
			ScrollBar.DOWN_BUTTON_DISABLED = ScrollBar.LARGE_DOWN_BUTTON_DISABLED;
			ScrollBar.SCROLL_THUMB_TOP = ScrollBar.LARGE_SCROLL_THUMB_TOP;
			ScrollBar.SCROLL_THUMB_MIDDLE = ScrollBar.LARGE_SCROLL_THUMB_MIDDLE;
			ScrollBar.SCROLL_THUMB_BOTTOM = ScrollBar.LARGE_SCROLL_THUMB_BOTTOM;
			ScrollBar.LEFT_BORDER = ScrollBar.LARGE_LEFT_BORDER;
			ScrollBar.RIGHT_BORDER = ScrollBar.LARGE_RIGHT_BORDER;
			ShoutOverlay.SHOUT_BUBBLE_LEFT = ShoutOverlay.LARGE_SHOUT_BUBBLE_LEFT;
			ShoutOverlay.SHOUT_BUBBLE_RIGHT = ShoutOverlay.LARGE_SHOUT_BUBBLE_RIGHT;
			CoatEditor.COLOR_SWATCH_SIZE = CoatEditor.LARGE_COLOR_SWATCH_SIZE;
			FileScreen.FOLDER = FileScreen.LARGE_FOLDER;
			TechScreen.TECH_TIER_GAP = TechScreen.LARGE_TECH_TIER_GAP;
			TechScreen.TECH_TIER_GAP_ZOOMED_OUT = TechScreen.LARGE_TECH_TIER_GAP_ZOOMED_OUT;
			TechScreen.TECH_ROW_GAP = TechScreen.LARGE_TECH_ROW_GAP;
			TechScreen.TECH_LANE_DIST = TechScreen.LARGE_TECH_LANE_DIST;
		}
	};
	
	/**
	 * Enum constructors run once per constant when the class initialises. They only record the two
	 * thresholds, so loading GUIScale does not touch any of the shared fields until activate is
	 * called.
	 */
	GUIScale(int minW, int minH) {
		this.minW = minW;
		this.minH = minH;
	}
	
	/**
	 * Each constant supplies its own body. Calling it more than once is harmless because it only
	 * reassigns the same targets from the same sources, and nothing restores the values that were
	 * there before.
	 */
	public abstract void activate();
	
	/**
	 * Smallest screen width, in the same units as ScreenMode.width, at which best may choose this
	 * scale.
	 */
	public final int minW;
	/**
	 * Smallest screen height, compared with ScreenMode.height. A scale qualifies only when both
	 * width and height reach their minimums, so passing one is not enough.
	 */
	public final int minH;
	
	// Picks the last (largest) scale whose minimum size fits the screen mode.
	public static GUIScale best(ScreenMode sm) {
	// Starting from SMALL keeps a defined result even for a width or height below zero, where no
	// constant's test would pass.
	GUIScale best = GUIScale.SMALL;
	// values() returns the constants in declaration order (SMALL, MEDIUM, LARGE), and the loop
	// does not stop at the first match. Each later qualifying constant overwrites the earlier one,
	// so the last one that fits wins.
	for (GUIScale gs : GUIScale.values()) {
		// A null sm throws a NullPointerException here. Tracing 1800 by 1200: SMALL passes, MEDIUM
		// passes with 1800 ≥ 1200 and 1200 ≥ 750, and LARGE passes exactly at its limits, so LARGE
		// is returned.
		if ((sm.width) >= gs.minW && (sm.height) >= gs.minH) {
			best = gs;
		}
	}
	// The returned scale is not yet applied; the caller still has to call activate on it so the
	// shared fields take its values.
	return best;
	}
}

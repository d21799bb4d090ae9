/*
 * Picks a GUI size from the screen dimensions and copies that size's spacing values, sprites,
 * fonts and layout gaps into shared static fields of MyDraw, AGame, ScrollBar, ShoutOverlay,
 * FileScreen and TechScreen. Each constant carries a minimum width and height, and best scans the
 * constants in declaration order to choose the last one whose minimums the screen mode meets.
 * Calling activate on the chosen constant overwrites the unprefixed fields with their SMALL_,
 * MEDIUM_ or LARGE_ counterparts, so those fields hold whichever scale was activated most
 * recently. Fonts go through f, which reads the dyslexic-font preference at the moment activate
 * runs, so a change to that preference shows only after activate is called again.
 */
package com.braveno.airships;

import com.braveno.catengine.Fount;
import com.braveno.catengine.util.ScreenMode;

/**
 * Three size tiers, each pairing a minimum screen size with an activate body that installs the
 * matching set of UI values. The tiers are declared in ascending order of their minimums, and best
 * depends on that order.
 */
public enum GUIScale {
	/**
	 * Minimums of zero mean this tier matches any screen mode with non-negative width and height,
	 * so it is the floor that best falls back to.
	 */
	SMALL(0, 0) {
		// Copies every SMALL_ value into the shared field of the same base name. A field added to
		// the shared set must be assigned here and in the other two bodies, or it keeps whatever
		// the previously activated scale left in it.
		@Override public void activate() {
			MyDraw.BUTTON_SPACING = MyDraw.SMALL_BUTTON_SPACING;
			MyDraw.UI_SPACING = MyDraw.SMALL_UI_SPACING;
			MyDraw.TRIANGLE_CLOSED = MyDraw.SMALL_TRIANGLE_CLOSED;
			MyDraw.TRIANGLE_OPEN = MyDraw.SMALL_TRIANGLE_OPEN;
			MyDraw.PROGRESS_BAR_H = MyDraw.SMALL_PROGRESS_BAR_H;
			MyDraw.SCROLL_EL_SPACING = MyDraw.SMALL_SCROLL_EL_SPACING;
			MyDraw.SIDE_CLEARANCE = MyDraw.SMALL_SIDE_CLEARANCE;
			MyDraw.TOP_BAR_H = MyDraw.SMALL_TOP_BAR_H;
			MyDraw.TOP_BAR_INSET = MyDraw.SMALL_TOP_BAR_INSET;
			MyDraw.TOP_BAR_TOP_SEGMENT = MyDraw.SMALL_TOP_BAR_TOP_SEGMENT;
			MyDraw.TOP_BAR_BOTTOM_SEGMENT = MyDraw.SMALL_TOP_BAR_BOTTOM_SEGMENT;
			MyDraw.RHS_WINDOW_SIDE_SEGMENT = MyDraw.SMALL_RHS_WINDOW_SIDE_SEGMENT;
			MyDraw.LHS_WINDOW_SIDE_SEGMENT = MyDraw.SMALL_LHS_WINDOW_SIDE_SEGMENT;
			// Plain panel pieces: an inset plus the four corners and four edges. The S_ group that
			// follows is a second set with the same eight positions.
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
			// Button height, then start/middle/end pieces for the disabled, normal and lit states.
			// The toggle groups below repeat that three-piece layout for off, on, off-lit and
			// on-lit.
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
			MyDraw.BIG_BUTTON_H = MyDraw.SMALL_BIG_BUTTON_H;
			MyDraw.BUTTON_EXTRA_W = MyDraw.SMALL_BUTTON_EXTRA_W;
			MyDraw.TOGGLE_EXTRA_W = MyDraw.SMALL_TOGGLE_EXTRA_W;
			// BB_ and HBB_ are two eight-piece border sets, corners and edges, assigned in the
			// same clockwise order starting from top-left.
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
			MyDraw.ICON_BUTTON_SZ = MyDraw.SMALL_ICON_BUTTON_SZ;
			MyDraw.ICON_BUTTON = MyDraw.SMALL_ICON_BUTTON;
			MyDraw.ICON_BUTTON_LIT = MyDraw.SMALL_ICON_BUTTON_LIT;
			MyDraw.ICON_BUTTON_DISABLED = MyDraw.SMALL_ICON_BUTTON_DISABLED;
			MyDraw.ICON_TOGGLE_OFF = MyDraw.SMALL_ICON_TOGGLE_OFF;
			MyDraw.ICON_TOGGLE_ON = MyDraw.SMALL_ICON_TOGGLE_ON;
			MyDraw.SLIDER_KNOB = MyDraw.SMALL_SLIDER_KNOB;

			// Each font slot is given one entry of a variant array by f, so the dyslexic-font
			// preference is applied here for every scale.
			AGame.FOUNT = f(AGame.SMALL_FOUNT);
			AGame.FOUNT_OUTLINE = f(AGame.SMALL_FOUNT_OUTLINE);
			AGame.BIG_FOUNT = f(AGame.SMALL_BIG_FOUNT);
			AGame.BIG_FOUNT_OUTLINE = f(AGame.SMALL_BIG_FOUNT_OUTLINE);
			AGame.BIGGER_FOUNT = f(AGame.SMALL_BIGGER_FOUNT);
			// HUGE_FOUNT reads the same HUGE_FOUNTS array in all three tiers, so the huge font
			// does not change with scale; only the dyslexic choice in f can change it.
			AGame.HUGE_FOUNT = f(AGame.HUGE_FOUNTS);
			AGame.MAP = f(AGame.SMALL_MAP);
			AGame.MAP_OUTLINE = f(AGame.SMALL_MAP_OUTLINE);

			// Text y offsets are set after the button heights above, keeping text placement
			// matched to the button sprites of the same tier.
			MyDraw.BUTTON_TEXT_Y_OFFSET = MyDraw.SMALL_BUTTON_TEXT_Y_OFFSET;
			MyDraw.BIG_BUTTON_TEXT_Y_OFFSET = MyDraw.SMALL_BIG_BUTTON_TEXT_Y_OFFSET;
			// Scroll bar width and its arrow, thumb and border sprites live on ScrollBar, so that
			// class's drawing follows the active scale through these static fields.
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
			ShoutOverlay.SHOUT_BUBBLE_LEFT = ShoutOverlay.SMALL_SHOUT_BUBBLE_LEFT;
			ShoutOverlay.SHOUT_BUBBLE_RIGHT = ShoutOverlay.SMALL_SHOUT_BUBBLE_RIGHT;
			FileScreen.FOLDER = FileScreen.SMALL_FOLDER;
			// Tech screen layout gaps, including a separate tier gap for the zoomed-out view, are
			// scale-dependent values rather than sprites.
			TechScreen.TECH_TIER_GAP = TechScreen.SMALL_TECH_TIER_GAP;
			TechScreen.TECH_TIER_GAP_ZOOMED_OUT = TechScreen.SMALL_TECH_TIER_GAP_ZOOMED_OUT;
			TechScreen.TECH_ROW_GAP = TechScreen.SMALL_TECH_ROW_GAP;
			TechScreen.TECH_LANE_DIST = TechScreen.SMALL_TECH_LANE_DIST;
		}

	},
	/**
	 * Requires a screen at least 1200 wide and 750 high. For example, 1920x1080 lands here,
	 * because 1080 is below LARGE's 1200 height even though 1920 clears its 1800 width.
	 */
	MEDIUM(1200, 750) {
		// Same field set as SMALL, filled from the MEDIUM_ values.
		@Override public void activate() {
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
			MyDraw.SLIDER_KNOB = MyDraw.MEDIUM_SLIDER_KNOB;

			// The font lines appear in a different order than in SMALL, but each line writes its
			// own field from its own array, so the resulting values are identical to SMALL's
			// ordering.
			AGame.FOUNT = f(AGame.MEDIUM_FOUNT);
			AGame.FOUNT_OUTLINE = f(AGame.MEDIUM_FOUNT_OUTLINE);
			AGame.BIG_FOUNT = f(AGame.MEDIUM_BIG_FOUNT);
			AGame.BIG_FOUNT_OUTLINE = f(AGame.MEDIUM_BIG_FOUNT_OUTLINE);
			AGame.BIGGER_FOUNT = f(AGame.MEDIUM_BIGGER_FOUNT);
			AGame.MAP = f(AGame.MEDIUM_MAP);
			AGame.MAP_OUTLINE = f(AGame.MEDIUM_MAP_OUTLINE);
			AGame.HUGE_FOUNT = f(AGame.HUGE_FOUNTS);

			// Text offsets and the per-class sprites and gaps for the medium tier, matching the
			// field list in the other two bodies.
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
			FileScreen.FOLDER = FileScreen.MEDIUM_FOLDER;
			TechScreen.TECH_TIER_GAP = TechScreen.MEDIUM_TECH_TIER_GAP;
			TechScreen.TECH_TIER_GAP_ZOOMED_OUT = TechScreen.MEDIUM_TECH_TIER_GAP_ZOOMED_OUT;
			TechScreen.TECH_ROW_GAP = TechScreen.MEDIUM_TECH_ROW_GAP;
			TechScreen.TECH_LANE_DIST = TechScreen.MEDIUM_TECH_LANE_DIST;
		}

	},
	/**
	 * Requires at least 1800 by 1200; both dimensions must meet the minimum. For example,
	 * 2560x1440 qualifies here, while 1800x1199 falls back to MEDIUM.
	 */
	LARGE(1800, 1200) {
		// Same field set as the other tiers, filled from the LARGE_ values.
		@Override public void activate() {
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
			MyDraw.SLIDER_KNOB = MyDraw.LARGE_SLIDER_KNOB;

			// Large-tier fonts chosen through f, with the same shared HUGE_FOUNTS array for the
			// huge font.
			AGame.FOUNT = f(AGame.LARGE_FOUNT);
			AGame.FOUNT_OUTLINE = f(AGame.LARGE_FOUNT_OUTLINE);
			AGame.BIG_FOUNT = f(AGame.LARGE_BIG_FOUNT);
			AGame.BIG_FOUNT_OUTLINE = f(AGame.LARGE_BIG_FOUNT_OUTLINE);
			AGame.BIGGER_FOUNT = f(AGame.LARGE_BIGGER_FOUNT);
			AGame.MAP = f(AGame.LARGE_MAP);
			AGame.MAP_OUTLINE = f(AGame.LARGE_MAP_OUTLINE);
			AGame.HUGE_FOUNT = f(AGame.HUGE_FOUNTS);

			// Text offsets and the per-class sprites and gaps for the large tier.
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
			FileScreen.FOLDER = FileScreen.LARGE_FOLDER;
			TechScreen.TECH_TIER_GAP = TechScreen.LARGE_TECH_TIER_GAP;
			TechScreen.TECH_TIER_GAP_ZOOMED_OUT = TechScreen.LARGE_TECH_TIER_GAP_ZOOMED_OUT;
			TechScreen.TECH_ROW_GAP = TechScreen.LARGE_TECH_ROW_GAP;
			TechScreen.TECH_LANE_DIST = TechScreen.LARGE_TECH_LANE_DIST;
		}

	};

	/**
	 * Each constant supplies its own body, so a new tier cannot compile without one. Calling it
	 * replaces the shared static values at once rather than layering onto them.
	 */
	public abstract void activate();

	/**
	 * Chooses between a normal font and an alternative from a variant array. A one-element array
	 * always yields fs[0] whatever the preference, which lets a size ship only one font. With two
	 * or more elements, fs[1] is used only while DYSLEXIC_FONT is on. An empty array fails with an
	 * index exception in both branches, so every array passed in needs at least one entry.
	 */
	private static Fount f(Fount[] fs) {
		return fs.length == 1 || !SimplePref.DYSLEXIC_FONT.get() ? fs[0] : fs[1];
	}

	/**
	 * Smallest screen width and height, in the same units as ScreenMode's width and height, at
	 * which this tier may be chosen. SMALL's zeros make it the catch-all.
	 */
	public final int minW, minH;

	/**
	 * Enum constructor that only stores the thresholds; the per-tier values are installed by
	 * activate, not here.
	 */
	GUIScale(int minW, int minH) {
		this.minW = minW;
		this.minH = minH;
	}

	/**
	 * Returns the tier for the given screen mode without activating it, so the caller must still
	 * call activate on the result. Example with 1600x900: SMALL matches (0,0), MEDIUM matches
	 * (1600>=1200, 900>=750), LARGE fails (1600<1800), so MEDIUM is returned.
	 */
	public static GUIScale best(ScreenMode sm) {
		// The starting value matters only if no tier matches, which with SMALL's zero minimums can
		// happen only for a negative width or height.
		GUIScale gs = SMALL;
		// The loop never breaks, so a later match replaces an earlier one. Because tiers are
		// declared in ascending order, the result is the largest tier that fits; declaring a
		// bigger tier before a smaller one would let the smaller one win.
		for (GUIScale candidate : values()) {
			// Both dimensions must reach the tier's minimum; a wide but short screen is held back
			// by its height, and a tall but narrow one by its width.
			if (sm.width >= candidate.minW && sm.height >= candidate.minH) {
				gs = candidate;
			}
		}
		// Never null: it is either SMALL or a matched constant from values().
		return gs;
	}
}

/*
 * Turns one named JSON setting into a live interface, audio or font value by writing it into a
 * static field of another game class. Loading a series of these objects is therefore what
 * configures the interface. The constructor compares the inherited name against each known key
 * and, on a match, calls one of the private v_ readers. Each reader pulls fixed keys from the
 * stored JSON object and builds an int, a double, a colour, an image region, a string list or a
 * pair of founts. Because the targets are shared static fields, a later setting with the same name
 * overwrites an earlier one. Founts come from getFount and getVariantFount, which fetch metrics
 * through getFontInputStream, checking enabled mods before the game's own data folder.
 */
package com.braveno.airships;

import com.braveno.catengine.Fount;
import com.braveno.catengine.Img;
import com.braveno.catengine.util.Clr;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.newdawn.slick.Color;

/**
 * Instances keep their JSON object only so the v_ readers can reach it; every visible effect
 * happens as a side effect inside the constructor. The strictfp modifier makes any floating-point
 * arithmetic in this class follow strict IEEE semantics.
 */
public strictfp class GUISetting extends Loadable {
	/**
	 * The JSON object this setting was built from; every v_ reader looks up its keys here rather
	 * than taking parameters.
	 */
	private final JSONObject o;

	/**
	 * The name is read with getString, so an object without a "name" key throws a JSONException
	 * before anything is assigned. The tests below are independent ifs rather than an else-if
	 * chain, so every key is compared for every setting, and a name that matches no key changes
	 * nothing. A reader runs only inside its matching branch, so a required key missing from the
	 * JSON object fails only for the setting that needs it.
	 */
	public GUISetting(JSONObject o) {
		super(o.getString("name"));
		// Must be assigned before the comparisons below, because every v_ reader dereferences this
		// field.
		this.o = o;
		// Most unprefixed keys fill the SMALL_ fields of the drawing classes, while the MEDIUM_
		// and LARGE_ blocks further down fill their own fields, so one settings source can carry
		// all three sizes.
		if (name.equals("SLIDER_KNOB")) {
			MyDraw.SMALL_SLIDER_KNOB = v_img();
		}
		if (name.equals("SELECTED")) {
			MyDraw.SELECTED = v_clr();
			// Alongside the Clr, this stores a string made by wrapping the colour's toString() in
			// square brackets. That string comes from a second, separate v_clr() call that reads
			// the same r, g, b and a keys.
			MyDraw.SELECTED_C = "[" + v_clr().toString() + "]";
		}
		if (name.equals("DARK_BG")) {
			MyDraw.DARK_BG = v_clr();
		}
		if (name.equals("TITLE")) {
			MyDraw.TITLE = v_clr();
			MyDraw.TITLE_C = "[" + v_clr().toString() + "]";
		}
		if (name.equals("ERROR")) {
			// ERROR keeps only the bracketed string form; no Clr field is set for this name.
			MyDraw.ERROR_C = "[" + v_clr().toString() + "]";
		}
		if (name.equals("BUTTON_SPACING")) {
			// Integer settings read the key "value" through getInt, so a JSON object with this
			// name and no "value" key makes the constructor throw.
			MyDraw.SMALL_BUTTON_SPACING = v_int();
		}
		if (name.equals("UI_SPACING")) {
			MyDraw.SMALL_UI_SPACING = v_int();
		}
		if (name.equals("TRIANGLE_CLOSED")) {
			MyDraw.SMALL_TRIANGLE_CLOSED = v_img();
		}
		if (name.equals("TRIANGLE_OPEN")) {
			MyDraw.SMALL_TRIANGLE_OPEN = v_img();
		}
		if (name.equals("PROGRESS_BAR_H")) {
			MyDraw.SMALL_PROGRESS_BAR_H = v_int();
		}
		if (name.equals("PROGRESS_BAR_INSIDE")) {
			// These progress-bar colours are set only here; the MEDIUM_ and LARGE_ blocks below
			// contain no colour settings at all.
			MyDraw.PROGRESS_BAR_INSIDE = v_clr();
		}
		if (name.equals("PROGRESS_BAR_DEEP_INSIDE")) {
			MyDraw.PROGRESS_BAR_DEEP_INSIDE = v_clr();
		}
		if (name.equals("SCROLL_EL_SPACING")) {
			// Spacing, clearance and height values are plain ints with no unit conversion applied
			// here; whatever number the JSON holds is stored as is.
			MyDraw.SMALL_SCROLL_EL_SPACING = v_int();
		}
		if (name.equals("SIDE_CLEARANCE")) {
			MyDraw.SMALL_SIDE_CLEARANCE = v_int();
		}
		if (name.equals("TOP_BAR_H")) {
			MyDraw.SMALL_TOP_BAR_H = v_int();
		}
		if (name.equals("TOP_BAR_INSET")) {
			MyDraw.SMALL_TOP_BAR_INSET = v_int();
		}
		if (name.equals("TOP_BAR_TOP_SEGMENT")) {
			// Top-bar and window-side segments are image regions read by v_img, each needing
			// "src", "x", "y", "w" and "h" keys.
			MyDraw.SMALL_TOP_BAR_TOP_SEGMENT = v_img();
		}
		if (name.equals("TOP_BAR_BOTTOM_SEGMENT")) {
			MyDraw.SMALL_TOP_BAR_BOTTOM_SEGMENT = v_img();
		}
		if (name.equals("RHS_WINDOW_SIDE_SEGMENT")) {
			MyDraw.SMALL_RHS_WINDOW_SIDE_SEGMENT = v_img();
		}
		if (name.equals("LHS_WINDOW_SIDE_SEGMENT")) {
			MyDraw.SMALL_LHS_WINDOW_SIDE_SEGMENT = v_img();
		}
		if (name.equals("PANEL_INSET")) {
			MyDraw.SMALL_PANEL_INSET = v_int();
		}
		// The eight PANEL pieces, four corners (TL, BL, TR, BR) and four edges (T, L, R, B), are
		// separate settings. A piece with no JSON entry keeps whatever value its field already
		// held.
		if (name.equals("PANEL_TL")) {
			MyDraw.SMALL_PANEL_TL = v_img();
		}
		if (name.equals("PANEL_BL")) {
			MyDraw.SMALL_PANEL_BL = v_img();
		}
		if (name.equals("PANEL_TR")) {
			MyDraw.SMALL_PANEL_TR = v_img();
		}
		if (name.equals("PANEL_BR")) {
			MyDraw.SMALL_PANEL_BR = v_img();
		}
		if (name.equals("PANEL_T")) {
			MyDraw.SMALL_PANEL_T = v_img();
		}
		if (name.equals("PANEL_L")) {
			MyDraw.SMALL_PANEL_L = v_img();
		}
		if (name.equals("PANEL_R")) {
			MyDraw.SMALL_PANEL_R = v_img();
		}
		if (name.equals("PANEL_B")) {
			MyDraw.SMALL_PANEL_B = v_img();
		}
		if (name.equals("S_PANEL_TL")) {
			// The S_PANEL names fill a second, independent set of the same eight positions.
			MyDraw.SMALL_S_PANEL_TL = v_img();
		}
		if (name.equals("S_PANEL_BL")) {
			MyDraw.SMALL_S_PANEL_BL = v_img();
		}
		if (name.equals("S_PANEL_TR")) {
			MyDraw.SMALL_S_PANEL_TR = v_img();
		}
		if (name.equals("S_PANEL_BR")) {
			MyDraw.SMALL_S_PANEL_BR = v_img();
		}
		if (name.equals("S_PANEL_T")) {
			MyDraw.SMALL_S_PANEL_T = v_img();
		}
		if (name.equals("S_PANEL_L")) {
			MyDraw.SMALL_S_PANEL_L = v_img();
		}
		if (name.equals("S_PANEL_R")) {
			MyDraw.SMALL_S_PANEL_R = v_img();
		}
		if (name.equals("S_PANEL_B")) {
			MyDraw.SMALL_S_PANEL_B = v_img();
		}
		if (name.equals("WINDOW_INSET")) {
			MyDraw.SMALL_WINDOW_INSET = v_int();
		}
		if (name.equals("WIN_SHADOW")) {
			// WIN_SHADOW is a colour, unlike the WIN_ entries around it, which are all image
			// regions.
			MyDraw.WIN_SHADOW = v_clr();
		}
		if (name.equals("WIN_TL")) {
			MyDraw.SMALL_WIN_TL = v_img();
		}
		if (name.equals("WIN_BL")) {
			MyDraw.SMALL_WIN_BL = v_img();
		}
		if (name.equals("WIN_TR")) {
			MyDraw.SMALL_WIN_TR = v_img();
		}
		if (name.equals("WIN_BR")) {
			MyDraw.SMALL_WIN_BR = v_img();
		}
		if (name.equals("WIN_T")) {
			MyDraw.SMALL_WIN_T = v_img();
		}
		if (name.equals("WIN_L")) {
			MyDraw.SMALL_WIN_L = v_img();
		}
		if (name.equals("WIN_R")) {
			MyDraw.SMALL_WIN_R = v_img();
		}
		if (name.equals("WIN_B")) {
			MyDraw.SMALL_WIN_B = v_img();
		}
		if (name.equals("S_WIN_TL")) {
			MyDraw.SMALL_S_WIN_TL = v_img();
		}
		if (name.equals("S_WIN_BL")) {
			MyDraw.SMALL_S_WIN_BL = v_img();
		}
		if (name.equals("S_WIN_TR")) {
			MyDraw.SMALL_S_WIN_TR = v_img();
		}
		if (name.equals("S_WIN_BR")) {
			MyDraw.SMALL_S_WIN_BR = v_img();
		}
		if (name.equals("S_WIN_T")) {
			MyDraw.SMALL_S_WIN_T = v_img();
		}
		if (name.equals("S_WIN_L")) {
			MyDraw.SMALL_S_WIN_L = v_img();
		}
		if (name.equals("S_WIN_R")) {
			MyDraw.SMALL_S_WIN_R = v_img();
		}
		if (name.equals("S_WIN_B")) {
			MyDraw.SMALL_S_WIN_B = v_img();
		}
		if (name.equals("BUTTON_H")) {
			// Button height is an int; the image triplets that follow (START, MIDDLE, END) come in
			// disabled, normal and lit states, nine images in all.
			MyDraw.SMALL_BUTTON_H = v_int();
		}
		if (name.equals("BUTTON_DIS_START")) {
			MyDraw.SMALL_BUTTON_DIS_START = v_img();
		}
		if (name.equals("BUTTON_DIS_MIDDLE")) {
			MyDraw.SMALL_BUTTON_DIS_MIDDLE = v_img();
		}
		if (name.equals("BUTTON_DIS_END")) {
			MyDraw.SMALL_BUTTON_DIS_END = v_img();
		}
		if (name.equals("BUTTON_START")) {
			MyDraw.SMALL_BUTTON_START = v_img();
		}
		if (name.equals("BUTTON_MIDDLE")) {
			MyDraw.SMALL_BUTTON_MIDDLE = v_img();
		}
		if (name.equals("BUTTON_END")) {
			MyDraw.SMALL_BUTTON_END = v_img();
		}
		if (name.equals("BUTTON_LIT_START")) {
			MyDraw.SMALL_BUTTON_LIT_START = v_img();
		}
		if (name.equals("BUTTON_LIT_MIDDLE")) {
			MyDraw.SMALL_BUTTON_LIT_MIDDLE = v_img();
		}
		if (name.equals("BUTTON_LIT_END")) {
			MyDraw.SMALL_BUTTON_LIT_END = v_img();
		}
		if (name.equals("TOGGLE_OFF_START")) {
			// Toggles use four states (off, on, off lit, on lit), each with START, MIDDLE and END
			// images, giving twelve image settings.
			MyDraw.SMALL_TOGGLE_OFF_START = v_img();
		}
		if (name.equals("TOGGLE_OFF_MIDDLE")) {
			MyDraw.SMALL_TOGGLE_OFF_MIDDLE = v_img();
		}
		if (name.equals("TOGGLE_OFF_END")) {
			MyDraw.SMALL_TOGGLE_OFF_END = v_img();
		}
		if (name.equals("TOGGLE_ON_START")) {
			MyDraw.SMALL_TOGGLE_ON_START = v_img();
		}
		if (name.equals("TOGGLE_ON_MIDDLE")) {
			MyDraw.SMALL_TOGGLE_ON_MIDDLE = v_img();
		}
		if (name.equals("TOGGLE_ON_END")) {
			MyDraw.SMALL_TOGGLE_ON_END = v_img();
		}
		if (name.equals("TOGGLE_OFF_LIT_START")) {
			MyDraw.SMALL_TOGGLE_OFF_LIT_START = v_img();
		}
		if (name.equals("TOGGLE_OFF_LIT_MIDDLE")) {
			MyDraw.SMALL_TOGGLE_OFF_LIT_MIDDLE = v_img();
		}
		if (name.equals("TOGGLE_OFF_LIT_END")) {
			MyDraw.SMALL_TOGGLE_OFF_LIT_END = v_img();
		}
		if (name.equals("TOGGLE_ON_LIT_START")) {
			MyDraw.SMALL_TOGGLE_ON_LIT_START = v_img();
		}
		if (name.equals("TOGGLE_ON_LIT_MIDDLE")) {
			MyDraw.SMALL_TOGGLE_ON_LIT_MIDDLE = v_img();
		}
		if (name.equals("TOGGLE_ON_LIT_END")) {
			MyDraw.SMALL_TOGGLE_ON_LIT_END = v_img();
		}
		if (name.equals("BIG_BUTTON_H")) {
			// The big-button height and the extra widths for buttons and toggles are plain ints
			// from the "value" key.
			MyDraw.SMALL_BIG_BUTTON_H = v_int();
		}
		if (name.equals("BUTTON_EXTRA_W")) {
			MyDraw.SMALL_BUTTON_EXTRA_W = v_int();
		}
		if (name.equals("TOGGLE_EXTRA_W")) {
			MyDraw.SMALL_TOGGLE_EXTRA_W = v_int();
		}
		if (name.equals("BB_TL")) {
			// BB pieces follow the same eight-position corner and edge scheme as the panels.
			MyDraw.SMALL_BB_TL = v_img();
		}
		if (name.equals("BB_T")) {
			MyDraw.SMALL_BB_T = v_img();
		}
		if (name.equals("BB_TR")) {
			MyDraw.SMALL_BB_TR = v_img();
		}
		if (name.equals("BB_R")) {
			MyDraw.SMALL_BB_R = v_img();
		}
		if (name.equals("BB_BR")) {
			MyDraw.SMALL_BB_BR = v_img();
		}
		if (name.equals("BB_B")) {
			MyDraw.SMALL_BB_B = v_img();
		}
		if (name.equals("BB_BL")) {
			MyDraw.SMALL_BB_BL = v_img();
		}
		if (name.equals("BB_L")) {
			MyDraw.SMALL_BB_L = v_img();
		}
		if (name.equals("BB_CENTER")) {
			// BB_CENTER and HBB_CENTER are colours, so the middle of these boxes is configured as
			// a Clr rather than as an image, and neither has a size prefix.
			MyDraw.BB_CENTER = v_clr();
		}
		if (name.equals("HBB_TL")) {
			MyDraw.SMALL_HBB_TL = v_img();
		}
		if (name.equals("HBB_T")) {
			MyDraw.SMALL_HBB_T = v_img();
		}
		if (name.equals("HBB_TR")) {
			MyDraw.SMALL_HBB_TR = v_img();
		}
		if (name.equals("HBB_R")) {
			MyDraw.SMALL_HBB_R = v_img();
		}
		if (name.equals("HBB_BR")) {
			MyDraw.SMALL_HBB_BR = v_img();
		}
		if (name.equals("HBB_B")) {
			MyDraw.SMALL_HBB_B = v_img();
		}
		if (name.equals("HBB_BL")) {
			MyDraw.SMALL_HBB_BL = v_img();
		}
		if (name.equals("HBB_L")) {
			MyDraw.SMALL_HBB_L = v_img();
		}
		if (name.equals("HBB_CENTER")) {
			MyDraw.HBB_CENTER = v_clr();
		}
		if (name.equals("TOGGLE_OFF_INSIDE")) {
			MyDraw.TOGGLE_OFF_INSIDE = v_clr();
		}
		if (name.equals("ICON_BUTTON_SZ")) {
			// Icon-button size is an int, while its normal, lit, disabled and toggle states are
			// each separate image regions.
			MyDraw.SMALL_ICON_BUTTON_SZ = v_int();
		}
		if (name.equals("ICON_BUTTON")) {
			MyDraw.SMALL_ICON_BUTTON = v_img();
		}
		if (name.equals("ICON_BUTTON_LIT")) {
			MyDraw.SMALL_ICON_BUTTON_LIT = v_img();
		}
		if (name.equals("ICON_BUTTON_DISABLED")) {
			MyDraw.SMALL_ICON_BUTTON_DISABLED = v_img();
		}
		if (name.equals("ICON_TOGGLE_OFF")) {
			MyDraw.SMALL_ICON_TOGGLE_OFF = v_img();
		}
		if (name.equals("ICON_TOGGLE_ON")) {
			MyDraw.SMALL_ICON_TOGGLE_ON = v_img();
		}
		if (name.equals("ICON_TINT")) {
			// Icon tints are colours with no size variants; only this block sets them.
			MyDraw.ICON_TINT = v_clr();
		}
		if (name.equals("LIT_ICON_TINT")) {
			MyDraw.LIT_ICON_TINT = v_clr();
		}
		if (name.equals("WIN_BG")) {
			// The window and screen backgrounds are single images shared by every size, since no
			// prefixed key sets them.
			MyDraw.WIN_BG = v_img();
		}
		if (name.equals("DARK_WIN_BG")) {
			MyDraw.DARK_WIN_BG = v_img();
		}
		if (name.equals("SCREEN_BG")) {
			MyDraw.SCREEN_BG = v_img();
		}
		if (name.equals("SKY")) {
			// SKY goes to AGame and LOADING_LOGO to LoadingScreen, so this loader configures
			// classes beyond the drawing helpers as well.
			AGame.SKY = v_clr();
		}
		if (name.equals("LOADING_LOGO")) {
			LoadingScreen.LOADING_LOGO = v_img();
		}
		if (name.equals("FOUNT")) {
			// Each fount setting stores the two-element array from v_fount: index 0 holds the
			// regular fount and index 1 the variant built from the dyslexic keys.
			AGame.SMALL_FOUNT = v_fount();
		}
		if (name.equals("FOUNT_OUTLINE")) {
			AGame.SMALL_FOUNT_OUTLINE = v_fount();
		}
		if (name.equals("BIG_FOUNT")) {
			AGame.SMALL_BIG_FOUNT = v_fount();
		}
		if (name.equals("BIG_FOUNT_OUTLINE")) {
			AGame.SMALL_BIG_FOUNT_OUTLINE = v_fount();
		}
		if (name.equals("BIGGER_FOUNT")) {
			AGame.SMALL_BIGGER_FOUNT = v_fount();
		}
		if (name.equals("MAP")) {
			AGame.SMALL_MAP = v_fount();
		}
		if (name.equals("MAP_OUTLINE")) {
			AGame.SMALL_MAP_OUTLINE = v_fount();
		}
		if (name.equals("HUGE_FOUNT")) {
			// HUGE_FOUNT and STENCIL have no MEDIUM_ or LARGE_ keys in this loader, so one array
			// serves for each.
			AGame.HUGE_FOUNTS = v_fount();
		}
		if (name.equals("STENCIL")) {
			AGame.STENCILS = v_fount();
		}
		
		if (name.equals("BUTTON_TEXT_Y_OFFSET")) {
			// Text offsets are ints read from "value", like the other size settings.
			MyDraw.SMALL_BUTTON_TEXT_Y_OFFSET = v_int();
		}
		if (name.equals("BIG_BUTTON_TEXT_Y_OFFSET")) {
			MyDraw.SMALL_BIG_BUTTON_TEXT_Y_OFFSET = v_int();
		}
		if (name.equals("BUTTON_TEXT_COLOR")) {
			// Button text and hotkey colours are stored only as bracketed strings; no Clr field is
			// kept for either.
			MyDraw.BUTTON_TEXT_COLOR = "[" + v_clr().toString() + "]";
		}
		if (name.equals("BUTTON_HOTKEY_COLOR")) {
			MyDraw.BUTTON_HOTKEY_COLOR = "[" + v_clr().toString() + "]";
		}
		
		if (name.equals("UI_GLOW_COLOR")) {
			// Glow colours are Clr values with no size variants.
			MyDraw.UI_GLOW_COLOR = v_clr();
		}
		if (name.equals("GOLD_BUTTON_GLOW")) {
			MyDraw.GOLD_BUTTON_GLOW = v_clr();
		}
		
		if (name.equals("SCROLL_BAR_W")) {
			// Scroll-bar settings write to ScrollBar's static fields instead of MyDraw's; the
			// width is an int and the rest are images.
			ScrollBar.SMALL_SCROLL_BAR_W = v_int();
		}
		if (name.equals("UP_BUTTON")) {
			ScrollBar.SMALL_UP_BUTTON = v_img();
		}
		if (name.equals("DOWN_BUTTON")) {
			ScrollBar.SMALL_DOWN_BUTTON = v_img();
		}
		if (name.equals("UP_BUTTON_LIT")) {
			ScrollBar.SMALL_UP_BUTTON_LIT = v_img();
		}
		if (name.equals("DOWN_BUTTON_LIT")) {
			ScrollBar.SMALL_DOWN_BUTTON_LIT = v_img();
		}
		if (name.equals("SMALL_UP_BUTTON_DISABLED")) {
			// For the two disabled arrow images, the JSON name itself carries the SMALL_ prefix,
			// unlike the other unprefixed scroll-bar keys, so a settings file must spell them that
			// way.
			ScrollBar.SMALL_UP_BUTTON_DISABLED = v_img();
		}
		if (name.equals("SMALL_DOWN_BUTTON_DISABLED")) {
			ScrollBar.SMALL_DOWN_BUTTON_DISABLED = v_img();
		}
		if (name.equals("SCROLL_THUMB_TOP")) {
			ScrollBar.SMALL_SCROLL_THUMB_TOP = v_img();
		}
		if (name.equals("SCROLL_THUMB_MIDDLE")) {
			ScrollBar.SMALL_SCROLL_THUMB_MIDDLE = v_img();
		}
		if (name.equals("SCROLL_THUMB_BOTTOM")) {
			ScrollBar.SMALL_SCROLL_THUMB_BOTTOM = v_img();
		}
		if (name.equals("LEFT_BORDER")) {
			ScrollBar.SMALL_LEFT_BORDER = v_img();
		}
		if (name.equals("RIGHT_BORDER")) {
			ScrollBar.SMALL_RIGHT_BORDER = v_img();
		}
		if (name.equals("BAR_BG")) {
			// BAR_BG is a single colour; none of the size blocks set it.
			ScrollBar.BAR_BG = v_clr();
		}
		
		if (name.equals("SHIP_SELECT")) {
			// Selection and targeting colours come in pairs with a 2 suffix. Each name is its own
			// setting, so one member of a pair can be set without the other.
			SelectionVisualLayer.SHIP_SELECT = v_clr();
		}
		if (name.equals("SHIP_SELECT2")) {
			SelectionVisualLayer.SHIP_SELECT2 = v_clr();
		}
		if (name.equals("SHIP_TARGET")) {
			SelectionVisualLayer.SHIP_TARGET = v_clr();
		}
		if (name.equals("SHIP_TARGET2")) {
			SelectionVisualLayer.SHIP_TARGET2 = v_clr();
		}
		if (name.equals("TROOPS_MOVE")) {
			SelectionVisualLayer.TROOPS_MOVE = v_clr();
		}
		if (name.equals("TROOPS_MOVE2")) {
			SelectionVisualLayer.TROOPS_MOVE2 = v_clr();
		}
		if (name.equals("TROOPS_BOARD")) {
			SelectionVisualLayer.TROOPS_BOARD = v_clr();
		}
		if (name.equals("TROOPS_BOARD2")) {
			SelectionVisualLayer.TROOPS_BOARD2 = v_clr();
		}
		
		if (name.equals("SHOUT_BUBBLE_LEFT")) {
			// Shout-bubble images write to ShoutOverlay; the bubble colour is a Clr and the text
			// colour is kept only as a bracketed string.
			ShoutOverlay.SMALL_SHOUT_BUBBLE_LEFT = v_img();
		}
		if (name.equals("SHOUT_BUBBLE_RIGHT")) {
			ShoutOverlay.SMALL_SHOUT_BUBBLE_RIGHT = v_img();
		}
		if (name.equals("SHOUT_BUBBLE_C")) {
			ShoutOverlay.SHOUT_BUBBLE_C = v_clr();
		}
		if (name.equals("SHOUT_TEXT_C")) {
			ShoutOverlay.SHOUT_TEXT_C = "[" + v_clr().toString() + "]";
		}
		
		if (name.equals("STRATEGIC_MUSIC")) {
			// Music settings read the "list" key, not "value". Each v_StringList call builds a
			// fresh ArrayList, so the five music fields never share one list object.
			AGame.STRATEGIC_MUSIC = v_StringList();
		}
		if (name.equals("COMBAT_MUSIC")) {
			AGame.COMBAT_MUSIC = v_StringList();
		}
		if (name.equals("EDITOR_MUSIC")) {
			AGame.EDITOR_MUSIC = v_StringList();
		}
		if (name.equals("CITY_MUSIC")) {
			AGame.CITY_MUSIC = v_StringList();
		}
		if (name.equals("LOADING_MUSIC")) {
			AGame.LOADING_MUSIC = v_StringList();
		}
		
		if (name.equals("FIRE_ARC_ARC")) {
			// Fire-arc colours use v_color, so they are stored as Slick Color objects rather than
			// Clr, with the same default alpha of 255.
			Airship.FIRE_ARC_ARC = v_color();
		}
		if (name.equals("FIRE_ARC_LINE")) {
			Airship.FIRE_ARC_LINE = v_color();
		}
		if (name.equals("FIRE_ARC_DISABLED_ARC")) {
			Airship.FIRE_ARC_DISABLED_ARC = v_color();
		}
		if (name.equals("FIRE_ARC_DISABLED_LINE")) {
			Airship.FIRE_ARC_DISABLED_LINE = v_color();
		}
		
		// Medium
		if (name.equals("MEDIUM_SLIDER_KNOB")) {
			// The medium block sets only sizes, image regions and founts; the colours set above
			// have no MEDIUM_ counterparts.
			MyDraw.MEDIUM_SLIDER_KNOB = v_img();
		}
		if (name.equals("MEDIUM_BUTTON_SPACING")) {
			MyDraw.MEDIUM_BUTTON_SPACING = v_int();
		}
		if (name.equals("MEDIUM_UI_SPACING")) {
			MyDraw.MEDIUM_UI_SPACING = v_int();
		}
		if (name.equals("MEDIUM_TRIANGLE_CLOSED")) {
			MyDraw.MEDIUM_TRIANGLE_CLOSED = v_img();
		}
		if (name.equals("MEDIUM_TRIANGLE_OPEN")) {
			MyDraw.MEDIUM_TRIANGLE_OPEN = v_img();
		}
		if (name.equals("MEDIUM_PROGRESS_BAR_H")) {
			MyDraw.MEDIUM_PROGRESS_BAR_H = v_int();
		}
		
		if (name.equals("MEDIUM_SCROLL_EL_SPACING")) {
			MyDraw.MEDIUM_SCROLL_EL_SPACING = v_int();
		}
		if (name.equals("MEDIUM_SIDE_CLEARANCE")) {
			MyDraw.MEDIUM_SIDE_CLEARANCE = v_int();
		}
		if (name.equals("MEDIUM_TOP_BAR_H")) {
			MyDraw.MEDIUM_TOP_BAR_H = v_int();
		}
		if (name.equals("MEDIUM_TOP_BAR_INSET")) {
			MyDraw.MEDIUM_TOP_BAR_INSET = v_int();
		}
		if (name.equals("MEDIUM_TOP_BAR_TOP_SEGMENT")) {
			MyDraw.MEDIUM_TOP_BAR_TOP_SEGMENT = v_img();
		}
		if (name.equals("MEDIUM_TOP_BAR_BOTTOM_SEGMENT")) {
			MyDraw.MEDIUM_TOP_BAR_BOTTOM_SEGMENT = v_img();
		}
		if (name.equals("MEDIUM_RHS_WINDOW_SIDE_SEGMENT")) {
			MyDraw.MEDIUM_RHS_WINDOW_SIDE_SEGMENT = v_img();
		}
		if (name.equals("MEDIUM_LHS_WINDOW_SIDE_SEGMENT")) {
			MyDraw.MEDIUM_LHS_WINDOW_SIDE_SEGMENT = v_img();
		}
		if (name.equals("MEDIUM_PANEL_INSET")) {
			MyDraw.MEDIUM_PANEL_INSET = v_int();
		}
		if (name.equals("MEDIUM_PANEL_TL")) {
			MyDraw.MEDIUM_PANEL_TL = v_img();
		}
		if (name.equals("MEDIUM_PANEL_BL")) {
			MyDraw.MEDIUM_PANEL_BL = v_img();
		}
		if (name.equals("MEDIUM_PANEL_TR")) {
			MyDraw.MEDIUM_PANEL_TR = v_img();
		}
		if (name.equals("MEDIUM_PANEL_BR")) {
			MyDraw.MEDIUM_PANEL_BR = v_img();
		}
		if (name.equals("MEDIUM_PANEL_T")) {
			MyDraw.MEDIUM_PANEL_T = v_img();
		}
		if (name.equals("MEDIUM_PANEL_L")) {
			MyDraw.MEDIUM_PANEL_L = v_img();
		}
		if (name.equals("MEDIUM_PANEL_R")) {
			MyDraw.MEDIUM_PANEL_R = v_img();
		}
		if (name.equals("MEDIUM_PANEL_B")) {
			MyDraw.MEDIUM_PANEL_B = v_img();
		}
		if (name.equals("MEDIUM_S_PANEL_TL")) {
			MyDraw.MEDIUM_S_PANEL_TL = v_img();
		}
		if (name.equals("MEDIUM_S_PANEL_BL")) {
			MyDraw.MEDIUM_S_PANEL_BL = v_img();
		}
		if (name.equals("MEDIUM_S_PANEL_TR")) {
			MyDraw.MEDIUM_S_PANEL_TR = v_img();
		}
		if (name.equals("MEDIUM_S_PANEL_BR")) {
			MyDraw.MEDIUM_S_PANEL_BR = v_img();
		}
		if (name.equals("MEDIUM_S_PANEL_T")) {
			MyDraw.MEDIUM_S_PANEL_T = v_img();
		}
		if (name.equals("MEDIUM_S_PANEL_L")) {
			MyDraw.MEDIUM_S_PANEL_L = v_img();
		}
		if (name.equals("MEDIUM_S_PANEL_R")) {
			MyDraw.MEDIUM_S_PANEL_R = v_img();
		}
		if (name.equals("MEDIUM_S_PANEL_B")) {
			MyDraw.MEDIUM_S_PANEL_B = v_img();
		}
		if (name.equals("MEDIUM_WINDOW_INSET")) {
			MyDraw.MEDIUM_WINDOW_INSET = v_int();
		}
		if (name.equals("MEDIUM_WIN_TL")) {
			MyDraw.MEDIUM_WIN_TL = v_img();
		}
		if (name.equals("MEDIUM_WIN_BL")) {
			MyDraw.MEDIUM_WIN_BL = v_img();
		}
		if (name.equals("MEDIUM_WIN_TR")) {
			MyDraw.MEDIUM_WIN_TR = v_img();
		}
		if (name.equals("MEDIUM_WIN_BR")) {
			MyDraw.MEDIUM_WIN_BR = v_img();
		}
		if (name.equals("MEDIUM_WIN_T")) {
			MyDraw.MEDIUM_WIN_T = v_img();
		}
		if (name.equals("MEDIUM_WIN_L")) {
			MyDraw.MEDIUM_WIN_L = v_img();
		}
		if (name.equals("MEDIUM_WIN_R")) {
			MyDraw.MEDIUM_WIN_R = v_img();
		}
		if (name.equals("MEDIUM_WIN_B")) {
			MyDraw.MEDIUM_WIN_B = v_img();
		}
		if (name.equals("MEDIUM_S_WIN_TL")) {
			MyDraw.MEDIUM_S_WIN_TL = v_img();
		}
		if (name.equals("MEDIUM_S_WIN_BL")) {
			MyDraw.MEDIUM_S_WIN_BL = v_img();
		}
		if (name.equals("MEDIUM_S_WIN_TR")) {
			MyDraw.MEDIUM_S_WIN_TR = v_img();
		}
		if (name.equals("MEDIUM_S_WIN_BR")) {
			MyDraw.MEDIUM_S_WIN_BR = v_img();
		}
		if (name.equals("MEDIUM_S_WIN_T")) {
			MyDraw.MEDIUM_S_WIN_T = v_img();
		}
		if (name.equals("MEDIUM_S_WIN_L")) {
			MyDraw.MEDIUM_S_WIN_L = v_img();
		}
		if (name.equals("MEDIUM_S_WIN_R")) {
			MyDraw.MEDIUM_S_WIN_R = v_img();
		}
		if (name.equals("MEDIUM_S_WIN_B")) {
			MyDraw.MEDIUM_S_WIN_B = v_img();
		}
		if (name.equals("MEDIUM_BUTTON_H")) {
			// Medium buttons and toggles repeat the state and START, MIDDLE, END layout of the
			// small set.
			MyDraw.MEDIUM_BUTTON_H = v_int();
		}
		if (name.equals("MEDIUM_BUTTON_DIS_START")) {
			MyDraw.MEDIUM_BUTTON_DIS_START = v_img();
		}
		if (name.equals("MEDIUM_BUTTON_DIS_MIDDLE")) {
			MyDraw.MEDIUM_BUTTON_DIS_MIDDLE = v_img();
		}
		if (name.equals("MEDIUM_BUTTON_DIS_END")) {
			MyDraw.MEDIUM_BUTTON_DIS_END = v_img();
		}
		if (name.equals("MEDIUM_BUTTON_START")) {
			MyDraw.MEDIUM_BUTTON_START = v_img();
		}
		if (name.equals("MEDIUM_BUTTON_MIDDLE")) {
			MyDraw.MEDIUM_BUTTON_MIDDLE = v_img();
		}
		if (name.equals("MEDIUM_BUTTON_END")) {
			MyDraw.MEDIUM_BUTTON_END = v_img();
		}
		if (name.equals("MEDIUM_BUTTON_LIT_START")) {
			MyDraw.MEDIUM_BUTTON_LIT_START = v_img();
		}
		if (name.equals("MEDIUM_BUTTON_LIT_MIDDLE")) {
			MyDraw.MEDIUM_BUTTON_LIT_MIDDLE = v_img();
		}
		if (name.equals("MEDIUM_BUTTON_LIT_END")) {
			MyDraw.MEDIUM_BUTTON_LIT_END = v_img();
		}
		if (name.equals("MEDIUM_TOGGLE_OFF_START")) {
			MyDraw.MEDIUM_TOGGLE_OFF_START = v_img();
		}
		if (name.equals("MEDIUM_TOGGLE_OFF_MIDDLE")) {
			MyDraw.MEDIUM_TOGGLE_OFF_MIDDLE = v_img();
		}
		if (name.equals("MEDIUM_TOGGLE_OFF_END")) {
			MyDraw.MEDIUM_TOGGLE_OFF_END = v_img();
		}
		if (name.equals("MEDIUM_TOGGLE_ON_START")) {
			MyDraw.MEDIUM_TOGGLE_ON_START = v_img();
		}
		if (name.equals("MEDIUM_TOGGLE_ON_MIDDLE")) {
			MyDraw.MEDIUM_TOGGLE_ON_MIDDLE = v_img();
		}
		if (name.equals("MEDIUM_TOGGLE_ON_END")) {
			MyDraw.MEDIUM_TOGGLE_ON_END = v_img();
		}
		if (name.equals("MEDIUM_TOGGLE_OFF_LIT_START")) {
			MyDraw.MEDIUM_TOGGLE_OFF_LIT_START = v_img();
		}
		if (name.equals("MEDIUM_TOGGLE_OFF_LIT_MIDDLE")) {
			MyDraw.MEDIUM_TOGGLE_OFF_LIT_MIDDLE = v_img();
		}
		if (name.equals("MEDIUM_TOGGLE_OFF_LIT_END")) {
			MyDraw.MEDIUM_TOGGLE_OFF_LIT_END = v_img();
		}
		if (name.equals("MEDIUM_TOGGLE_ON_LIT_START")) {
			MyDraw.MEDIUM_TOGGLE_ON_LIT_START = v_img();
		}
		if (name.equals("MEDIUM_TOGGLE_ON_LIT_MIDDLE")) {
			MyDraw.MEDIUM_TOGGLE_ON_LIT_MIDDLE = v_img();
		}
		if (name.equals("MEDIUM_TOGGLE_ON_LIT_END")) {
			MyDraw.MEDIUM_TOGGLE_ON_LIT_END = v_img();
		}
		if (name.equals("MEDIUM_BIG_BUTTON_H")) {
			MyDraw.MEDIUM_BIG_BUTTON_H = v_int();
		}
		if (name.equals("MEDIUM_BUTTON_EXTRA_W")) {
			MyDraw.MEDIUM_BUTTON_EXTRA_W = v_int();
		}
		if (name.equals("MEDIUM_TOGGLE_EXTRA_W")) {
			MyDraw.MEDIUM_TOGGLE_EXTRA_W = v_int();
		}
		if (name.equals("MEDIUM_BB_TL")) {
			MyDraw.MEDIUM_BB_TL = v_img();
		}
		if (name.equals("MEDIUM_BB_T")) {
			MyDraw.MEDIUM_BB_T = v_img();
		}
		if (name.equals("MEDIUM_BB_TR")) {
			MyDraw.MEDIUM_BB_TR = v_img();
		}
		if (name.equals("MEDIUM_BB_R")) {
			MyDraw.MEDIUM_BB_R = v_img();
		}
		if (name.equals("MEDIUM_BB_BR")) {
			MyDraw.MEDIUM_BB_BR = v_img();
		}
		if (name.equals("MEDIUM_BB_B")) {
			MyDraw.MEDIUM_BB_B = v_img();
		}
		if (name.equals("MEDIUM_BB_BL")) {
			MyDraw.MEDIUM_BB_BL = v_img();
		}
		if (name.equals("MEDIUM_BB_L")) {
			MyDraw.MEDIUM_BB_L = v_img();
		}
		if (name.equals("MEDIUM_HBB_TL")) {
			MyDraw.MEDIUM_HBB_TL = v_img();
		}
		if (name.equals("MEDIUM_HBB_T")) {
			MyDraw.MEDIUM_HBB_T = v_img();
		}
		if (name.equals("MEDIUM_HBB_TR")) {
			MyDraw.MEDIUM_HBB_TR = v_img();
		}
		if (name.equals("MEDIUM_HBB_R")) {
			MyDraw.MEDIUM_HBB_R = v_img();
		}
		if (name.equals("MEDIUM_HBB_BR")) {
			MyDraw.MEDIUM_HBB_BR = v_img();
		}
		if (name.equals("MEDIUM_HBB_B")) {
			MyDraw.MEDIUM_HBB_B = v_img();
		}
		if (name.equals("MEDIUM_HBB_BL")) {
			MyDraw.MEDIUM_HBB_BL = v_img();
		}
		if (name.equals("MEDIUM_HBB_L")) {
			MyDraw.MEDIUM_HBB_L = v_img();
		}
		if (name.equals("MEDIUM_ICON_BUTTON_SZ")) {
			MyDraw.MEDIUM_ICON_BUTTON_SZ = v_int();
		}
		if (name.equals("MEDIUM_ICON_BUTTON")) {
			MyDraw.MEDIUM_ICON_BUTTON = v_img();
		}
		if (name.equals("MEDIUM_ICON_BUTTON_LIT")) {
			MyDraw.MEDIUM_ICON_BUTTON_LIT = v_img();
		}
		if (name.equals("MEDIUM_ICON_BUTTON_DISABLED")) {
			MyDraw.MEDIUM_ICON_BUTTON_DISABLED = v_img();
		}
		if (name.equals("MEDIUM_ICON_TOGGLE_OFF")) {
			MyDraw.MEDIUM_ICON_TOGGLE_OFF = v_img();
		}
		if (name.equals("MEDIUM_ICON_TOGGLE_ON")) {
			MyDraw.MEDIUM_ICON_TOGGLE_ON = v_img();
		}
		
		if (name.equals("MEDIUM_FOUNT")) {
			// Seven fount names get medium versions here; the huge and stencil founts stay single.
			AGame.MEDIUM_FOUNT = v_fount();
		}
		if (name.equals("MEDIUM_FOUNT_OUTLINE")) {
			AGame.MEDIUM_FOUNT_OUTLINE = v_fount();
		}
		if (name.equals("MEDIUM_BIG_FOUNT")) {
			AGame.MEDIUM_BIG_FOUNT = v_fount();
		}
		if (name.equals("MEDIUM_BIG_FOUNT_OUTLINE")) {
			AGame.MEDIUM_BIG_FOUNT_OUTLINE = v_fount();
		}
		if (name.equals("MEDIUM_BIGGER_FOUNT")) {
			AGame.MEDIUM_BIGGER_FOUNT = v_fount();
		}
		if (name.equals("MEDIUM_MAP")) {
			AGame.MEDIUM_MAP = v_fount();
		}
		if (name.equals("MEDIUM_MAP_OUTLINE")) {
			AGame.MEDIUM_MAP_OUTLINE = v_fount();
		}
		
		if (name.equals("MEDIUM_BUTTON_TEXT_Y_OFFSET")) {
			MyDraw.MEDIUM_BUTTON_TEXT_Y_OFFSET = v_int();
		}
		if (name.equals("MEDIUM_BIG_BUTTON_TEXT_Y_OFFSET")) {
			MyDraw.MEDIUM_BIG_BUTTON_TEXT_Y_OFFSET = v_int();
		}
		
		if (name.equals("MEDIUM_SCROLL_BAR_W")) {
			// Medium scroll-bar keys, including the disabled arrows, use the MEDIUM_ prefix in
			// both the JSON name and the field name.
			ScrollBar.MEDIUM_SCROLL_BAR_W = v_int();
		}
		if (name.equals("MEDIUM_UP_BUTTON")) {
			ScrollBar.MEDIUM_UP_BUTTON = v_img();
		}
		if (name.equals("MEDIUM_DOWN_BUTTON")) {
			ScrollBar.MEDIUM_DOWN_BUTTON = v_img();
		}
		if (name.equals("MEDIUM_UP_BUTTON_LIT")) {
			ScrollBar.MEDIUM_UP_BUTTON_LIT = v_img();
		}
		if (name.equals("MEDIUM_DOWN_BUTTON_LIT")) {
			ScrollBar.MEDIUM_DOWN_BUTTON_LIT = v_img();
		}
		if (name.equals("MEDIUM_UP_BUTTON_DISABLED")) {
			ScrollBar.MEDIUM_UP_BUTTON_DISABLED = v_img();
		}
		if (name.equals("MEDIUM_DOWN_BUTTON_DISABLED")) {
			ScrollBar.MEDIUM_DOWN_BUTTON_DISABLED = v_img();
		}
		if (name.equals("MEDIUM_SCROLL_THUMB_TOP")) {
			ScrollBar.MEDIUM_SCROLL_THUMB_TOP = v_img();
		}
		if (name.equals("MEDIUM_SCROLL_THUMB_MIDDLE")) {
			ScrollBar.MEDIUM_SCROLL_THUMB_MIDDLE = v_img();
		}
		if (name.equals("MEDIUM_SCROLL_THUMB_BOTTOM")) {
			ScrollBar.MEDIUM_SCROLL_THUMB_BOTTOM = v_img();
		}
		if (name.equals("MEDIUM_LEFT_BORDER")) {
			ScrollBar.MEDIUM_LEFT_BORDER = v_img();
		}
		if (name.equals("MEDIUM_RIGHT_BORDER")) {
			ScrollBar.MEDIUM_RIGHT_BORDER = v_img();
		}
		
		if (name.equals("MEDIUM_SHOUT_BUBBLE_LEFT")) {
			// Only the left and right bubble images change with size; the bubble and text colours
			// come from the unprefixed SHOUT_ keys alone.
			ShoutOverlay.MEDIUM_SHOUT_BUBBLE_LEFT = v_img();
		}
		if (name.equals("MEDIUM_SHOUT_BUBBLE_RIGHT")) {
			ShoutOverlay.MEDIUM_SHOUT_BUBBLE_RIGHT = v_img();
		}
		
		// LARGE
		if (name.equals("LARGE_SLIDER_KNOB")) {
			// The large block follows the same pattern as the medium one, with each name prefixed
			// LARGE_ and written to the matching LARGE_ field.
			MyDraw.LARGE_SLIDER_KNOB = v_img();
		}
		if (name.equals("LARGE_BUTTON_SPACING")) {
			MyDraw.LARGE_BUTTON_SPACING = v_int();
		}
		if (name.equals("LARGE_UI_SPACING")) {
			MyDraw.LARGE_UI_SPACING = v_int();
		}
		if (name.equals("LARGE_TRIANGLE_CLOSED")) {
			MyDraw.LARGE_TRIANGLE_CLOSED = v_img();
		}
		if (name.equals("LARGE_TRIANGLE_OPEN")) {
			MyDraw.LARGE_TRIANGLE_OPEN = v_img();
		}
		if (name.equals("LARGE_PROGRESS_BAR_H")) {
			MyDraw.LARGE_PROGRESS_BAR_H = v_int();
		}
		if (name.equals("LARGE_SCROLL_EL_SPACING")) {
			MyDraw.LARGE_SCROLL_EL_SPACING = v_int();
		}
		if (name.equals("LARGE_SIDE_CLEARANCE")) {
			MyDraw.LARGE_SIDE_CLEARANCE = v_int();
		}
		if (name.equals("LARGE_TOP_BAR_H")) {
			MyDraw.LARGE_TOP_BAR_H = v_int();
		}
		if (name.equals("LARGE_TOP_BAR_INSET")) {
			MyDraw.LARGE_TOP_BAR_INSET = v_int();
		}
		if (name.equals("LARGE_TOP_BAR_TOP_SEGMENT")) {
			MyDraw.LARGE_TOP_BAR_TOP_SEGMENT = v_img();
		}
		if (name.equals("LARGE_TOP_BAR_BOTTOM_SEGMENT")) {
			MyDraw.LARGE_TOP_BAR_BOTTOM_SEGMENT = v_img();
		}
		if (name.equals("LARGE_RHS_WINDOW_SIDE_SEGMENT")) {
			MyDraw.LARGE_RHS_WINDOW_SIDE_SEGMENT = v_img();
		}
		if (name.equals("LARGE_LHS_WINDOW_SIDE_SEGMENT")) {
			MyDraw.LARGE_LHS_WINDOW_SIDE_SEGMENT = v_img();
		}
		if (name.equals("LARGE_PANEL_INSET")) {
			MyDraw.LARGE_PANEL_INSET = v_int();
		}
		if (name.equals("LARGE_PANEL_TL")) {
			MyDraw.LARGE_PANEL_TL = v_img();
		}
		if (name.equals("LARGE_PANEL_BL")) {
			MyDraw.LARGE_PANEL_BL = v_img();
		}
		if (name.equals("LARGE_PANEL_TR")) {
			MyDraw.LARGE_PANEL_TR = v_img();
		}
		if (name.equals("LARGE_PANEL_BR")) {
			MyDraw.LARGE_PANEL_BR = v_img();
		}
		if (name.equals("LARGE_PANEL_T")) {
			MyDraw.LARGE_PANEL_T = v_img();
		}
		if (name.equals("LARGE_PANEL_L")) {
			MyDraw.LARGE_PANEL_L = v_img();
		}
		if (name.equals("LARGE_PANEL_R")) {
			MyDraw.LARGE_PANEL_R = v_img();
		}
		if (name.equals("LARGE_PANEL_B")) {
			MyDraw.LARGE_PANEL_B = v_img();
		}
		if (name.equals("LARGE_S_PANEL_TL")) {
			MyDraw.LARGE_S_PANEL_TL = v_img();
		}
		if (name.equals("LARGE_S_PANEL_BL")) {
			MyDraw.LARGE_S_PANEL_BL = v_img();
		}
		if (name.equals("LARGE_S_PANEL_TR")) {
			MyDraw.LARGE_S_PANEL_TR = v_img();
		}
		if (name.equals("LARGE_S_PANEL_BR")) {
			MyDraw.LARGE_S_PANEL_BR = v_img();
		}
		if (name.equals("LARGE_S_PANEL_T")) {
			MyDraw.LARGE_S_PANEL_T = v_img();
		}
		if (name.equals("LARGE_S_PANEL_L")) {
			MyDraw.LARGE_S_PANEL_L = v_img();
		}
		if (name.equals("LARGE_S_PANEL_R")) {
			MyDraw.LARGE_S_PANEL_R = v_img();
		}
		if (name.equals("LARGE_S_PANEL_B")) {
			MyDraw.LARGE_S_PANEL_B = v_img();
		}
		if (name.equals("LARGE_WINDOW_INSET")) {
			MyDraw.LARGE_WINDOW_INSET = v_int();
		}
		if (name.equals("LARGE_WIN_TL")) {
			MyDraw.LARGE_WIN_TL = v_img();
		}
		if (name.equals("LARGE_WIN_BL")) {
			MyDraw.LARGE_WIN_BL = v_img();
		}
		if (name.equals("LARGE_WIN_TR")) {
			MyDraw.LARGE_WIN_TR = v_img();
		}
		if (name.equals("LARGE_WIN_BR")) {
			MyDraw.LARGE_WIN_BR = v_img();
		}
		if (name.equals("LARGE_WIN_T")) {
			MyDraw.LARGE_WIN_T = v_img();
		}
		if (name.equals("LARGE_WIN_L")) {
			MyDraw.LARGE_WIN_L = v_img();
		}
		if (name.equals("LARGE_WIN_R")) {
			MyDraw.LARGE_WIN_R = v_img();
		}
		if (name.equals("LARGE_WIN_B")) {
			MyDraw.LARGE_WIN_B = v_img();
		}
		if (name.equals("LARGE_S_WIN_TL")) {
			MyDraw.LARGE_S_WIN_TL = v_img();
		}
		if (name.equals("LARGE_S_WIN_BL")) {
			MyDraw.LARGE_S_WIN_BL = v_img();
		}
		if (name.equals("LARGE_S_WIN_TR")) {
			MyDraw.LARGE_S_WIN_TR = v_img();
		}
		if (name.equals("LARGE_S_WIN_BR")) {
			MyDraw.LARGE_S_WIN_BR = v_img();
		}
		if (name.equals("LARGE_S_WIN_T")) {
			MyDraw.LARGE_S_WIN_T = v_img();
		}
		if (name.equals("LARGE_S_WIN_L")) {
			MyDraw.LARGE_S_WIN_L = v_img();
		}
		if (name.equals("LARGE_S_WIN_R")) {
			MyDraw.LARGE_S_WIN_R = v_img();
		}
		if (name.equals("LARGE_S_WIN_B")) {
			MyDraw.LARGE_S_WIN_B = v_img();
		}
		if (name.equals("LARGE_BUTTON_H")) {
			MyDraw.LARGE_BUTTON_H = v_int();
		}
		if (name.equals("LARGE_BUTTON_DIS_START")) {
			MyDraw.LARGE_BUTTON_DIS_START = v_img();
		}
		if (name.equals("LARGE_BUTTON_DIS_MIDDLE")) {
			MyDraw.LARGE_BUTTON_DIS_MIDDLE = v_img();
		}
		if (name.equals("LARGE_BUTTON_DIS_END")) {
			MyDraw.LARGE_BUTTON_DIS_END = v_img();
		}
		if (name.equals("LARGE_BUTTON_START")) {
			MyDraw.LARGE_BUTTON_START = v_img();
		}
		if (name.equals("LARGE_BUTTON_MIDDLE")) {
			MyDraw.LARGE_BUTTON_MIDDLE = v_img();
		}
		if (name.equals("LARGE_BUTTON_END")) {
			MyDraw.LARGE_BUTTON_END = v_img();
		}
		if (name.equals("LARGE_BUTTON_LIT_START")) {
			MyDraw.LARGE_BUTTON_LIT_START = v_img();
		}
		if (name.equals("LARGE_BUTTON_LIT_MIDDLE")) {
			MyDraw.LARGE_BUTTON_LIT_MIDDLE = v_img();
		}
		if (name.equals("LARGE_BUTTON_LIT_END")) {
			MyDraw.LARGE_BUTTON_LIT_END = v_img();
		}
		if (name.equals("LARGE_TOGGLE_OFF_START")) {
			MyDraw.LARGE_TOGGLE_OFF_START = v_img();
		}
		if (name.equals("LARGE_TOGGLE_OFF_MIDDLE")) {
			MyDraw.LARGE_TOGGLE_OFF_MIDDLE = v_img();
		}
		if (name.equals("LARGE_TOGGLE_OFF_END")) {
			MyDraw.LARGE_TOGGLE_OFF_END = v_img();
		}
		if (name.equals("LARGE_TOGGLE_ON_START")) {
			MyDraw.LARGE_TOGGLE_ON_START = v_img();
		}
		if (name.equals("LARGE_TOGGLE_ON_MIDDLE")) {
			MyDraw.LARGE_TOGGLE_ON_MIDDLE = v_img();
		}
		if (name.equals("LARGE_TOGGLE_ON_END")) {
			MyDraw.LARGE_TOGGLE_ON_END = v_img();
		}
		if (name.equals("LARGE_TOGGLE_OFF_LIT_START")) {
			MyDraw.LARGE_TOGGLE_OFF_LIT_START = v_img();
		}
		if (name.equals("LARGE_TOGGLE_OFF_LIT_MIDDLE")) {
			MyDraw.LARGE_TOGGLE_OFF_LIT_MIDDLE = v_img();
		}
		if (name.equals("LARGE_TOGGLE_OFF_LIT_END")) {
			MyDraw.LARGE_TOGGLE_OFF_LIT_END = v_img();
		}
		if (name.equals("LARGE_TOGGLE_ON_LIT_START")) {
			MyDraw.LARGE_TOGGLE_ON_LIT_START = v_img();
		}
		if (name.equals("LARGE_TOGGLE_ON_LIT_MIDDLE")) {
			MyDraw.LARGE_TOGGLE_ON_LIT_MIDDLE = v_img();
		}
		if (name.equals("LARGE_TOGGLE_ON_LIT_END")) {
			MyDraw.LARGE_TOGGLE_ON_LIT_END = v_img();
		}
		if (name.equals("LARGE_BIG_BUTTON_H")) {
			MyDraw.LARGE_BIG_BUTTON_H = v_int();
		}
		if (name.equals("LARGE_BUTTON_EXTRA_W")) {
			MyDraw.LARGE_BUTTON_EXTRA_W = v_int();
		}
		if (name.equals("LARGE_TOGGLE_EXTRA_W")) {
			MyDraw.LARGE_TOGGLE_EXTRA_W = v_int();
		}
		if (name.equals("LARGE_BB_TL")) {
			MyDraw.LARGE_BB_TL = v_img();
		}
		if (name.equals("LARGE_BB_T")) {
			MyDraw.LARGE_BB_T = v_img();
		}
		if (name.equals("LARGE_BB_TR")) {
			MyDraw.LARGE_BB_TR = v_img();
		}
		if (name.equals("LARGE_BB_R")) {
			MyDraw.LARGE_BB_R = v_img();
		}
		if (name.equals("LARGE_BB_BR")) {
			MyDraw.LARGE_BB_BR = v_img();
		}
		if (name.equals("LARGE_BB_B")) {
			MyDraw.LARGE_BB_B = v_img();
		}
		if (name.equals("LARGE_BB_BL")) {
			MyDraw.LARGE_BB_BL = v_img();
		}
		if (name.equals("LARGE_BB_L")) {
			MyDraw.LARGE_BB_L = v_img();
		}
		if (name.equals("LARGE_HBB_TL")) {
			MyDraw.LARGE_HBB_TL = v_img();
		}
		if (name.equals("LARGE_HBB_T")) {
			MyDraw.LARGE_HBB_T = v_img();
		}
		if (name.equals("LARGE_HBB_TR")) {
			MyDraw.LARGE_HBB_TR = v_img();
		}
		if (name.equals("LARGE_HBB_R")) {
			MyDraw.LARGE_HBB_R = v_img();
		}
		if (name.equals("LARGE_HBB_BR")) {
			MyDraw.LARGE_HBB_BR = v_img();
		}
		if (name.equals("LARGE_HBB_B")) {
			MyDraw.LARGE_HBB_B = v_img();
		}
		if (name.equals("LARGE_HBB_BL")) {
			MyDraw.LARGE_HBB_BL = v_img();
		}
		if (name.equals("LARGE_HBB_L")) {
			MyDraw.LARGE_HBB_L = v_img();
		}
		if (name.equals("LARGE_ICON_BUTTON_SZ")) {
			MyDraw.LARGE_ICON_BUTTON_SZ = v_int();
		}
		if (name.equals("LARGE_ICON_BUTTON")) {
			MyDraw.LARGE_ICON_BUTTON = v_img();
		}
		if (name.equals("LARGE_ICON_BUTTON_LIT")) {
			MyDraw.LARGE_ICON_BUTTON_LIT = v_img();
		}
		if (name.equals("LARGE_ICON_BUTTON_DISABLED")) {
			MyDraw.LARGE_ICON_BUTTON_DISABLED = v_img();
		}
		if (name.equals("LARGE_ICON_TOGGLE_OFF")) {
			MyDraw.LARGE_ICON_TOGGLE_OFF = v_img();
		}
		if (name.equals("LARGE_ICON_TOGGLE_ON")) {
			MyDraw.LARGE_ICON_TOGGLE_ON = v_img();
		}
		
		if (name.equals("LARGE_FOUNT")) {
			// Large founts again hold regular and variant entries, built by v_fount.
			AGame.LARGE_FOUNT = v_fount();
		}
		if (name.equals("LARGE_FOUNT_OUTLINE")) {
			AGame.LARGE_FOUNT_OUTLINE = v_fount();
		}
		if (name.equals("LARGE_BIG_FOUNT")) {
			AGame.LARGE_BIG_FOUNT = v_fount();
		}
		if (name.equals("LARGE_BIG_FOUNT_OUTLINE")) {
			AGame.LARGE_BIG_FOUNT_OUTLINE = v_fount();
		}
		if (name.equals("LARGE_BIGGER_FOUNT")) {
			AGame.LARGE_BIGGER_FOUNT = v_fount();
		}
		if (name.equals("LARGE_MAP")) {
			AGame.LARGE_MAP = v_fount();
		}
		if (name.equals("LARGE_MAP_OUTLINE")) {
			AGame.LARGE_MAP_OUTLINE = v_fount();
		}
		
		if (name.equals("LARGE_BUTTON_TEXT_Y_OFFSET")) {
			MyDraw.LARGE_BUTTON_TEXT_Y_OFFSET = v_int();
		}
		if (name.equals("LARGE_BIG_BUTTON_TEXT_Y_OFFSET")) {
			MyDraw.LARGE_BIG_BUTTON_TEXT_Y_OFFSET = v_int();
		}
		
		if (name.equals("LARGE_SCROLL_BAR_W")) {
			// Large scroll-bar settings keep the LARGE_ prefix on both the JSON name and the
			// field.
			ScrollBar.LARGE_SCROLL_BAR_W = v_int();
		}
		if (name.equals("LARGE_UP_BUTTON")) {
			ScrollBar.LARGE_UP_BUTTON = v_img();
		}
		if (name.equals("LARGE_DOWN_BUTTON")) {
			ScrollBar.LARGE_DOWN_BUTTON = v_img();
		}
		if (name.equals("LARGE_UP_BUTTON_LIT")) {
			ScrollBar.LARGE_UP_BUTTON_LIT = v_img();
		}
		if (name.equals("LARGE_DOWN_BUTTON_LIT")) {
			ScrollBar.LARGE_DOWN_BUTTON_LIT = v_img();
		}
		if (name.equals("LARGE_UP_BUTTON_DISABLED")) {
			ScrollBar.LARGE_UP_BUTTON_DISABLED = v_img();
		}
		if (name.equals("LARGE_DOWN_BUTTON_DISABLED")) {
			ScrollBar.LARGE_DOWN_BUTTON_DISABLED = v_img();
		}
		if (name.equals("LARGE_SCROLL_THUMB_TOP")) {
			ScrollBar.LARGE_SCROLL_THUMB_TOP = v_img();
		}
		if (name.equals("LARGE_SCROLL_THUMB_MIDDLE")) {
			ScrollBar.LARGE_SCROLL_THUMB_MIDDLE = v_img();
		}
		if (name.equals("LARGE_SCROLL_THUMB_BOTTOM")) {
			ScrollBar.LARGE_SCROLL_THUMB_BOTTOM = v_img();
		}
		if (name.equals("LARGE_LEFT_BORDER")) {
			ScrollBar.LARGE_LEFT_BORDER = v_img();
		}
		if (name.equals("LARGE_RIGHT_BORDER")) {
			ScrollBar.LARGE_RIGHT_BORDER = v_img();
		}
		
		if (name.equals("LARGE_SHOUT_BUBBLE_LEFT")) {
			ShoutOverlay.LARGE_SHOUT_BUBBLE_LEFT = v_img();
		}
		if (name.equals("LARGE_SHOUT_BUBBLE_RIGHT")) {
			ShoutOverlay.LARGE_SHOUT_BUBBLE_RIGHT = v_img();
		}
		
		if (name.equals("PAN_STRENGTH")) {
			// Sound tuning values use v_double on "value"; getDouble also accepts a whole number
			// in the JSON, so 2 is read as 2.0.
			CombatSoundEffects.PAN_STRENGTH = v_double();
		}
		if (name.equals("LISTENER_Z_DIST_RELATIVE_TO_SCREEN_WIDTH")) {
			CombatSoundEffects.LISTENER_Z_DIST_RELATIVE_TO_SCREEN_WIDTH = v_double();
		}
		if (name.equals("LOOP_SUM_EXPONENT")) {
			CombatSoundEffects.LOOP_SUM_EXPONENT = v_double();
		}
		if (name.equals("ZOOM_VOLUME_EXPONENT")) {
			CombatSoundEffects.ZOOM_VOLUME_EXPONENT = v_double();
		}
		if (name.equals("BOARDING_FRIENDLY")) {
			// Boarding colours are Clr values and the boarder and defender icons with their
			// outlines are image regions; none has a size variant.
			BoardingStatusChrome.BOARDING_FRIENDLY = v_clr();
		}
		if (name.equals("BOARDING_ENEMY")) {
			BoardingStatusChrome.BOARDING_ENEMY = v_clr();
		}
		if (name.equals("BOARDING_FRIENDLY_OUTLINE")) {
			BoardingStatusChrome.BOARDING_FRIENDLY_OUTLINE = v_clr();
		}
		if (name.equals("BOARDING_ENEMY_OUTLINE")) {
			BoardingStatusChrome.BOARDING_ENEMY_OUTLINE = v_clr();
		}
		if (name.equals("BOARDER_ICON")) {
			BoardingStatusChrome.BOARDER_ICON = v_img();
		}
		if (name.equals("BOARDER_ICON_OUTLINE")) {
			BoardingStatusChrome.BOARDER_ICON_OUTLINE = v_img();
		}
		if (name.equals("DEFENDER_ICON")) {
			BoardingStatusChrome.DEFENDER_ICON = v_img();
		}
		if (name.equals("DEFENDER_ICON_OUTLINE")) {
			BoardingStatusChrome.DEFENDER_ICON_OUTLINE = v_img();
		}
		if (name.equals("FOLDER")) {
			// FOLDER follows the unprefixed-to-SMALL_ pattern, while MEDIUM_FOLDER and
			// LARGE_FOLDER fill FileScreen's other two sizes.
			FileScreen.SMALL_FOLDER = v_img();
		}
		if (name.equals("MEDIUM_FOLDER")) {
			FileScreen.MEDIUM_FOLDER = v_img(); 
		}
		if (name.equals("LARGE_FOLDER")) {
			FileScreen.LARGE_FOLDER = v_img();
		}
		if (name.equals("TECH_ICON_SIZE")) {
			// TECH_ICON_SIZE is one int for every size, while the tier, row and lane gaps each
			// have small, medium and large keys.
			TechScreen.TECH_ICON_SIZE = v_int();
		}
		if (name.equals("TECH_TIER_GAP")) {
			TechScreen.SMALL_TECH_TIER_GAP = v_int();
		}
		if (name.equals("MEDIUM_TECH_TIER_GAP")) {
			TechScreen.MEDIUM_TECH_TIER_GAP = v_int();
		}
		if (name.equals("LARGE_TECH_TIER_GAP")) {
			TechScreen.LARGE_TECH_TIER_GAP = v_int();
		}
		if (name.equals("TECH_ROW_GAP")) {
			TechScreen.SMALL_TECH_ROW_GAP = v_int();
		}
		
		if (name.equals("TECH_TIER_GAP_ZOOMED_OUT")) {
			// Zoomed-out tier gaps are separate settings from the normal tier gaps, with the same
			// three sizes.
			TechScreen.SMALL_TECH_TIER_GAP_ZOOMED_OUT = v_int();
		}
		if (name.equals("MEDIUM_TECH_TIER_GAP_ZOOMED_OUT")) {
			TechScreen.MEDIUM_TECH_TIER_GAP_ZOOMED_OUT = v_int();
		}
		if (name.equals("LARGE_TECH_TIER_GAP_ZOOMED_OUT")) {
			TechScreen.LARGE_TECH_TIER_GAP_ZOOMED_OUT = v_int();
		}
		if (name.equals("TECH_ROW_GAP")) {
			// This tests the same name as the earlier TECH_ROW_GAP check, so such a setting
			// assigns SMALL_TECH_ROW_GAP twice, with the same value both times.
			TechScreen.SMALL_TECH_ROW_GAP = v_int();
		}
		
		if (name.equals("MEDIUM_TECH_ROW_GAP")) {
			TechScreen.MEDIUM_TECH_ROW_GAP = v_int();
		}
		if (name.equals("LARGE_TECH_ROW_GAP")) {
			TechScreen.LARGE_TECH_ROW_GAP = v_int();
		}
		
		if (name.equals("TECH_LANE_DIST")) {
			TechScreen.SMALL_TECH_LANE_DIST = v_int();
		}
		if (name.equals("MEDIUM_TECH_LANE_DIST")) {
			TechScreen.MEDIUM_TECH_LANE_DIST = v_int();
		}
		if (name.equals("LARGE_TECH_LANE_DIST")) {
			TechScreen.LARGE_TECH_LANE_DIST = v_int();
		}
		if (name.equals("TECH_ICON")) {
			// Tech icons have normal and active images, shared across sizes.
			TechScreen.TECH_ICON = v_img();
		}
		if (name.equals("TECH_ICON_ACTIVE")) {
			TechScreen.TECH_ICON_ACTIVE = v_img();
		}
		if (name.equals("SELECTED_TECH")) {
			// SELECTED_TECH stores both a Clr and a bracketed string, each from its own v_clr()
			// call.
			TechScreen.SELECTED_TECH = v_clr();
			TechScreen.SELECTED_TECH_C = "[" + v_clr().toString() + "]";
		}
		if (name.equals("AVAILABLE_TECH")) {
			// AVAILABLE_TECH keeps only the Clr, whereas UNAVAILABLE_TECH below keeps both forms.
			TechScreen.AVAILABLE_TECH = v_clr();
		}
		if (name.equals("UNAVAILABLE_TECH")) { 
			TechScreen.UNAVAILABLE_TECH = v_clr();
			TechScreen.UNAVAILABLE_TECH_C = "[" + v_clr().toString() + "]";
		}
	}
	
	/**
	 * Copies the JSON array under "list" into a new list in element order. An empty array gives an
	 * empty list, and a missing "list" key throws a JSONException out of the constructor.
	 */
	private ArrayList<String> v_StringList() {
		ArrayList<String> list = new ArrayList<String>();
		JSONArray array = o.getJSONArray("list");
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}
	
	/**
	 * Reads the "value" key as an int; getInt throws a JSONException when the key is absent or is
	 * not a number.
	 */
	private int v_int() {
		return o.getInt("value");
	}
	
	/**
	 * Reads "value" as a double for the audio tuning settings, failing the same way as v_int on a
	 * missing key.
	 */
	private double v_double() {
		return o.getDouble("value");
	}
	
	/**
	 * Red, green and blue are required integers, while alpha comes from an optional "a" key
	 * defaulting to 255. For example, {"r":10,"g":20,"b":30} gives a colour with alpha 255. Every
	 * call builds a new Clr.
	 */
	private Clr v_clr() {
		return new Clr(
				o.getInt("r"),
				o.getInt("g"),
				o.getInt("b"),
				o.optInt("a", 255));
	}
	/**
	 * Reads the same keys with the same alpha default as v_clr, but builds a Slick Color, whose
	 * int constructor takes each component on a 0 to 255 scale.
	 */
	private Color v_color() {
		return new Color(
				o.getInt("r"),
				o.getInt("g"),
				o.getInt("b"),
				o.optInt("a", 255));
	}
	
	/**
	 * Builds an image region from the required "src" string and the integers "x", "y", "w" and
	 * "h". "flipped" is optional and defaults to false, so most entries can leave it out.
	 */
	private Img v_img() {
		return new Img(
				o.getString("src"),
				o.getInt("x"),
				o.getInt("y"),
				o.getInt("w"),
				o.getInt("h"),
				o.optBoolean("flipped", false));
	}
	
	/**
	 * Suffixes tried, in this order, for extra sub-founts attached to each fount, giving thirteen
	 * load attempts per fount.
	 */
	public final static String[] SUB_FOUNT_TAGS = { "jpn", "jpn2", "jpn3", "chi", "chi2", "chi3", "chi4", "chi5", "chi6", "chi7", "chi8", "kor", "kor2" };
	
	/**
	 * Loads the base fount first; a failure here propagates, because getFontInputStream throws
	 * when no metrics file is found. Each tag is then tried in SUB_FOUNT_TAGS order, and every
	 * sub-fount that loads is attached with withSubFount.
	 */
	public static Fount getFount(String img, String metrics) {
		Fount fount = Fount.fromStream(img, getFontInputStream(metrics));
		for (String tag : SUB_FOUNT_TAGS) {
			// A missing sub-fount is expected. getFontInputStream throws when no file exists, and
			// the catch skips that tag without touching the base fount.
			try {
				// Sub-fount names append the tag to both inputs: with img "f" and metrics "f.txt",
				// the tag "jpn" gives image "f-jpn" and metrics "f.txt.jpn".
				Fount subfount = Fount.fromStream(img + "-" + tag, getFontInputStream(metrics + "." + tag));
				// fromStream can also return null, in which case the tag is skipped just as a
				// thrown exception would be.
				if (subfount != null) {
					fount.withSubFount(subfount);
				}
			} catch (Exception e) {
				// Ignore.
			}
		}
		return fount;
	}
	
	/**
	 * Builds the base fount from the variant image and metrics, but takes its sub-founts from the
	 * regular img and metrics names. The tagged sub-fount files are therefore the same for the
	 * regular and variant founts.
	 */
	public static Fount getVariantFount(String img, String metrics, String variantImg, String variantMetrics) {
		Fount fount = Fount.fromStream(variantImg, getFontInputStream(variantMetrics));
		for (String tag : SUB_FOUNT_TAGS) {
			try {
				Fount subfount = Fount.fromStream(img + "-" + tag, getFontInputStream(metrics + "." + tag));
				if (subfount != null) {
					fount.withSubFount(subfount);
				}
			} catch (Exception e) {
				// Ignore.
			}
		}
		return fount;
	}
	
	/**
	 * Returns the regular fount at index 0 and the variant at index 1. When "dyslexicImg" or
	 * "dyslexicMetrics" is absent, it falls back to "img" or "metrics", so without either key both
	 * entries load from the same files as separate Fount objects.
	 */
	private Fount[] v_fount() {
		return new Fount[] {
				getFount(o.getString("img"), o.getString("metrics")),
				getVariantFount(o.getString("img"), o.getString("metrics"), o.optString("dyslexicImg", o.getString("img")), o.optString("dyslexicMetrics", o.getString("metrics")))
		};
	}
	
	/**
	 * Looks for the metrics file under each enabled mod's "fontmetrics" folder, then in the game
	 * directory's data/fontmetrics folder. It returns an open stream that this method does not
	 * close.
	 */
	public static InputStream getFontInputStream(String name) {
		// Mods are checked in the order getEnabledMods returns them, and the first one holding the
		// file wins, so that mod's file replaces the game's own.
		for (Mod mod : Mod.getEnabledMods()) {
			File f = new File(new File(mod.dir, "fontmetrics"), name);
			if (f.exists()) {
				// If an existing file cannot be opened, the exception is dropped and the search
				// moves on to the next mod, then to the game data folder.
				try {
					return new FileInputStream(f);
				} catch (Exception e) {
					//Ignore
				}
			}
		}
		try {
			// The final fallback path is game directory, then "data", then "fontmetrics", then the
			// requested name.
			return new FileInputStream(new File(new File(new File(AGame.getStaticGameDirectory(), "data"), "fontmetrics"), name));
		} catch (Exception e) {
			// Any failure to open the fallback file is rethrown unchecked, which getFount and
			// getVariantFount catch for sub-founts but not for base founts.
			throw new RuntimeException(e);
		}
	}
}

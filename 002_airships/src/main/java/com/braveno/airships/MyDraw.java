package com.braveno.airships;

import com.braveno.catengine.Draw;
import com.braveno.catengine.Fount;
import com.braveno.catengine.Frame;
import com.braveno.catengine.Hook;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.ScreenMode;
import com.braveno.catengine.util.Utils;

import java.util.ArrayList;

/**
 * The game's drawing context: the engine primitives plus the UI widgets (buttons, toggles,
 * sliders, windows, dialogs, tooltips), drawn from the sizes, sprites and colours in the static
 * fields. GUISetting data fills the SMALL_, MEDIUM_ and LARGE_ fields, and GUIScale.activate()
 * copies one set into the current ones. Widgets register hooks that run on the next input step.
 */
public strictfp class MyDraw extends Draw {
	public static int BIG_BUTTON_H, BIG_BUTTON_TEXT_Y_OFFSET, BUTTON_EXTRA_W, BUTTON_H, BUTTON_SPACING,
			BUTTON_TEXT_Y_OFFSET, ICON_BUTTON_SZ, LARGE_BIG_BUTTON_H, LARGE_BIG_BUTTON_TEXT_Y_OFFSET, LARGE_BUTTON_EXTRA_W,
			LARGE_BUTTON_H, LARGE_BUTTON_SPACING, LARGE_BUTTON_TEXT_Y_OFFSET, LARGE_ICON_BUTTON_SZ, LARGE_PANEL_INSET,
			LARGE_PROGRESS_BAR_H, LARGE_SCROLL_EL_SPACING, LARGE_SIDE_CLEARANCE, LARGE_TOGGLE_EXTRA_W, LARGE_TOP_BAR_H,
			LARGE_TOP_BAR_INSET, LARGE_UI_SPACING, LARGE_WINDOW_INSET, MEDIUM_BIG_BUTTON_H, MEDIUM_BIG_BUTTON_TEXT_Y_OFFSET,
			MEDIUM_BUTTON_EXTRA_W, MEDIUM_BUTTON_H, MEDIUM_BUTTON_SPACING, MEDIUM_BUTTON_TEXT_Y_OFFSET, MEDIUM_ICON_BUTTON_SZ,
			MEDIUM_PANEL_INSET, MEDIUM_PROGRESS_BAR_H, MEDIUM_SCROLL_EL_SPACING, MEDIUM_SIDE_CLEARANCE, MEDIUM_TOGGLE_EXTRA_W,
			MEDIUM_TOP_BAR_H, MEDIUM_TOP_BAR_INSET, MEDIUM_UI_SPACING, MEDIUM_WINDOW_INSET, PANEL_INSET, PROGRESS_BAR_H,
			SCROLL_EL_SPACING, SIDE_CLEARANCE, SMALL_BIG_BUTTON_H, SMALL_BIG_BUTTON_TEXT_Y_OFFSET, SMALL_BUTTON_EXTRA_W,
			SMALL_BUTTON_H, SMALL_BUTTON_SPACING, SMALL_BUTTON_TEXT_Y_OFFSET, SMALL_ICON_BUTTON_SZ, SMALL_PANEL_INSET,
			SMALL_PROGRESS_BAR_H, SMALL_SCROLL_EL_SPACING, SMALL_SIDE_CLEARANCE, SMALL_TOGGLE_EXTRA_W, SMALL_TOP_BAR_H,
			SMALL_TOP_BAR_INSET, SMALL_UI_SPACING, SMALL_WINDOW_INSET, TOGGLE_EXTRA_W, TOP_BAR_H, TOP_BAR_INSET, UI_SPACING,
			WINDOW_INSET;
	public static Img BB_B, BB_BL, BB_BR, BB_L, BB_R, BB_T, BB_TL, BB_TR, BUTTON_DIS_END, BUTTON_DIS_MIDDLE,
			BUTTON_DIS_START, BUTTON_END, BUTTON_LIT_END, BUTTON_LIT_MIDDLE, BUTTON_LIT_START, BUTTON_MIDDLE, BUTTON_START,
			DARK_WIN_BG, HBB_B, HBB_BL, HBB_BR, HBB_L, HBB_R, HBB_T, HBB_TL, HBB_TR, ICON_BUTTON, ICON_BUTTON_DISABLED,
			ICON_BUTTON_LIT, ICON_TOGGLE_OFF, ICON_TOGGLE_ON, LARGE_BB_B, LARGE_BB_BL, LARGE_BB_BR, LARGE_BB_L, LARGE_BB_R,
			LARGE_BB_T, LARGE_BB_TL, LARGE_BB_TR, LARGE_BUTTON_DIS_END, LARGE_BUTTON_DIS_MIDDLE, LARGE_BUTTON_DIS_START,
			LARGE_BUTTON_END, LARGE_BUTTON_LIT_END, LARGE_BUTTON_LIT_MIDDLE, LARGE_BUTTON_LIT_START, LARGE_BUTTON_MIDDLE,
			LARGE_BUTTON_START, LARGE_HBB_B, LARGE_HBB_BL, LARGE_HBB_BR, LARGE_HBB_L, LARGE_HBB_R, LARGE_HBB_T, LARGE_HBB_TL,
			LARGE_HBB_TR, LARGE_ICON_BUTTON, LARGE_ICON_BUTTON_DISABLED, LARGE_ICON_BUTTON_LIT, LARGE_ICON_TOGGLE_OFF,
			LARGE_ICON_TOGGLE_ON, LARGE_LHS_WINDOW_SIDE_SEGMENT, LARGE_PANEL_B, LARGE_PANEL_BL, LARGE_PANEL_BR, LARGE_PANEL_L,
			LARGE_PANEL_R, LARGE_PANEL_T, LARGE_PANEL_TL, LARGE_PANEL_TR, LARGE_RHS_WINDOW_SIDE_SEGMENT, LARGE_SLIDER_KNOB,
			LARGE_S_PANEL_B, LARGE_S_PANEL_BL, LARGE_S_PANEL_BR, LARGE_S_PANEL_L, LARGE_S_PANEL_R, LARGE_S_PANEL_T,
			LARGE_S_PANEL_TL, LARGE_S_PANEL_TR, LARGE_S_WIN_B, LARGE_S_WIN_BL, LARGE_S_WIN_BR, LARGE_S_WIN_L, LARGE_S_WIN_R,
			LARGE_S_WIN_T, LARGE_S_WIN_TL, LARGE_S_WIN_TR, LARGE_TOGGLE_OFF_END, LARGE_TOGGLE_OFF_LIT_END,
			LARGE_TOGGLE_OFF_LIT_MIDDLE, LARGE_TOGGLE_OFF_LIT_START, LARGE_TOGGLE_OFF_MIDDLE, LARGE_TOGGLE_OFF_START,
			LARGE_TOGGLE_ON_END, LARGE_TOGGLE_ON_LIT_END, LARGE_TOGGLE_ON_LIT_MIDDLE, LARGE_TOGGLE_ON_LIT_START,
			LARGE_TOGGLE_ON_MIDDLE, LARGE_TOGGLE_ON_START, LARGE_TOP_BAR_BOTTOM_SEGMENT, LARGE_TOP_BAR_TOP_SEGMENT,
			LARGE_TRIANGLE_CLOSED, LARGE_TRIANGLE_OPEN, LARGE_WIN_B, LARGE_WIN_BL, LARGE_WIN_BR, LARGE_WIN_L, LARGE_WIN_R,
			LARGE_WIN_T, LARGE_WIN_TL, LARGE_WIN_TR, LHS_WINDOW_SIDE_SEGMENT, MEDIUM_BB_B, MEDIUM_BB_BL, MEDIUM_BB_BR,
			MEDIUM_BB_L, MEDIUM_BB_R, MEDIUM_BB_T, MEDIUM_BB_TL, MEDIUM_BB_TR, MEDIUM_BUTTON_DIS_END, MEDIUM_BUTTON_DIS_MIDDLE,
			MEDIUM_BUTTON_DIS_START, MEDIUM_BUTTON_END, MEDIUM_BUTTON_LIT_END, MEDIUM_BUTTON_LIT_MIDDLE,
			MEDIUM_BUTTON_LIT_START, MEDIUM_BUTTON_MIDDLE, MEDIUM_BUTTON_START, MEDIUM_HBB_B, MEDIUM_HBB_BL, MEDIUM_HBB_BR,
			MEDIUM_HBB_L, MEDIUM_HBB_R, MEDIUM_HBB_T, MEDIUM_HBB_TL, MEDIUM_HBB_TR, MEDIUM_ICON_BUTTON,
			MEDIUM_ICON_BUTTON_DISABLED, MEDIUM_ICON_BUTTON_LIT, MEDIUM_ICON_TOGGLE_OFF, MEDIUM_ICON_TOGGLE_ON,
			MEDIUM_LHS_WINDOW_SIDE_SEGMENT, MEDIUM_PANEL_B, MEDIUM_PANEL_BL, MEDIUM_PANEL_BR, MEDIUM_PANEL_L, MEDIUM_PANEL_R,
			MEDIUM_PANEL_T, MEDIUM_PANEL_TL, MEDIUM_PANEL_TR, MEDIUM_RHS_WINDOW_SIDE_SEGMENT, MEDIUM_SLIDER_KNOB,
			MEDIUM_S_PANEL_B, MEDIUM_S_PANEL_BL, MEDIUM_S_PANEL_BR, MEDIUM_S_PANEL_L, MEDIUM_S_PANEL_R, MEDIUM_S_PANEL_T,
			MEDIUM_S_PANEL_TL, MEDIUM_S_PANEL_TR, MEDIUM_S_WIN_B, MEDIUM_S_WIN_BL, MEDIUM_S_WIN_BR, MEDIUM_S_WIN_L,
			MEDIUM_S_WIN_R, MEDIUM_S_WIN_T, MEDIUM_S_WIN_TL, MEDIUM_S_WIN_TR, MEDIUM_TOGGLE_OFF_END, MEDIUM_TOGGLE_OFF_LIT_END,
			MEDIUM_TOGGLE_OFF_LIT_MIDDLE, MEDIUM_TOGGLE_OFF_LIT_START, MEDIUM_TOGGLE_OFF_MIDDLE, MEDIUM_TOGGLE_OFF_START,
			MEDIUM_TOGGLE_ON_END, MEDIUM_TOGGLE_ON_LIT_END, MEDIUM_TOGGLE_ON_LIT_MIDDLE, MEDIUM_TOGGLE_ON_LIT_START,
			MEDIUM_TOGGLE_ON_MIDDLE, MEDIUM_TOGGLE_ON_START, MEDIUM_TOP_BAR_BOTTOM_SEGMENT, MEDIUM_TOP_BAR_TOP_SEGMENT,
			MEDIUM_TRIANGLE_CLOSED, MEDIUM_TRIANGLE_OPEN, MEDIUM_WIN_B, MEDIUM_WIN_BL, MEDIUM_WIN_BR, MEDIUM_WIN_L,
			MEDIUM_WIN_R, MEDIUM_WIN_T, MEDIUM_WIN_TL, MEDIUM_WIN_TR, PANEL_B, PANEL_BL, PANEL_BR, PANEL_L, PANEL_R, PANEL_T,
			PANEL_TL, PANEL_TR, RHS_WINDOW_SIDE_SEGMENT, SCREEN_BG, SLIDER_KNOB, SMALL_BB_B, SMALL_BB_BL, SMALL_BB_BR,
			SMALL_BB_L, SMALL_BB_R, SMALL_BB_T, SMALL_BB_TL, SMALL_BB_TR, SMALL_BUTTON_DIS_END, SMALL_BUTTON_DIS_MIDDLE,
			SMALL_BUTTON_DIS_START, SMALL_BUTTON_END, SMALL_BUTTON_LIT_END, SMALL_BUTTON_LIT_MIDDLE, SMALL_BUTTON_LIT_START,
			SMALL_BUTTON_MIDDLE, SMALL_BUTTON_START, SMALL_HBB_B, SMALL_HBB_BL, SMALL_HBB_BR, SMALL_HBB_L, SMALL_HBB_R,
			SMALL_HBB_T, SMALL_HBB_TL, SMALL_HBB_TR, SMALL_ICON_BUTTON, SMALL_ICON_BUTTON_DISABLED, SMALL_ICON_BUTTON_LIT,
			SMALL_ICON_TOGGLE_OFF, SMALL_ICON_TOGGLE_ON, SMALL_LHS_WINDOW_SIDE_SEGMENT, SMALL_PANEL_B, SMALL_PANEL_BL,
			SMALL_PANEL_BR, SMALL_PANEL_L, SMALL_PANEL_R, SMALL_PANEL_T, SMALL_PANEL_TL, SMALL_PANEL_TR,
			SMALL_RHS_WINDOW_SIDE_SEGMENT, SMALL_SLIDER_KNOB, SMALL_S_PANEL_B, SMALL_S_PANEL_BL, SMALL_S_PANEL_BR,
			SMALL_S_PANEL_L, SMALL_S_PANEL_R, SMALL_S_PANEL_T, SMALL_S_PANEL_TL, SMALL_S_PANEL_TR, SMALL_S_WIN_B,
			SMALL_S_WIN_BL, SMALL_S_WIN_BR, SMALL_S_WIN_L, SMALL_S_WIN_R, SMALL_S_WIN_T, SMALL_S_WIN_TL, SMALL_S_WIN_TR,
			SMALL_TOGGLE_OFF_END, SMALL_TOGGLE_OFF_LIT_END, SMALL_TOGGLE_OFF_LIT_MIDDLE, SMALL_TOGGLE_OFF_LIT_START,
			SMALL_TOGGLE_OFF_MIDDLE, SMALL_TOGGLE_OFF_START, SMALL_TOGGLE_ON_END, SMALL_TOGGLE_ON_LIT_END,
			SMALL_TOGGLE_ON_LIT_MIDDLE, SMALL_TOGGLE_ON_LIT_START, SMALL_TOGGLE_ON_MIDDLE, SMALL_TOGGLE_ON_START,
			SMALL_TOP_BAR_BOTTOM_SEGMENT, SMALL_TOP_BAR_TOP_SEGMENT, SMALL_TRIANGLE_CLOSED, SMALL_TRIANGLE_OPEN, SMALL_WIN_B,
			SMALL_WIN_BL, SMALL_WIN_BR, SMALL_WIN_L, SMALL_WIN_R, SMALL_WIN_T, SMALL_WIN_TL, SMALL_WIN_TR, S_PANEL_B,
			S_PANEL_BL, S_PANEL_BR, S_PANEL_L, S_PANEL_R, S_PANEL_T, S_PANEL_TL, S_PANEL_TR, S_WIN_B, S_WIN_BL, S_WIN_BR,
			S_WIN_L, S_WIN_R, S_WIN_T, S_WIN_TL, S_WIN_TR, TOGGLE_OFF_END, TOGGLE_OFF_LIT_END, TOGGLE_OFF_LIT_MIDDLE,
			TOGGLE_OFF_LIT_START, TOGGLE_OFF_MIDDLE, TOGGLE_OFF_START, TOGGLE_ON_END, TOGGLE_ON_LIT_END, TOGGLE_ON_LIT_MIDDLE,
			TOGGLE_ON_LIT_START, TOGGLE_ON_MIDDLE, TOGGLE_ON_START, TOP_BAR_BOTTOM_SEGMENT, TOP_BAR_TOP_SEGMENT,
			TRIANGLE_CLOSED, TRIANGLE_OPEN, WIN_B, WIN_BG, WIN_BL, WIN_BR, WIN_L, WIN_R, WIN_T, WIN_TL, WIN_TR;
	public static Clr BB_CENTER, DARK_BG, GOLD_BUTTON_GLOW, HBB_CENTER, ICON_TINT, LIT_ICON_TINT,
			PROGRESS_BAR_DEEP_INSIDE, PROGRESS_BAR_INSIDE, SELECTED, TITLE, TOGGLE_OFF_INSIDE, UI_GLOW_COLOR, WIN_SHADOW;
	// Colour tags "[rrggbb]".
	public static String BUTTON_HOTKEY_COLOR = "";
	public static String BUTTON_TEXT_COLOR = "";
	public static String ERROR_C = "";
	public static String SELECTED_C = "";
	public static String TITLE_C = "";

	/** The game's own cursor (placeholder art), drawn unless the system cursor is chosen. */
	public static Img CURSOR = new Img("ui", 220, 676, 12, 12, false);

	/** Milliseconds after a click during which no further click or hotkey is taken. */
	private static final int CLICK_COOLDOWN = 250;

	/** State kept across frames. AirshipGame gives every frame's MyDraw the same one. */
	public State state = new State();
	private String tooltipText;
	private double tooltipRightX = Double.NaN;

	public MyDraw(Frame f) {
		super(f);
	}

	/** Height of a one-line text field. */
	public static int textFieldH() {
		return BUTTON_H;
	}

	// ---- sizes ----

	/** Width of a button showing text. */
	public int bw(String text) {
		return (int) textSize(text, AGame.FOUNT).x + BUTTON_EXTRA_W * 2;
	}

	/** Width of a button showing text and its hotkey. */
	public int bw(String text, String hotkey) {
		return (int) textSize(label(text, hotkey), AGame.FOUNT).x + BUTTON_EXTRA_W * 2;
	}

	/** Width of a toggle showing text. */
	public int tw(String text) {
		return (int) textSize(text, AGame.FOUNT).x + TOGGLE_EXTRA_W * 2;
	}

	// ---- buttons ----

	public void button(int x, int y, int w, String text, Runnable cb) {
		button(x, y, w, text, null, ir(cb), true, false);
	}

	public void button(int x, int y, int w, String text, InputRunnable cb) {
		button(x, y, w, text, null, cb, true, false);
	}

	public void button(int x, int y, int w, String text, String hotkey, Runnable cb) {
		button(x, y, w, text, hotkey, ir(cb), true, false);
	}

	public void button(int x, int y, int w, String text, String hotkey, InputRunnable cb) {
		button(x, y, w, text, hotkey, cb, true, false);
	}

	public void button(int x, int y, int w, String text, String hotkey, Runnable cb, boolean enabled) {
		button(x, y, w, text, hotkey, ir(cb), enabled, false);
	}

	public void button(int x, int y, int w, String text, String hotkey, InputRunnable cb, boolean enabled) {
		button(x, y, w, text, hotkey, cb, enabled, false);
	}

	/** A button drawn with a gold glow, for the main action of a screen. */
	public void goldbutton(int x, int y, int w, String text, String hotkey, InputRunnable cb, boolean enabled) {
		button(x, y, w, text, hotkey, cb, enabled, true);
	}

	private void button(int x, int y, int w, String text, String hotkey, InputRunnable cb, boolean enabled, boolean gold) {
		boolean lit = enabled && hovered(x, y, w, BUTTON_H);
		if (gold && enabled && GOLD_BUTTON_GLOW != null) {
			rect(GOLD_BUTTON_GLOW, x - 2, y - 2, w + 4, BUTTON_H + 4);
		}
		if (!enabled) {
			bar(BUTTON_DIS_START, BUTTON_DIS_MIDDLE, BUTTON_DIS_END, x, y, w, BUTTON_H);
		} else if (lit) {
			bar(BUTTON_LIT_START, BUTTON_LIT_MIDDLE, BUTTON_LIT_END, x, y, w, BUTTON_H);
		} else {
			bar(BUTTON_START, BUTTON_MIDDLE, BUTTON_END, x, y, w, BUTTON_H);
		}
		String l = label(text, hotkey);
		if (textSize(l, AGame.FOUNT).x > w - BUTTON_EXTRA_W) { l = text; }
		text((enabled ? BUTTON_TEXT_COLOR : "[GREY]") + l, AGame.FOUNT, x + w / 2 - (int) textSize(l, AGame.FOUNT).x / 2, y + BUTTON_TEXT_Y_OFFSET);
		if (enabled) {
			clickHook(text, x, y, w, BUTTON_H, Monkey.checkButton(text), cb);
			if (hotkey != null) { state.addHotkey(hotkey, cb); }
		}
	}

	/** A tall button with the big font, drawn from the BB_ parts (HBB_ while the cursor is on it). */
	public void bigButton(int x, int y, int w, String text, String hotkey, InputRunnable cb) {
		boolean lit = hovered(x, y, w, BIG_BUTTON_H);
		if (lit) {
			nine(HBB_TL, HBB_T, HBB_TR, HBB_L, HBB_R, HBB_BL, HBB_B, HBB_BR, HBB_CENTER, null, x, y, w, BIG_BUTTON_H);
		} else {
			nine(BB_TL, BB_T, BB_TR, BB_L, BB_R, BB_BL, BB_B, BB_BR, BB_CENTER, null, x, y, w, BIG_BUTTON_H);
		}
		String l = label(text, hotkey);
		if (textSize(l, AGame.BIGGER_FOUNT).x > w) { l = text; }
		text(BUTTON_TEXT_COLOR + l, AGame.BIGGER_FOUNT, x + w / 2 - (int) textSize(l, AGame.BIGGER_FOUNT).x / 2, y + BIG_BUTTON_TEXT_Y_OFFSET);
		clickHook(text, x, y, w, BIG_BUTTON_H, Monkey.checkButton(text), cb);
		if (hotkey != null) { state.addHotkey(hotkey, cb); }
	}

	/** A button that shows whether it is on. */
	public void toggle(int x, int y, int w, String text, String hotkey, InputRunnable cb, boolean on, boolean enabled) {
		boolean lit = enabled && hovered(x, y, w, BUTTON_H);
		if (on) {
			if (lit) {
				bar(TOGGLE_ON_LIT_START, TOGGLE_ON_LIT_MIDDLE, TOGGLE_ON_LIT_END, x, y, w, BUTTON_H);
			} else {
				bar(TOGGLE_ON_START, TOGGLE_ON_MIDDLE, TOGGLE_ON_END, x, y, w, BUTTON_H);
			}
		} else {
			if (lit) {
				bar(TOGGLE_OFF_LIT_START, TOGGLE_OFF_LIT_MIDDLE, TOGGLE_OFF_LIT_END, x, y, w, BUTTON_H);
			} else {
				bar(TOGGLE_OFF_START, TOGGLE_OFF_MIDDLE, TOGGLE_OFF_END, x, y, w, BUTTON_H);
			}
		}
		text((enabled ? BUTTON_TEXT_COLOR : "[GREY]") + text, AGame.FOUNT, x + w / 2 - (int) textSize(text, AGame.FOUNT).x / 2, y + BUTTON_TEXT_Y_OFFSET);
		if (enabled) {
			clickHook(text, x, y, w, BUTTON_H, Monkey.checkButton(text), cb);
			if (hotkey != null) { state.addHotkey(hotkey, cb); }
		}
	}

	/** A square button showing an icon. */
	public void iconButton(int x, int y, Img icon, Runnable cb, boolean enabled) {
		boolean lit = enabled && hovered(x, y, ICON_BUTTON_SZ, ICON_BUTTON_SZ);
		blit(enabled ? (lit ? ICON_BUTTON_LIT : ICON_BUTTON) : ICON_BUTTON_DISABLED, x, y, ICON_BUTTON_SZ, ICON_BUTTON_SZ);
		icon(icon, lit, x, y);
		if (enabled) {
			clickHook(null, x, y, ICON_BUTTON_SZ, ICON_BUTTON_SZ, icon != null && Monkey.checkIconButton(icon) != null, ir(cb));
		}
	}

	/** A square icon button that shows whether it is on. */
	public void iconToggle(int x, int y, Img icon, Runnable cb, boolean on, boolean enabled) {
		iconToggle(x, y, icon, ir(cb), on, enabled);
	}

	public void iconToggle(int x, int y, Img icon, InputRunnable cb, boolean on, boolean enabled) {
		boolean lit = enabled && hovered(x, y, ICON_BUTTON_SZ, ICON_BUTTON_SZ);
		Img bg = !enabled ? ICON_BUTTON_DISABLED : on ? ICON_TOGGLE_ON : lit ? ICON_BUTTON_LIT : ICON_TOGGLE_OFF;
		blit(bg, x, y, ICON_BUTTON_SZ, ICON_BUTTON_SZ);
		icon(icon, lit || on, x, y);
		if (enabled) {
			clickHook(null, x, y, ICON_BUTTON_SZ, ICON_BUTTON_SZ, icon != null && Monkey.checkIconButton(icon) != null, cb);
		}
	}

	private void icon(Img icon, boolean lit, int x, int y) {
		if (icon == null) { return; }
		blit(icon, lit ? LIT_ICON_TINT : ICON_TINT, x + ICON_BUTTON_SZ / 2 - icon.srcWidth / 2, y + ICON_BUTTON_SZ / 2 - icon.srcHeight / 2);
	}

	// ---- sliders and bars ----

	/** A value picked between the model's min and max by clicking or dragging along the bar. */
	public void slider(int x, int y, final int w, final SliderModel m, Pt cursor) {
		final int knobW = iw(SLIDER_KNOB);
		int range = Math.max(1, m.max() - m.min());
		int knobX = x + (int) ((w - knobW) * (long) (m.getValue() - m.min()) / range);
		int barY = y + BUTTON_H / 2 - PROGRESS_BAR_H / 2;
		rect(PROGRESS_BAR_DEEP_INSIDE, x, barY, w, PROGRESS_BAR_H);
		rect(PROGRESS_BAR_INSIDE, x, barY, knobX - x + knobW / 2, PROGRESS_BAR_H);
		if (SLIDER_KNOB != null) {
			blit(SLIDER_KNOB, knobX, y + BUTTON_H / 2 - SLIDER_KNOB.srcHeight / 2);
		}
		hook(x, y, w, BUTTON_H, new Hook(Hook.Type.MOUSE_1_CLICKED, Hook.Type.HOVER) {
			@Override public void run(Input in, Pt p, Hook.Type type) {
				if (type == Hook.Type.MOUSE_1_CLICKED || (in.mouseDown() != null && in.mouseDownButton() == 1)) {
					double f = Math.max(0, Math.min(1, (p.x - knobW / 2.0) / Math.max(1, w - knobW)));
					m.setValue(m.min() + (int) Math.round(f * (m.max() - m.min())));
				}
			}
		});
	}

	/** A bar filled to amount, 0 to 1. */
	public void progressBar(int x, int y, int w, double amount) {
		progressBar(x, y, w, PROGRESS_BAR_H, amount, PROGRESS_BAR_INSIDE);
	}

	public void progressBar(int x, int y, int w, int h, double amount, Clr c) {
		rect(PROGRESS_BAR_DEEP_INSIDE, x, y, w, h);
		rect(c, x, y, w * Math.max(0, Math.min(1, amount)), h);
	}

	// ---- tooltips and dialogs ----

	/** Shows text next to the cursor, drawn over everything, while the cursor is in the rectangle. */
	public void tooltip(double x, double y, double w, double h, String text) {
		if (text != null && !text.isEmpty() && hovered(x, y, w, h)) {
			tooltipText = text;
			tooltipRightX = Double.NaN;
		}
	}

	/** As tooltip, but the tooltip ends at rightX, left of the element. */
	public void tooltip(double x, double y, double w, double h, double rightX, String text) {
		if (text != null && !text.isEmpty() && hovered(x, y, w, h)) {
			tooltipText = text;
			tooltipRightX = rightX;
		}
	}

	/** A window with the text and an OK button (ENTER). */
	public void messageDialog(int x, int y, int w, String text, Runnable ok) {
		int textW = w - WINDOW_INSET * 2;
		int textH = (int) textSize(text, AGame.FOUNT, 0, 0, textW).height;
		drawShadowedWindow(x, y, w, textH + UI_SPACING + BUTTON_H + WINDOW_INSET * 2);
		text(text, AGame.FOUNT, x + WINDOW_INSET, y + WINDOW_INSET, textW);
		String okText = Lang._t("OK");
		int bw = bw(okText, "ENTER");
		button(x + w / 2 - bw / 2, y + WINDOW_INSET + textH + UI_SPACING, bw, okText, "ENTER", ok);
	}

	/** A window with the text and OK (ENTER) and Cancel (ESCAPE) buttons. */
	public void confirmDialog(int x, int y, int w, String text, Runnable ok, Runnable cancel) {
		confirmDialog(x, y, w, text, Lang._t("OK"), Lang._t("Cancel"), ok, cancel);
	}

	public void confirmDialog(int x, int y, int w, String text, String okText, String cancelText, Runnable ok, Runnable cancel) {
		int textW = w - WINDOW_INSET * 2;
		int textH = (int) textSize(text, AGame.FOUNT, 0, 0, textW).height;
		drawShadowedWindow(x, y, w, textH + UI_SPACING + BUTTON_H + WINDOW_INSET * 2);
		text(text, AGame.FOUNT, x + WINDOW_INSET, y + WINDOW_INSET, textW);
		int okW = bw(okText, "ENTER");
		int cancelW = bw(cancelText, "ESCAPE");
		int by = y + WINDOW_INSET + textH + UI_SPACING;
		int bx = x + w / 2 - (okW + BUTTON_SPACING + cancelW) / 2;
		button(bx, by, okW, okText, "ENTER", ok);
		button(bx + okW + BUTTON_SPACING, by, cancelW, cancelText, "ESCAPE", cancel);
	}

	// ---- windows, panels and backgrounds ----

	/** Covers the screen with the background image, tiled. */
	public void drawBG(Img bg, ScreenMode sm) {
		if (bg == null || bg.srcWidth <= 0 || bg.srcHeight <= 0) { return; }
		for (int y = 0; y < sm.height; y += bg.srcHeight) {
			for (int x = 0; x < sm.width; x += bg.srcWidth) {
				blit(bg, x, y);
			}
		}
	}

	/** The bar across the top of the screen, TOP_BAR_H high. */
	public void drawTopBar(ScreenMode sm) {
		int bottomH = ih(TOP_BAR_BOTTOM_SEGMENT);
		tileX(TOP_BAR_TOP_SEGMENT, 0, sm.width, 0, TOP_BAR_H - bottomH);
		tileX(TOP_BAR_BOTTOM_SEGMENT, 0, sm.width, TOP_BAR_H - bottomH, bottomH);
	}

	public void drawWindow(int x, int y, int w, int h) {
		nine(WIN_TL, WIN_T, WIN_TR, WIN_L, WIN_R, WIN_BL, WIN_B, WIN_BR, null, WIN_BG, x, y, w, h);
	}

	/** A window with a shadow, for windows over the screen such as dialogs. */
	public void drawShadowedWindow(int x, int y, int w, int h) {
		nine(S_WIN_TL, S_WIN_T, S_WIN_TR, S_WIN_L, S_WIN_R, S_WIN_BL, S_WIN_B, S_WIN_BR, null, WIN_BG, x, y, w, h);
	}

	/** A darker inset area, as inside windows. */
	public void drawPanel(int x, int y, int w, int h) {
		nine(PANEL_TL, PANEL_T, PANEL_TR, PANEL_L, PANEL_R, PANEL_BL, PANEL_B, PANEL_BR, null, DARK_WIN_BG, x, y, w, h);
	}

	public void drawShadowedPanel(int x, int y, int w, int h) {
		nine(S_PANEL_TL, S_PANEL_T, S_PANEL_TR, S_PANEL_L, S_PANEL_R, S_PANEL_BL, S_PANEL_B, S_PANEL_BR, null, DARK_WIN_BG, x, y, w, h);
	}

	/** Only the border of a panel, around something drawn in it. */
	public void drawPanelBorder(int x, int y, int w, int h) {
		nine(PANEL_TL, PANEL_T, PANEL_TR, PANEL_L, PANEL_R, PANEL_BL, PANEL_B, PANEL_BR, null, null, x, y, w, h);
	}

	/** The wooden window background behind a list row. */
	public void drawWoodGrain(int x, int y, int w, int h) {
		if (WIN_BG != null) { blit(WIN_BG, x, y, w, h); }
	}

	/** A window w wide along the left screen edge, from y to the bottom. */
	public void drawLeftSideWindow(ScreenMode sm, int w, int y) {
		drawWindow(-iw(WIN_L), y, w + iw(WIN_L), sm.height - y + ih(WIN_B));
	}

	/** A window from x to the right screen edge, from y to the bottom. */
	public void drawRightSideWindow(ScreenMode sm, int x, int y) {
		drawWindow(x, y, sm.width - x + iw(WIN_R), sm.height - y + ih(WIN_B));
	}

	// ---- text and sprite effects ----

	/** Text in fill colour with a one-pixel border. */
	public void borderedText(String s, Fount f, Clr border, Clr fill, int x, int y) {
		String plain = "[" + border + "]" + s.replaceAll("\\[[^\\]]*\\]", "");
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				if (dx != 0 || dy != 0) { text(plain, f, x + dx, y + dy); }
			}
		}
		text("[" + fill + "]" + s, f, x, y);
	}

	/** Text in fill colour over the same text in the outline font, wrapped at maxW. */
	public void heavilyBorderedText(String s, Fount f, Fount outline, Clr fill, Clr border, int x, int y, int maxW) {
		text("[" + border + "]" + s.replaceAll("\\[[^\\]]*\\]", ""), outline, x, y, maxW);
		int dx = (int) (textSize(s, outline).x - textSize(s, f).x) / 2;
		int dy = (outline.height - f.height) / 2;
		text("[" + fill + "]" + s, f, x + dx, y + dy, maxW);
	}

	/** The sprite tinted with fill, over copies tinted with border one pixel around. */
	public void borderedBlit(Img img, Clr border, Clr fill, int x, int y) {
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				if (dx != 0 || dy != 0) { blit(img, border, x + dx, y + dy); }
			}
		}
		blit(img, fill, x, y);
	}

	/** A server-granted heraldic charge, once its picture has been loaded. */
	public void drawSpecialCharge(String name, Clr tint, double x, double y, double w, double h) {
		Integration in = AirshipGame.instance.integration;
		Img img = in == null ? null : in.getSpecialCharge(name);
		if (img != null) {
			blit(img, tint, x, y, w, h);
		}
	}

	// ---- end of frame ----

	/** Draws what goes over everything: glow rectangles, the clock, the tooltip, the cursor text and the game's cursor. */
	void finish() {
		resetTransforms();
		if (UI_GLOW_COLOR != null) {
			for (Rect r : state.glowRects) {
				rect(UI_GLOW_COLOR, r.x - 2, r.y - 2, r.width + 4, 2);
				rect(UI_GLOW_COLOR, r.x - 2, r.y + r.height, r.width + 4, 2);
				rect(UI_GLOW_COLOR, r.x - 2, r.y, 2, r.height);
				rect(UI_GLOW_COLOR, r.x + r.width, r.y, 2, r.height);
			}
		}
		Pt c = cursor();
		ScreenMode sm = frame().mode();
		if (SimplePref.SHOW_CLOCK.get()) {
			String t = java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"));
			Pt sz = textSize(t, AGame.FOUNT);
			// In the bottom right corner, below the chat overlay's button.
			int x = sm.width - (int) sz.x - 2, y = sm.height - (int) sz.y - 2;
			rect(DARK_BG, x, y, sz.x + 2, sz.y + 2);
			text(t, AGame.FOUNT, x + 1, y + 1);
		}
		if (tooltipText != null && c != null) {
			int maxW = AGame.FOUNT.displayWidth * 40;
			Rect sz = textSize(tooltipText, AGame.FOUNT, 0, 0, maxW);
			int w = (int) sz.width + PANEL_INSET * 2;
			int h = (int) sz.height + PANEL_INSET * 2;
			int x = Double.isNaN(tooltipRightX) ? (int) c.x + 16 : (int) tooltipRightX - w;
			int y = (int) c.y + 16;
			x = Math.max(0, Math.min(x, sm.width - w));
			y = Math.max(0, Math.min(y, sm.height - h));
			drawShadowedPanel(x, y, w, h);
			text(tooltipText, AGame.FOUNT, x + PANEL_INSET, y + PANEL_INSET, maxW);
		}
		if (state.cursorText != null && c != null) {
			text(state.cursorText, AGame.FOUNT, c.x + 20, c.y + 20);
		}
		if (c != null && !SimplePref.SYSTEM_CURSOR.get()) {
			blit(CURSOR, state.cursorTint == null ? Clr.WHITE : state.cursorTint, c.x, c.y);
		}
		state.cursorText = null;
		state.cursorName = null;
		state.cursorTint = null;
	}

	// ---- internals ----

	private boolean hovered(double x, double y, double w, double h) {
		Pt c = cursor();
		return c != null && c.x >= x && c.y >= y && c.x < x + w && c.y < y + h;
	}

	private static String label(String text, String hotkey) {
		if (hotkey == null || hotkey.isEmpty()) { return text; }
		return text + " " + BUTTON_HOTKEY_COLOR + (hotkey.equals("ESCAPE") ? "ESC" : hotkey);
	}

	private static InputRunnable ir(final Runnable r) {
		return new InputRunnable() {
			@Override public void run(Input in) { r.run(); }
		};
	}

	/**
	 * A click hook, named after the widget's label, that runs cb once the click cool-down has passed;
	 * test marks it for the Monkey tester.
	 */
	private void clickHook(String name, int x, int y, int w, int h, boolean test, final InputRunnable cb) {
		final State st = state;
		Hook.Type[] types = test
				? new Hook.Type[] { Hook.Type.MOUSE_1_CLICKED, Hook.Type.TEST }
				: new Hook.Type[] { Hook.Type.MOUSE_1_CLICKED };
		hook(x, y, w, h, new Hook(name, types) {
			@Override public void run(Input in, Pt p, Hook.Type type) {
				if (st.canClick()) {
					st.hasClicked();
					try {
						cb.run(in);
					} catch (RuntimeException e) {
						AirshipGame.instance.reportError("Error", e, null, true);
					}
				}
			}
		});
	}

	private static int iw(Img i) { return i == null ? 0 : i.srcWidth; }

	private static int ih(Img i) { return i == null ? 0 : i.srcHeight; }

	/** A horizontal bar h high: start, stretched middle, end. */
	private void bar(Img start, Img middle, Img end, int x, int y, int w, int h) {
		int sw = iw(start), ew = iw(end);
		if (start != null) { blit(start, x, y, sw, h); }
		if (middle != null) { blit(middle, x + sw, y, w - sw - ew, h); }
		if (end != null) { blit(end, x + w - ew, y, ew, h); }
	}

	/** Tiles img along x from x0 to x1, h high. */
	private void tileX(Img img, int x0, int x1, int y, int h) {
		if (img == null || img.srcWidth <= 0 || h <= 0) { return; }
		for (int x = x0; x < x1; x += img.srcWidth) {
			blit(img, x, y, img.srcWidth, h);
		}
	}

	/** A nine-part frame: corners at their size, edges stretched, inside filled with a colour or an image. */
	private void nine(Img tl, Img t, Img tr, Img l, Img r, Img bl, Img b, Img br, Clr fill, Img fillImg, int x, int y, int w, int h) {
		int lw = iw(tl), rw = iw(tr), th = ih(tl), bh = ih(bl);
		if (fill != null) {
			rect(fill, x + iw(l), y + ih(t), w - iw(l) - iw(r), h - ih(t) - ih(b));
		}
		if (fillImg != null) {
			blit(fillImg, x + iw(l), y + ih(t), w - iw(l) - iw(r), h - ih(t) - ih(b));
		}
		if (t != null) { blit(t, x + lw, y, w - lw - rw, t.srcHeight); }
		if (b != null) { blit(b, x + iw(bl), y + h - b.srcHeight, w - iw(bl) - iw(br), b.srcHeight); }
		if (l != null) { blit(l, x, y + th, l.srcWidth, h - th - bh); }
		if (r != null) { blit(r, x + w - r.srcWidth, y + ih(tr), r.srcWidth, h - ih(tr) - ih(br)); }
		if (tl != null) { blit(tl, x, y); }
		if (tr != null) { blit(tr, x + w - tr.srcWidth, y); }
		if (bl != null) { blit(bl, x, y + h - bl.srcHeight); }
		if (br != null) { blit(br, x + w - br.srcWidth, y + h - br.srcHeight); }
	}

	/** A value edited by a slider. */
	public strictfp interface SliderModel {
		int min();
		int max();
		int getValue();
		void setValue(int v);
	}

	/** Drawing state that lasts across frames. */
	public static strictfp class State {
		/** Text shown next to the cursor this frame. */
		public String cursorText;
		/** Rectangles drawn with a glowing outline over the screen. */
		public final ArrayList<Rect> glowRects = new ArrayList<Rect>();
		private int cooldown;
		private String cursorName;
		private Clr cursorTint;
		private final ArrayList<Utils.Pair<String, InputRunnable>> hotkeys = new ArrayList<Utils.Pair<String, InputRunnable>>();

		/** Whether the click cool-down has passed. */
		public boolean canClick() {
			return cooldown <= 0;
		}

		/** Starts the click cool-down. */
		public void hasClicked() {
			cooldown = CLICK_COOLDOWN;
		}

		/** Names the cursor to show this frame, with an optional tint. */
		public void setCursor(String name, Clr tint) {
			cursorName = name;
			cursorTint = tint;
		}

		public void removeIntersectingGlowRects(int x, int y, int w, int h) {
			for (int i = glowRects.size() - 1; i >= 0; i--) {
				Rect r = glowRects.get(i);
				if (r.x < x + w && r.x + r.width > x && r.y < y + h && r.y + r.height > y) {
					glowRects.remove(i);
				}
			}
		}

		void tick(int ms) {
			cooldown -= ms;
		}

		/** Forgets the hotkeys of the previous render. */
		void beginFrame() {
			hotkeys.clear();
		}

		void addHotkey(String key, InputRunnable r) {
			hotkeys.add(new Utils.Pair<String, InputRunnable>(key, r));
		}

		/** Runs the last-drawn widget whose hotkey was pressed, once the cool-down has passed; the key is then used up. */
		void fireHotkeys(Input in) {
			for (int i = hotkeys.size() - 1; i >= 0; i--) {
				if (canClick() && in.keyPressed(hotkeys.get(i).a)) {
					InputRunnable r = hotkeys.get(i).b;
					in.consumeKey(hotkeys.get(i).a);
					hotkeys.clear();
					hasClicked();
					r.run(in);
					return;
				}
			}
			hotkeys.clear();
		}
	}
}

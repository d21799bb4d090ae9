/*
 * Lets the player rebind keys. Render lays out each key group as a scrolling grid of buttons;
 * clicking one marks that key as being set, and input then takes the next pressed key. A key that
 * collides with another binding is not assigned: the clash appears in the prompt and the other
 * entry turns the error colour until a free key, Unset or Cancel ends the edit. A background task
 * of the screen it came from keeps ticking, and its notice is drawn below the list; leaving saves
 * the bindings.
 */
package com.braveno.airships;

import static com.braveno.airships.Lang._t;
import static java.lang.StrictMath.max;

import com.braveno.airships.FileScreen.BackgroundTask;
import com.braveno.airships.Keys.KeyGroup;
import com.braveno.airships.Keys.KeyInfo;
import com.braveno.airships.MainMenu.Submenu;
import com.braveno.airships.MyDraw.State;
import com.braveno.airships.ScrollBar.ScrollElementAdapter;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

public class KeyConfigScreen implements Screen, ScrollElementAdapter<Object> {
	public final AirshipGame g;
	public Screen returnTo;
	private final ScrollBar listSB = new ScrollBar();
	private KeyInfo setting, conflict;
	private String lastKey;
	
	/**
	 * Key names checked in this order on each tick while a binding is being set, so if several are
	 * pressed at once the earliest in the array wins.
	 */
	public static final String[] AVAILABLE_KEYS = new String[] {
		"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "ADD", "APOSTROPHE", "APPS", "AT", "AX", "B", "BACK", "BACKSLASH", "C", "CAPITAL", "CIRCUMFLEX", "COLON", "COMMA", "CONVERT", "D", "DECIMAL", "DELETE", "DIVIDE", "E", "END", "ENTER", "EQUALS", "F", "F1", "F10", "F11", "F12", "F13", "F14", "F15", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "G", "GRAVE", "H", "HOME", "I", "INSERT", "J", "K", "KANA", "KANJI", "L", "LBRACKET", "LCONTROL", "LMENU", "LSHIFT", "LWIN", "M", "MINUS", "MULTIPLY", "N", "NEXT", "NOCONVERT", "NUMLOCK", "NUMPAD0", "NUMPAD1", "NUMPAD2", "NUMPAD3", "NUMPAD4", "NUMPAD5", "NUMPAD6", "NUMPAD7", "NUMPAD8", "NUMPAD9", "NUMPADCOMMA", "NUMPADENTER", "NUMPADEQUALS", "O", "P", "PAUSE", "PERIOD", "POWER", "PRIOR", "Q", "R", "RBRACKET", "RCONTROL", "RMENU", "RSHIFT", "RWIN", "S", "SCROLL", "SEMICOLON", "SLASH", "SLEEP", "SPACE", "STOP", "SUBTRACT", "SYSRQ", "T", "TAB", "U", "UNDERLINE", "UNLABELED", "V", "W", "X", "Y", "YEN", "Z"
	};
	
	public KeyConfigScreen(AirshipGame g, Screen returnTo) { this.g = g; this.returnTo = returnTo; }
	
	/**
	 * Saves bindings before switching. With no screen to return to it opens the main menu's
	 * settings and info submenu; a strategic screen it returns to gets its menu closed.
	 */
	private strictfp void leave() {
		Keys.saveKeyPrefs();
		if (returnTo == null) {
			g.s = new MainMenu(g, Submenu.SETTINGS_AND_INFO);
		} else {
			g.s = returnTo;
			if (returnTo instanceof StrategicScreen) {
				((StrategicScreen) returnTo).menu = false;
			}
		}
	}
	
	public strictfp void input(Input in, State drawState, Pt cursor, Pt click, int ms) {
		// Keeps the underlying task running while this screen is shown.
		if (returnTo != null && returnTo instanceof BackgroundTask) {
			((BackgroundTask) returnTo).backgroundTick(ms);
		}
		ScreenMode sm = in.mode();
		listSB.tick(in, 0, 0, sm.width, sm.height);
		if (setting != null) {
			if (in.keyPressed("ESCAPE")) {
				setting = null; conflict = null; lastKey = null;
			} else {
				// Only the first matching key is handled before the loop stops. On a conflict,
				// setting stays non-null, so the prompt stays open and lists the clash.
				for (String k : AVAILABLE_KEYS) {
					if (in.keyPressed(k)) {
						lastKey = k;
						conflict = setting.setCollidesWith(k);
						if (conflict == null) {
							setting.set(k);
							setting = null;
						}
						break;
					}
				}
			}
		} else {
			// Leaving is only checked when no edit is open, so Escape during an edit just cancels
			// it.
			if (in.keyPressed("ESCAPE") || in.keyPressed(Keys.get("leave", "L"))) {
				leave();
			}		
		}
	}
	
	public strictfp void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.drawBG(MyDraw.SCREEN_BG, sm);
		d.drawTopBar(sm);
		int x = sm.width - MyDraw.SIDE_CLEARANCE;
		int bw = d.bw(_t("Leave"));
		d.button(x - bw, MyDraw.TOP_BAR_INSET, bw, _t("Leave"), Keys.get("leave", "L"), new Runnable() { public void run() { leave(); } });
		x -= bw + MyDraw.BUTTON_SPACING;
		bw = d.bw(_t("Reset"));
		d.button(x - bw, MyDraw.TOP_BAR_INSET, bw, _t("Reset"), null, new Runnable() { public void run() { Keys.reset(); } });
		int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		d.text(_t("Key_Configuration"), AGame.BIG_FOUNT, MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_INSET);
		
		// The column layout is measured once, on the first render, and widestText of zero marks it
		// as not yet done. For example, if UI_SPACING were 10, widestText 100 and widestButton 60,
		// a column would be 190 wide, and 800 usable pixels would give 4 columns.
		if (widestText == 0) {
			for (KeyGroup kg : Keys.groups) {
				for (final KeyInfo ki : kg.items) {
					widestText = max((int) d.textSize(_t(ki.name), AGame.FOUNT).x, widestText);
					bw = d.bw(ki.value == null ? _t("no_key") : ki.value);
					widestButton = max(bw, widestButton);
				}
			}
			
			columnWidth = widestText + widestButton + MyDraw.UI_SPACING * 3;
			numColumns = (sm.width - MyDraw.SIDE_CLEARANCE * 2 - ScrollBar.SCROLL_BAR_W - MyDraw.PANEL_INSET * 2) / columnWidth;
			// A zero count would never match a row size, which would put each whole group in one
			// row.
			if (numColumns == 0) { numColumns = 1; }
		}
		
		// Flattened scroll list: a KeyGroup header, then rows of at most numColumns keys, then a
		// null spacer between groups but not after the last. For example, five keys over two
		// columns give rows of 2, 2 and 1. getHeight and draw tell these kinds apart by type.
		ArrayList<Object> l = new ArrayList<Object>();
		for (KeyGroup kg : Keys.groups) {
			l.add(kg);
			ArrayList<KeyInfo> row = null;
			for (KeyInfo ki : kg.items) {
				if (row == null) { row = new ArrayList<KeyInfo>(); }
				row.add(ki);
				if (row.size() == numColumns) {
					l.add(row);
					row = null;
				}
			}
			if (row != null) { l.add(row); }
			if (kg != Keys.groups.get(Keys.groups.size() - 1)) {
				l.add(null);
			}
		}
		
		// Spans all columns plus scroll bar and insets; the list is centred horizontally.
		int w = columnWidth * numColumns + ScrollBar.SCROLL_BAR_W + MyDraw.PANEL_INSET * 2 - MyDraw.UI_SPACING * 2;
		int listH = sm.height - MyDraw.TOP_BAR_H - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE;
		// While the task shows a notice, a quarter-width panel sits at the bottom left and the
		// list height shrinks to leave room for it.
		if (returnTo != null && returnTo instanceof BackgroundTask) {
			final BackgroundTask bgt = (BackgroundTask) returnTo;
			if (bgt.showNotice()) {
				final int noticeW = sm.width / 4;
				final int noticeH = bgt.noticeHeight(d, noticeW - MyDraw.PANEL_INSET * 2) + MyDraw.PANEL_INSET * 2;
				int noticeX = MyDraw.WINDOW_INSET;
				int noticeY = sm.height - noticeH - MyDraw.WINDOW_INSET;
				d.drawPanel(noticeX, noticeY, noticeW, noticeH);
				noticeX += MyDraw.PANEL_INSET;
				noticeY += MyDraw.PANEL_INSET;
				bgt.renderNotice(d, sm, hs, cursor, noticeX, noticeY, noticeW - MyDraw.PANEL_INSET * 2, noticeH);
				listH = sm.height - MyDraw.TOP_BAR_H - MyDraw.UI_SPACING * 2 - MyDraw.WINDOW_INSET - noticeH;
			}
		}
		listSB.draw(d, sm.width / 2 - w / 2, y, w, listH, l, this);
		
		// Edit prompt centred on screen, sized to the wider of the message and the two buttons.
		if (setting != null) {
			String msg = _t("press_key_to_set_x", _t(setting.name));
			if (conflict != null) {
				msg += "\n" + _t("key_conflict", lastKey, _t(conflict.name), _t(conflict.groupName));
			}
			Pt sz = d.textSize(msg, AGame.FOUNT);
			w = max(d.bw(_t("unset_key")) + MyDraw.BUTTON_SPACING + d.bw(_t("Cancel")), (int) sz.x) + MyDraw.PANEL_INSET * 2;
			int h = ((int) sz.y) + MyDraw.PANEL_INSET * 2 + MyDraw.UI_SPACING + MyDraw.BUTTON_H;
			x = sm.width / 2 - w / 2;
			y = sm.height / 2 - h / 2;
			d.drawPanel(x, y, w, h);
			x += MyDraw.PANEL_INSET;
			y += MyDraw.PANEL_INSET;
			d.text(msg, AGame.FOUNT, x, y);
			
			y += sz.y + MyDraw.UI_SPACING;
			bw = d.bw(_t("unset_key"));
			// Unset stores null, which rows then show with the no_key label.
			d.button(x, y, bw, _t("unset_key"), new Runnable() { public void run() { setting.set(null); setting = null; lastKey = null; conflict = null; } });
			x += bw + MyDraw.BUTTON_SPACING;
			bw = d.bw(_t("Cancel"));
			d.button(x, y, bw, _t("Cancel"), new Runnable() { public void run() { setting = null; conflict = null; lastKey = null; } });
		}
	}
	
	public strictfp ArrayList<String> music() { return AGame.NO_MUSIC; }
	
	public strictfp String appearancePostfix() { return "DAY"; }
	public strictfp boolean alwaysUseAppearancePostfix() { return false; }
	
	/**
	 * Cached layout sizes, filled by the first render and reused by draw to place columns.
	 */
	private int widestText, widestButton, numColumns, columnWidth;
	
	/**
	 * Heights follow the entry kinds built in render; anything else, the null spacer, gets
	 * UI_SPACING.
	 */
	public strictfp int getHeight(Object t, MyDraw d, int availableWidth) {
		if (t instanceof KeyGroup) {
			return AGame.BIGGER_FOUNT.lineHeight + MyDraw.SCROLL_EL_SPACING;
		}
		if (t instanceof ArrayList<?>) {
			return MyDraw.BUTTON_H + MyDraw.SCROLL_EL_SPACING;
		}
		
		return MyDraw.UI_SPACING;
	}
	public strictfp void draw(Object t, MyDraw d, int x, int y, int width) {
		if (t instanceof KeyGroup) {
			final KeyGroup kg = (KeyGroup) t;
			d.text(_t(kg.name), AGame.BIGGER_FOUNT, x, y);
		}
		if (t instanceof ArrayList<?>) {
			final ArrayList<KeyInfo> l = (ArrayList<KeyInfo>) t;
			for (final KeyInfo ki : l) {
				// The entry that blocked the last chosen key has its name drawn in the error
				// colour.
				if (ki == conflict) {
					d.text(MyDraw.ERROR_C + _t(ki.name), AGame.FOUNT, x + widestButton + MyDraw.UI_SPACING, y + MyDraw.BUTTON_H / 2 - AGame.FOUNT.lineHeight / 2);
				} else {
					d.text(_t(ki.name), AGame.FOUNT, x + widestButton + MyDraw.UI_SPACING, y + MyDraw.BUTTON_H / 2 - AGame.FOUNT.lineHeight / 2);
				}
				// The button sits at the column's left with the name to its right, centred on it
				// vertically; clicking it starts an edit of that key.
				d.button(x, y, widestButton, ki.value == null ? _t("no_key") : ki.value, new Runnable() { public void run() { setting = ki; } });
				x += columnWidth;
			}
		}
	}
}

package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Chooses a screen mode from a scrolling list of the modes the display offers: per size, from
 * the largest, fullscreen, windowed fullscreen and windowed, as far as offered. A custom mode
 * can be added with setCustomMode. apply switches to the selected mode and stores it as the
 * preferred one (prefs screenModeW, screenModeH, screenModeF, screenModeFW); after a change it
 * runs a cooldown during which the new mode can be kept, and after which it is reverted.
 */
public strictfp class ResChooserWidget {
	private static final int APPLIED_COOLDOWN_MS = 15000;

	private final ArrayList<ScreenModeEntry> entries = new ArrayList<ScreenModeEntry>();
	private final ArrayList<ScreenMode> rows = new ArrayList<ScreenMode>();
	private final ScrollBar sb = new ScrollBar();
	private ScreenModeEntry customEntry = null;
	private boolean listed = false;
	private ScreenMode selected = null;
	/** The mode in use, as of the last input. */
	private ScreenMode current = null;
	private ScreenMode beforeApply = null;
	private int appliedCooldown = 0;

	private final ScrollBar.ScrollElementAdapter<ScreenMode> adapter = new ScrollBar.ScrollElementAdapter<ScreenMode>() {
		@Override public int getHeight(ScreenMode m, MyDraw d, int availableWidth) {
			return MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}

		@Override public void draw(final ScreenMode m, MyDraw d, int x, int y, int width) {
			d.toggle(x, y, width, label(m), null, new InputRunnable() { @Override public void run(Input in) {
				selected = m;
			} }, m.equals(selected), true);
		}
	};

	private static String label(ScreenMode m) {
		String kind = m.fullscreen ? "Fullscreen" : m.fullscreenWindow ? "Windowed_fullscreen" : "Windowed";
		return m.width + " x " + m.height + " " + Lang._t(kind);
	}

	/** Lists the modes of the display once. */
	private void list(Input in) {
		current = in.mode();
		if (listed) {
			return;
		}
		listed = true;
		HashMap<String, ScreenModeEntry> bySize = new HashMap<String, ScreenModeEntry>();
		for (ScreenMode m : in.availableModes()) {
			String k = m.width + "x" + m.height;
			ScreenModeEntry e = bySize.get(k);
			if (e == null) {
				e = new ScreenModeEntry(m.width, m.height, false);
				bySize.put(k, e);
				entries.add(e);
			}
			if (m.fullscreen) {
				e.fullScreen = m;
			} else if (m.fullscreenWindow) {
				e.windowedFullScreen = m;
			} else {
				e.windowed = m;
			}
		}
		Collections.sort(entries);
		makeRows();
		if (selected == null) {
			selectValidMode();
		}
	}

	private void makeRows() {
		rows.clear();
		ArrayList<ScreenModeEntry> all = new ArrayList<ScreenModeEntry>();
		if (customEntry != null) {
			all.add(customEntry);
		}
		all.addAll(entries);
		for (ScreenModeEntry e : all) {
			if (e.fullScreen != null) { rows.add(e.fullScreen); }
			if (e.windowedFullScreen != null) { rows.add(e.windowedFullScreen); }
			if (e.windowed != null) { rows.add(e.windowed); }
		}
	}

	private static ScreenMode preferred() {
		return new ScreenMode(
			AirshipGame.PREFS.getInt("screenModeW", 800),
			AirshipGame.PREFS.getInt("screenModeH", 600),
			AirshipGame.PREFS.getBoolean("screenModeF", false),
			AirshipGame.PREFS.getBoolean("screenModeFW", false));
	}

	/**
	 * Whether m can be used: it is one of the offered modes, or a windowed mode no larger than
	 * the largest offered size.
	 */
	private boolean isValid(ScreenMode m) {
		if (m == null) {
			return false;
		}
		for (ScreenModeEntry e : entries) {
			if (m.equals(e.fullScreen) || m.equals(e.windowedFullScreen) || m.equals(e.windowed)) {
				return true;
			}
		}
		if (m.fullscreen || m.fullscreenWindow || m.width <= 0 || m.height <= 0) {
			return false;
		}
		for (ScreenModeEntry e : entries) {
			if (m.width <= e.w && m.height <= e.h) {
				return true;
			}
		}
		return false;
	}

	public boolean isValid() {
		return isValid(selected);
	}

	/** Whether the selected mode differs from the one in use. */
	public boolean hasChanges() {
		return selected != null && !selected.equals(current);
	}

	/** Keeps a valid selection; otherwise selects the preferred mode, the one in use or the first offered, whichever is valid first. */
	public void selectValidMode() {
		if (isValid(selected)) {
			return;
		}
		if (isValid(preferred())) {
			selected = preferred();
		} else if (isValid(current)) {
			selected = current;
		} else if (!rows.isEmpty()) {
			selected = rows.get(0);
		}
	}

	/** Adds a mode of the given size and kind at the top of the list. */
	public void setCustomMode(int w, int h, boolean fullscreen, boolean fullscreenWindow) {
		customEntry = new ScreenModeEntry(w, h, true);
		ScreenMode m = new ScreenMode(w, h, fullscreen, fullscreenWindow);
		if (fullscreen) {
			customEntry.fullScreen = m;
		} else if (fullscreenWindow) {
			customEntry.windowedFullScreen = m;
		} else {
			customEntry.windowed = m;
		}
		makeRows();
	}

	public void selectCustomMode() {
		if (customEntry == null) {
			return;
		}
		selected = customEntry.fullScreen != null ? customEntry.fullScreen : customEntry.windowedFullScreen != null ? customEntry.windowedFullScreen : customEntry.windowed;
	}

	private static void storePreferred(ScreenMode m) {
		AirshipGame.PREFS.putInt("screenModeW", m.width);
		AirshipGame.PREFS.putInt("screenModeH", m.height);
		AirshipGame.PREFS.putBoolean("screenModeF", m.fullscreen);
		AirshipGame.PREFS.putBoolean("screenModeFW", m.fullscreenWindow);
	}

	/** Switches to the selected mode and makes it the preferred one. Throws a RuntimeException if switching fails. */
	public void apply(Input in) {
		list(in);
		ScreenMode before = in.mode();
		in.setMode(selected);
		storePreferred(selected);
		current = selected;
		if (!selected.equals(before)) {
			beforeApply = before;
			appliedCooldown = APPLIED_COOLDOWN_MS;
		}
	}

	/** Switches to the preferred mode, or to the selected one if the preferred one is not valid. */
	public void applyPreferred(Input in) {
		list(in);
		if (isValid(preferred())) {
			selected = preferred();
		}
		in.setMode(selected);
		storePreferred(selected);
		current = selected;
	}

	public boolean hasAppliedCooldown() {
		return appliedCooldown > 0;
	}

	private void keep() {
		appliedCooldown = 0;
		beforeApply = null;
	}

	private void revert(Input in) {
		appliedCooldown = 0;
		if (beforeApply != null) {
			in.setMode(beforeApply);
			storePreferred(beforeApply);
			current = beforeApply;
			selected = beforeApply;
			beforeApply = null;
		}
	}

	/** Counts the cooldown down and reverts at its end; ENTER keeps the new mode, ESCAPE reverts. */
	public void inputAppliedCooldown(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		appliedCooldown -= ms;
		if (in.keyPressed("ENTER")) {
			keep();
		} else if (appliedCooldown <= 0 || in.keyPressed("ESCAPE")) {
			revert(in);
		}
	}

	/** Asks whether to keep the new mode, showing the seconds left. */
	public void renderAppliedCooldown(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		String msg = Lang._t("Keep_this_resolution") + " " + ((appliedCooldown + 999) / 1000);
		int keepW = d.bw(Lang._t("Keep"), "ENTER");
		int revertW = d.bw(Lang._t("Revert"), "ESCAPE");
		Pt sz = d.textSize(msg, AGame.FOUNT);
		int w = StrictMath.max(keepW + MyDraw.BUTTON_SPACING + revertW, (int) sz.x) + MyDraw.PANEL_INSET * 2;
		int h = (int) sz.y + MyDraw.UI_SPACING + MyDraw.BUTTON_H + MyDraw.PANEL_INSET * 2;
		int x = sm.width / 2 - w / 2;
		int y = sm.height / 2 - h / 2;
		d.drawShadowedPanel(x, y, w, h);
		x += MyDraw.PANEL_INSET;
		y += MyDraw.PANEL_INSET;
		d.text(msg, AGame.FOUNT, x, y);
		y += (int) sz.y + MyDraw.UI_SPACING;
		d.button(x, y, keepW, Lang._t("Keep"), "ENTER", new Runnable() { @Override public void run() { keep(); } });
		d.button(x + keepW + MyDraw.BUTTON_SPACING, y, revertW, Lang._t("Revert"), "ESCAPE", new InputRunnable() { @Override public void run(Input in) { revert(in); } });
	}

	/** Lists the modes on first use and scrolls the list with the wheel when the cursor is in x, y, w, h. */
	public void input(int x, int y, int w, int h, Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		list(in);
		sb.tick(in, x, y, w, h);
	}

	/** The width the list needs for its widest entry. */
	public int minWidth(MyDraw d) {
		int w = 0;
		for (ScreenMode m : rows) {
			w = StrictMath.max(w, d.tw(label(m)));
		}
		return w + ScrollBar.SCROLL_BAR_W + MyDraw.PANEL_INSET * 2;
	}

	public void render(int x, int y, int w, int h, MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		sb.draw(d, x, y, w, h, rows, adapter);
	}
}

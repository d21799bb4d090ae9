/*
 * Shows scrolling credits. The lines of the credits.txt resource are read once when the class
 * loads, and each input call lowers offset by the elapsed ms. Render divides offset by 20, moving
 * the text up 50 px per second under a title. The screen returns to the settings submenu on
 * Escape, on a click after 50 ms, or once the scroll passes the listed lines.
 */
package com.braveno.airships;

import com.braveno.catengine.Fount;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public strictfp class CreditsScreen implements Screen {
	public AirshipGame g;
	
	public CreditsScreen(AirshipGame g) {
		this.g = g;
	}
	
	static final int SPEED_DIV = 20;
	int offset = 0;
	private static final ArrayList<String> credits = new ArrayList<String>();
	static {
		// Any failure while reading the resource leaves a single "?" line.
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(MainMenu.class.getResourceAsStream("credits.txt")));
			String l;
			while ((l = r.readLine()) != null) { credits.add(l); }
		} catch (Exception e) {
			credits.add("?");
		} finally {
			try { r.close(); } catch (Exception e) {}
		}
	}
	
	@Override
	public void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		offset -= ms;
		if (in.keyPressed("ESCAPE") || (offset < -50 && in.clicked() != null)) {
			g.s = new MainMenu(g, MainMenu.Submenu.SETTINGS_AND_INFO);
		}
	}

	/**
	 * Draws one line centred horizontally, then shifts down by its height so successive calls
	 * stack.
	 */
	void l(MyDraw d, ScreenMode sm, String text, Fount fount) {
		Pt sz = d.textSize(text, fount);
		d.text(text, fount, sm.width / 2 - (int) sz.x / 2, 0);
		d.shift(0, (int) sz.y);
	}
	
	@Override
	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.drawBG(MyDraw.SCREEN_BG, sm);
		d.shift(0, offset / SPEED_DIV + sm.height / 3);
		d.shift(0, MyDraw.SIDE_CLEARANCE);
		l(d, sm, "[f5edb5]Airships", AGame.HUGE_FOUNT);
		for (String line : credits) {
			l(d, sm, line, AGame.BIGGER_FOUNT);
		}
		// For example, 100 lines of 20 px end the screen after 2000 px of scroll, about 40 s.
		if (-offset / SPEED_DIV > credits.size() * AGame.BIGGER_FOUNT.lineHeight) {
			g.s = new MainMenu(g, MainMenu.Submenu.SETTINGS_AND_INFO);
		}
	}

	@Override
	public ArrayList<String> music() {
		return AGame.LOADING_MUSIC;
	}

	@Override
	public String appearancePostfix() {
		return "DAY";
	}

	@Override
	public boolean alwaysUseAppearancePostfix() {
		return false;
	}

}

package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

import static com.braveno.airships.Lang._t;
import static com.braveno.airships.MyDraw.*;

/**
 * A game on the local network: host (the game runs a Server and joins it) or join the one at an address; either
 * way the server's lobby (MetaLobbyScreen) follows, where combats and conquest games are made and joined.
 */
public strictfp class HostOrJoinGameScreen implements Screen {
	/** The budgets a multiplayer combat may have. */
	public static final int[] COST_LIMITS = { 200, 500, 1000, 2000, 5000, 10000, 20000, 50000 };

	private final AirshipGame g;
	private final TextField addressField = new TextField(100);

	public HostOrJoinGameScreen(AirshipGame g) {
		this.g = g;
		addressField.help = _t("Address");
		addressField.setText(AirshipGame.PREFS.get("lanAddress", ""));
	}

	private void host() {
		if (hostLAN(g)) { g.s = new MetaLobbyScreen(g, g.lanServer); }
	}

	private void join() {
		joinLAN(g, addressField.getText());
	}

	/** Runs a server in the game (unless it runs one) and connects to it; false (with an error shown) if it cannot. */
	static boolean hostLAN(AirshipGame g) {
		if (g.lanServer == null) {
			Server server = new Server();
			if (!server.start()) {
				server.close();
				g.showError(_t("Unable_to_host"));
				return false;
			}
			g.lanServer = server;
		}
		useLAN(g, "127.0.0.1:" + Server.PORT);
		return true;
	}

	/** Connects to the LAN game at address and opens its lobby. */
	static void joinLAN(AirshipGame g, String address) {
		AirshipGame.PREFS.put("lanAddress", address);
		AirshipGame.PREFS.save();
		useLAN(g, address);
		g.s = new MetaLobbyScreen(g, null);
	}

	/** The LAN connection is the game's and its lobby's (which reads client); an online one it had is closed. */
	private static void useLAN(AirshipGame g, String address) {
		if (g.client != null) { g.disconnectClient(); }
		Client c = new Client(address);
		g.client = c;
		g.lanClient = c;
	}

	@Override public void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		addressField.input(in, cursor, click, ms);
		if (in.keyPressed("ENTER") && drawState.canClick() && !addressField.getText().isEmpty()) {
			drawState.hasClicked();
			join();
		} else if (in.keyPressed("ESCAPE") && drawState.canClick()) {
			drawState.hasClicked();
			g.s = new MainMenu(g, MainMenu.Submenu.MULTIPLAYER);
		}
	}

	@Override public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		renderWindow(g, d, sm, hs, cursor, addressField, _t("LAN_Game"), _t("Host_game"), true, false, new Runnable() { @Override public void run() { host(); } });
	}

	/**
	 * The window of a LAN screen: its title, a host button (with hostText, usable if canHost), the address and its join
	 * button, and back to the multiplayer menu; while busy only the host button's text shows.
	 */
	static void renderWindow(AirshipGame g, MyDraw d, ScreenMode sm, Hooks hs, Pt cursor, TextField addressField, String title, String hostText, boolean canHost, boolean busy, Runnable host) {
		d.rect(AGame.SKY, 0, 0, sm.width, sm.height);
		d.drawBG(SCREEN_BG, sm);
		int w = StrictMath.min(sm.width - SIDE_CLEARANCE * 2, AGame.FOUNT.displayWidth * 40);
		int h = AGame.BIG_FOUNT.lineHeight + UI_SPACING * 2 + BUTTON_H * 3 + textFieldH() + BUTTON_SPACING * 2 + WINDOW_INSET * 2;
		int x = sm.width / 2 - w / 2, y = sm.height / 3 - h / 2;
		d.drawWindow(x, y, w, h);
		x += WINDOW_INSET;
		y += WINDOW_INSET;
		w -= WINDOW_INSET * 2;
		d.text(TITLE_C + title, AGame.BIG_FOUNT, x, y);
		y += AGame.BIG_FOUNT.lineHeight + UI_SPACING;
		d.button(x, y, w, hostText, null, host, canHost && !busy);
		y += BUTTON_H + UI_SPACING;
		addressField.render(x, y, w, d, sm, hs, cursor);
		y += textFieldH() + BUTTON_SPACING;
		d.button(x, y, w, _t("Join_game"), null, new Runnable() { @Override public void run() { joinLAN(g, addressField.getText()); } }, !busy && !addressField.getText().isEmpty());
		y += BUTTON_H + BUTTON_SPACING;
		d.button(x, y, w, _t("Back"), null, new Runnable() { @Override public void run() { g.s = new MainMenu(g, MainMenu.Submenu.MULTIPLAYER); } }, !busy);
	}

	@Override public ArrayList<String> music() { return AGame.MENU_MUSIC; }

	@Override public String appearancePostfix() { return "DAY"; }

	@Override public boolean alwaysUseAppearancePostfix() { return false; }
}

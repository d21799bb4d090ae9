/*
 * Turns a click on the host button into a running LAN lobby for a saved conquest game, through a
 * small state machine in input. host starts or reuses the local server and sets hosting. While
 * hosting, each input step first checks the connection. Once the server has assigned a player ID,
 * it sends one createChannel request with the enabled mods. It then scans incoming messages for a
 * welcome with a nonzero channelID, which builds the StrategicLobbyScreen from gameData. Until
 * hosting is set, input only serves the address field and Escape.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.braveno.airships.Lang._t;

/**
 * A saved conquest game on the local network: host it (the game runs a Server, makes the game's channel with the
 * save and opens its StrategicLobbyScreen, where the others claim its empires), or join a game at an address.
 */
public strictfp class HostOrJoinStrategicScreen implements Screen {
	private final AirshipGame g;
	/**
	 * Only decides whether the host button can be clicked; render passes it as canHost, so when
	 * false the button still shows, greyed out.
	 */
	private final boolean host;
	private final JSONObject world, gameData;
	private final TextField addressField = new TextField(100);
	/**
	 * hosting switches input from form handling to the waiting loop; channelAsked keeps the
	 * createChannel request to one per hosting attempt.
	 */
	private boolean hosting, channelAsked;

	public HostOrJoinStrategicScreen(boolean host, AirshipGame g, JSONObject world, JSONObject gameData) {
		this.host = host;
		this.g = g;
		this.world = world;
		this.gameData = gameData;
		addressField.help = _t("Address");
		addressField.setText(AirshipGame.PREFS.get("lanAddress", ""));
	}

	private void host() {
		// Cleared so that a new attempt after a failed one sends its own channel request.
		channelAsked = false;
		hosting = HostOrJoinGameScreen.hostLAN(g);
	}

	@Override public void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		if (hosting) {
			if (g.isDisconnected()) {
				hosting = false;
				g.showError(_t("mp_server_conn_failed"));
				return;
			}
			// Made once the server has given this player its ID (the host of the game's lobby is its initiator).
			if (!channelAsked && g.playerID() > 0) {
				channelAsked = true;
				JSONArray mods = new JSONArray();
				for (Mod m : Mod.getEnabledMods()) {
					mods.put(new JSONObject().put("id", m.id).put("checksum", m.getCachedChecksum()).put("name", MetaLobbyScreen.modNames(m)));
				}
				// A gameName stored in the world wins; otherwise the name is built from this
				// player's name.
				String name = world.optString("gameName", _t("Resumed_game_by_x", g.playerName()));
				g.sendMessage(Client.msg("createChannel").put("numPlayers", 0).put("info", new JSONObject().put("name", name).put("mode", "conquest")
						.put("lang", Lang.currentLocale).put("initiatorID", g.playerID()).put("isResumeFromLoaded", true).put("mods", mods).put("version", 102304)));
			}
			JSONObject m;
			while ((m = g.pollMessage()) != null) {
				// While waiting, every other message is taken off the queue and dropped, and a
				// welcome with channelID 0 does not count.
				if (m.optString("type").equals("welcome") && m.getInt("channelID") != 0) {
					try {
						StrategicLobbyScreen sls = new StrategicLobbyScreen(g, g.client, g.lanServer, gameData);
						// If processWelcome returns false, this screen stays with hosting still
						// true; later steps keep polling but never resend the request.
						if (sls.processWelcome(m)) { g.s = sls; }
					} catch (IOException e) {
						g.reportError(_t("Unable_to_load_game"), e, null, true);
						hosting = false;
					}
					return;
				}
			}
			return;
		}
		addressField.input(in, cursor, click, ms);
		if (in.keyPressed("ESCAPE") && drawState.canClick()) {
			drawState.hasClicked();
			g.s = new MainMenu(g, MainMenu.Submenu.MULTIPLAYER);
		}
	}

	@Override public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		HostOrJoinGameScreen.renderWindow(g, d, sm, hs, cursor, addressField, _t("Host_saved_conquest_game"), hosting ? _t("Loading_games_") : _t("Host_game"), host, hosting,
				new Runnable() { @Override public void run() { host(); } });
	}

	@Override public ArrayList<String> music() { return AGame.MENU_MUSIC; }

	@Override public String appearancePostfix() { return "DAY"; }

	@Override public boolean alwaysUseAppearancePostfix() { return false; }
}

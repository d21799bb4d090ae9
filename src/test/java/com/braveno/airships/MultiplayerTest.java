package com.braveno.airships;

import static org.junit.Assert.*;

import com.braveno.catengine.Hook;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The game's side of multiplayer: two games on this machine, played from their screens, against a Server in the test
 * (the launch setting of a custom server points at it) or one that a game hosts on the LAN; and the connection itself.
 */
public class MultiplayerTest {
	@ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();
	@ClassRule public static final Timeout hang = Timeout.seconds(600);
	@Rule public final TemporaryFolder run = new TemporaryFolder();
	private static Server server;

	@BeforeClass public static void start() throws Exception {
		System.setProperty("airships.staticDir", new File("002_airships").getAbsolutePath());
		System.setProperty("airships.gameDir", tmp.newFolder("game").getAbsolutePath());
		AirshipGame.PREFS = new AirshipsPrefs();
		Loadable.load();
		LaunchSettings.customMultiplayerServerAddress = "127.0.0.1";
		bind();
	}

	private static void bind() throws InterruptedException {
		// The port may still be closing after another test's server.
		boolean up = false;
		for (int i = 0; i < 40 && !(up = (server = new Server()).start()); i++) { Thread.sleep(250); }
		assertTrue("the server bound its port", up);
	}

	@AfterClass public static void stop() {
		LaunchSettings.customMultiplayerServerAddress = null;
		// The mods a game made in the lobby loads stay forced until its next lobby: none for the tests after.
		Mod.overrideModsToLoad(null, null);
		server.close();
	}

	private static AirshipGame game() {
		AirshipGame g = new AirshipGame();
		AirshipGame.instance = g;
		g.client = new Client("127.0.0.1");
		return g;
	}

	private static void until(String what, BooleanSupplier done, Runnable step) throws InterruptedException {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			step.run();
			Thread.sleep(5);
		}
		assertTrue(what, done.getAsBoolean());
	}

	/** Two games, each started as main() starts it, one after the other; then both open the multiplayer menu. */
	private GameScript twoGames() throws IOException {
		GameScript s = new GameScript(run, 20000, false);
		s.second();
		for (AirshipGame x : new AirshipGame[] { s.g, s.b }) {
			s.steps.add(s.click(x, "Start", () -> x.s instanceof MainMenu));
		}
		for (AirshipGame x : new AirshipGame[] { s.g, s.b }) {
			s.steps.add(s.click(x, "Multiplayer", () -> s.hook(x, "LAN Game") != null));
		}
		return s;
	}

	/** Both games in the online lobby; the name the last game was made with is the one for the next. */
	private GameScript twoInTheLobby() throws IOException {
		GameScript s = twoGames();
		for (AirshipGame x : new AirshipGame[] { s.g, s.b }) {
			s.steps.add(s.click(x, "Online Multiplayer", () -> x.s instanceof MetaLobbyScreen && !x.players.isEmpty()));
		}
		s.steps.add(in -> { AirshipGame.PREFS.put("multiplayerGameName", "Duel"); return true; });
		return s;
	}

	/** Plays the script to its end; both games leave the server. */
	private static void play(GameScript s) {
		s.steps.add(in -> { in.quit(); return false; });
		s.run();
		s.g.disconnectClient();
		s.b.disconnectClient();
		assertNull(s.failure);
	}

	/**
	 * Both games in a skirmish: a makes it in the lobby, b joins, each places a ship on its side close to the middle
	 * and says ready; us gets their combat screens.
	 */
	private GameScript skirmish(UniScreen[] us) throws IOException {
		GameScript s = twoInTheLobby();
		AirshipGame a = s.g, b = s.b;
		s.steps.add(s.click(a, "Create combat", () -> s.hook(a, "Cancel") != null));
		s.steps.add(s.click(a, "Create combat", () -> a.s instanceof UniScreen));
		s.steps.add(s.click(b, "Join", () -> b.s instanceof UniScreen));
		for (int side = 0; side < 2; side++) {
			final int sd = side;
			AirshipGame x = sd == 0 ? a : b;
			s.steps.add(in -> (us[sd] = (UniScreen) x.s) != null);
			s.steps.add(s.click(x, "Add airship", () -> x.s instanceof FileScreen));
			s.steps.add(s.click(x, "Add", () -> x.s == us[sd] && us[sd].tool instanceof PlaceShipTool));
			s.steps.add(in -> {
				// The first place free of rocks on its side, close to the middle.
				for (int px = 350; px < 2400 && us[sd].setupFleet.isEmpty(); px += 150) {
					us[sd].tool.click(in, new Pt((int) us[sd].worldToScreenX(sd == 0 ? -px - 100 : px), (int) us[sd].worldToScreenY(300)), in.mode(), us[sd]);
				}
				us[sd].tool.rightClick(in, new Pt(0, 0), in.mode(), us[sd]);
				return us[sd].setupFleet.size() == 1 && us[sd].tool == UniScreen.NAVIGATE;
			});
		}
		for (AirshipGame x : new AirshipGame[] { a, b }) {
			s.steps.add(s.click(x, "Ready", () -> s.hook(x, "Ready") == null));
		}
		s.steps.add(in -> us[0].intent instanceof MultiplayerCombatIntent && us[1].intent instanceof MultiplayerCombatIntent);
		return s;
	}

	/**
	 * The skirmish job: one player makes a combat in the lobby, the other joins it, both place a ship and say ready,
	 * then fight: each machine gets both players' commands and runs the same combat, where the player on the right
	 * brings a reserve ship into its half.
	 */
	@Test public void twoPlayersSetUpAndFightTheSameCombat() throws Exception {
		UniScreen[] us = new UniScreen[2];
		GameScript s = skirmish(us);
		double[] x0 = new double[1];
		s.steps.add(in -> {
			assertSame(us[0].combat.sides.get(0), us[0].mySide);
			assertSame("the joiner has the other side", us[1].combat.sides.get(1), us[1].mySide);
			x0[0] = us[0].combat.sides.get(0).ships.get(0).getX();
			// b's side has a second ship in reserve, on both machines.
			Airship r = us[1].combat.sides.get(1).ships.get(0).clone();
			r.networkID = "reserve.1";
			us[0].combat.sides.get(1).reserve.add(r);
			us[1].combat.sides.get(1).reserve.add(r.clone());
			return true;
		});
		s.steps.add(in -> {
			Combat ca = us[0].combat;
			if (ca.time < 1000) { return false; }
			// a's player orders their ship forward; b's machine applies it too, at the same time.
			Airship sa = ca.sides.get(0).ships.get(0);
			ca.giveCommand(Client.msg("moveTo").put("id", ca.getShipID(sa)).put("x", x0[0] + 300).put("y", sa.getY()).put("moveMode", "DEFAULT"));
			return true;
		});
		s.steps.add(in -> {
			if (us[1].combat.time < 1000) { return false; }
			// b's player activates the reserve ship (reserve panel) and clicks where it goes, in b's half.
			Airship r = us[1].mySide.reserve.get(0);
			new ReservePanel().add(us[1], r);
			us[1].tool.click(in, new Pt(us[1].worldToScreenX(1700), us[1].worldToScreenY(512 - r.serviceCeiling() + r.getBBHeight() / 2)), in.mode(), us[1]);
			return true;
		});
		s.steps.add(in -> us[0].combat.time >= 5000 && us[1].combat.time >= 5000);
		play(s);
		Combat ca = us[0].combat, cb = us[1].combat;
		assertTrue("a's order moved a's ship on both machines", ca.sides.get(0).ships.get(0).getX() > x0[0] + 50 && cb.sides.get(0).ships.get(0).getX() > x0[0] + 50);
		assertEquals("both machines brought b's reserve ship in", 2, ca.sides.get(1).ships.size());
		assertEquals(ca.sides.get(1).ships.get(1).getX(), cb.sides.get(1).ships.get(1).getX(), 0);
		assertInStep(ca, cb);
	}

	/** The two machines' combats had the same state at each second both recorded (at least 4), and found no desync. */
	private static void assertInStep(Combat ca, Combat cb) {
		int compared = 0;
		for (int t : ca.recording.tickHashes.keySet()) {
			if (cb.recording.tickHashes.containsKey(t)) {
				assertEquals("the state at " + t, ca.recording.tickHashes.get(t), cb.recording.tickHashes.get(t));
				compared++;
			}
		}
		assertTrue(compared >= 4);
		assertFalse(ca.desyncConfirmed || cb.desyncConfirmed);
	}

	/**
	 * The server is restarted during a skirmish: both games take the combat up again, in step, and the ship that was
	 * flying to the point its player ordered goes on there.
	 */
	@Test public void aSkirmishWhoseServerRestartsGoesOnWithItsShipsOrders() throws Exception {
		UniScreen[] us = new UniScreen[2];
		GameScript s = skirmish(us);
		double[] to = new double[1];
		s.steps.add(in -> {
			Combat ca = us[0].combat;
			if (ca.time < 1000) { return false; }
			Airship sa = ca.sides.get(0).ships.get(0);
			to[0] = sa.getX() + 300;
			ca.giveCommand(Client.msg("moveTo").put("id", ca.getShipID(sa)).put("x", to[0]).put("y", sa.getY()).put("moveMode", "DEFAULT"));
			return true;
		});
		s.steps.add(in -> {
			if (us[0].combat.time < 2000) { return false; }
			server.close();
			server.startThread.join();
			bind();
			return true;
		});
		// The combats rebuilt on the new screens, and where a's ship was when they started.
		Combat[] c = new Combat[2];
		double[] x1 = new double[1];
		s.steps.add(in -> {
			for (int i = 0; i < 2; i++) {
				AirshipGame x = i == 0 ? s.g : s.b;
				if (!(x.s instanceof UniScreen) || x.s == us[i]) { return false; }
				c[i] = ((UniScreen) x.s).combat;
			}
			x1[0] = c[0].sides.get(0).ships.get(0).getX();
			return true;
		});
		s.steps.add(in -> c[0].time >= 7000 && c[1].time >= 7000);
		play(s);
		for (Combat x : c) {
			Airship sa = x.sides.get(0).ships.get(0);
			assertEquals("the order stands", to[0], sa.moveTo.x, 0);
			assertTrue("the ship went on", sa.getX() > x1[0] + 20);
		}
		assertInStep(c[0], c[1]);
	}

	/**
	 * The lobby of a game whose last combat forced its mods loads the data again; the connection is lost meanwhile
	 * and made anew, and the server takes the player (with arms that bear a charge) before the data is back: the
	 * lobby opens and a combat can be made there.
	 */
	@Test public void aConnectionLostWhileTheLobbyReloadsItsDataIsMadeAnewAndTheLobbyWorks() throws Exception {
		GameScript s = new GameScript(run, 20000, false);
		AirshipGame a = s.g;
		s.steps.add(s.click("Start", () -> a.s instanceof MainMenu));
		s.steps.add(s.click("Multiplayer", () -> s.hook("Online Multiplayer") != null));
		s.steps.add(in -> {
			AirshipGame.PREFS.put("strategicCoatOfArms", "{\"layout\":\"PLAIN\",\"tinctures\":[\"VERT\"],\"charges\":[{\"charge\":\"FALCON\",\"tincture\":\"ARGENT\"}]}");
			AirshipGame.PREFS.put("multiplayerGameName", "Duel");
			Mod.overrideModsToLoad(new ArrayList<String>(), null);
			return true;
		});
		s.steps.add(s.click("Online Multiplayer", () -> a.s instanceof MetaLobbyScreen && a.isConnected()));
		s.steps.add(in -> { a.client.close(false); return true; });
		s.steps.add(in -> a.players.containsKey(a.playerID()));
		s.steps.add(s.click("Create combat", () -> s.hook("Cancel") != null));
		s.steps.add(s.click("Create combat", () -> a.s instanceof UniScreen));
		s.steps.add(in -> { in.quit(); return false; });
		s.run();
		a.disconnectClient();
		assertNull(s.failure);
	}

	/**
	 * With the chat overlay on, the lobby's own chat is left to the lobby: nothing is drawn over its Send button. On
	 * the menu after it the overlay shows, Escape that closes it leaves the menu where it was, and keys typed into it
	 * fire none of the menu's hotkeys.
	 */
	@Test public void theChatOverlayKeepsOffTheLobbyAndItsKeysStayItsOwn() throws Exception {
		GameScript s = new GameScript(run, 20000, false);
		AirshipGame a = s.g;
		boolean[] sendCovered = new boolean[1], menuKept = new boolean[1], notQuit = new boolean[1];
		s.steps.add(s.click("Start", () -> a.s instanceof MainMenu));
		s.steps.add(in -> { AirshipGame.multiplayerChatOverlay = true; return true; });
		s.steps.add(s.click("Multiplayer", () -> s.hook("Online Multiplayer") != null));
		s.steps.add(s.click("Online Multiplayer", () -> a.s instanceof MetaLobbyScreen && !a.players.isEmpty()));
		s.steps.add(in -> {
			// Any hook drawn after the Send button's (so over it) that overlaps it.
			Hook send = s.hook("Send");
			Rect r = null;
			for (Utils.Pair<Rect, Hook> o : a.hs.list) {
				if (r != null) { sendCovered[0] |= o.a.x < r.x + r.width && r.x < o.a.x + o.a.width && o.a.y < r.y + r.height && r.y < o.a.y + o.a.height; }
				if (o.b == send) { r = o.a; }
			}
			return r != null;
		});
		s.steps.add(s.click("Leave", () -> a.s instanceof MainMenu));
		// The overlay's toggle opens it.
		s.steps.add(in -> a.mpChatOverlayActive = true);
		s.steps.add(in -> GameScript.key(in, org.newdawn.slick.Input.KEY_ESCAPE, (char) 27));
		s.steps.add(in -> { menuKept[0] = s.hook("LAN Game") != null; return true; });
		// On the main menu, a q typed into the open overlay's chat does not quit the game (Quit's key).
		s.steps.add(s.click("Back", () -> s.hook("Quit") != null));
		s.steps.add(in -> a.mpChatOverlayActive = true);
		s.steps.add(in -> GameScript.key(in, org.newdawn.slick.Input.KEY_Q, 'q'));
		s.steps.add(in -> notQuit[0] = true);
		s.steps.add(in -> { in.quit(); return false; });
		s.run();
		a.disconnectClient();
		AirshipGame.multiplayerChatOverlay = false;
		AirshipGame.metaLobbyOverlay = null;
		assertNull(s.failure);
		assertFalse(sendCovered[0]);
		assertTrue("still the multiplayer menu", menuKept[0]);
		assertTrue(notQuit[0]);
	}

	/**
	 * The multiplayer conquest job: one player makes a conquest game in the lobby, the other joins it; one claims another
	 * empire; both say ready; then both games make the same world, each player's strategic map on their own empire.
	 */
	@Test public void twoPlayersClaimEmpiresAndPlayTheSameConquestWorld() throws Exception {
		GameScript s = twoInTheLobby();
		AirshipGame a = s.g, b = s.b;
		s.steps.add(s.click(a, "Create conquest game", () -> s.hook(a, "Create game") != null));
		s.steps.add(s.click(a, "Create game", () -> a.s instanceof StrategicLobbyScreen));
		s.steps.add(s.click(b, "Join", () -> b.s instanceof StrategicLobbyScreen));
		// Each player has the first free empire when they come (a the first, b the second); a takes the third instead.
		s.steps.add(in -> slot(a, b) == 1);
		s.steps.add(s.click(a, "Claim", () -> slot(a, a) == 2));
		for (AirshipGame x : new AirshipGame[] { a, b }) {
			s.steps.add(s.click(x, "Ready", () -> s.hook(x, "Ready") == null));
		}
		// Each machine takes the server's frames at its own pace, so the two worlds are compared when at the same age.
		JSONObject[] saved = new JSONObject[2];
		s.steps.add(in -> {
			if (!(a.s instanceof StrategicScreen && b.s instanceof StrategicScreen)) { return false; }
			CampaignWorld wa = ((StrategicScreen) a.s).w, wb = ((StrategicScreen) b.s).w;
			if (wa.map.age != wb.map.age) { return false; }
			saved[0] = SavedStateOutPipe.toJSON(wa);
			saved[1] = SavedStateOutPipe.toJSON(wb);
			return true;
		});
		play(s);
		CampaignWorld wa = ((StrategicScreen) a.s).w, wb = ((StrategicScreen) b.s).w;
		// The players' empires in the order of the empires they claimed.
		assertSame(wa.map.empires.get(1), wa.player);
		assertSame(wb.map.empires.get(0), wb.player);
		JSONObject ja = saved[0], jb = saved[1];
		// The same in all but whose empire the machine's player has.
		for (JSONObject j : new JSONObject[] { ja, jb }) {
			j.getJSONObject("world").remove("player");
			j.getJSONObject("world").remove("playerIndex");
			j.getJSONObject("previewVariable").remove("player");
		}
		assertTrue(ja.similar(jb));
	}

	/** The empire that game x's conquest lobby shows game p's player to have claimed, or -1. */
	private static int slot(AirshipGame x, AirshipGame p) {
		StrategicPlayerInfo spi = ((StrategicLobbyScreen) x.s).channelPlayers.get(p.playerID());
		return spi == null ? -1 : spi.claimedEmpireIndex;
	}

	/** The LAN job: one game hosts (a server in the game), the other joins at its address; both are in its lobby. */
	@Test public void aGameHostedOnTheLANIsJoinedAtItsAddress() throws Exception {
		// The hosting game's server takes the port.
		server.close();
		server.startThread.join();
		GameScript s = twoGames();
		AirshipGame a = s.g, b = s.b;
		try {
			s.steps.add(s.click(a, "LAN Game", () -> a.s instanceof HostOrJoinGameScreen));
			s.steps.add(s.click(a, "Host game", () -> a.s instanceof MetaLobbyScreen && a.lanServer != null));
			// The address typed last time.
			s.steps.add(in -> { AirshipGame.PREFS.put("lanAddress", "127.0.0.1"); return true; });
			s.steps.add(s.click(b, "LAN Game", () -> b.s instanceof HostOrJoinGameScreen));
			s.steps.add(s.click(b, "Join game", () -> b.s instanceof MetaLobbyScreen));
			s.steps.add(in -> a.players.containsKey(b.playerID()) && b.players.containsKey(a.playerID()));
			s.steps.add(s.click(b, "Leave", () -> b.s instanceof MainMenu));
			s.steps.add(s.click(a, "Leave", () -> a.s instanceof MainMenu && a.lanServer == null));
			play(s);
		} finally {
			if (a.lanServer != null) { a.lanServer.close(); }
			bind();
		}
	}

	/** The texts of the chat messages in the frames c received, and the channel of its last welcome in welcome[0]. */
	private static ArrayList<String> chats(Client c, AirshipGame g, int[] welcome) {
		c.tick(g, c == g.client);
		ArrayList<String> l = new ArrayList<>();
		for (JSONObject m; (m = c.poll()) != null;) {
			if (m.optString("type").equals("welcome")) { welcome[0] = m.getInt("channelID"); }
			JSONArray ms = m.optJSONArray("messages");
			for (int i = 0; ms != null && i < ms.length(); i++) {
				if (ms.getJSONObject(i).optString("type").equals("chat")) { l.add(ms.getJSONObject(i).getString("text")); }
			}
		}
		return l;
	}

	/** A connection that breaks is taken up again on the reconnect port: the same player, and nothing sent either way is lost or doubled. */
	@Test public void aDroppedConnectionReconnects() throws Exception {
		AirshipGame g = game();
		Client a = g.client, b = new Client("127.0.0.1");
		int[] w = new int[1];
		until("IDs", () -> { chats(a, g, w); chats(b, g, w); return a.id > 0 && b.id > 0; }, () -> {});
		int id = a.id;
		Field f = Client.class.getDeclaredField("socket");
		f.setAccessible(true);
		((Socket) f.get(a)).close();
		a.sendMessageRaw(Client.msg("chat").put("text", "sent while away"));
		b.sendMessageRaw(Client.msg("chat").put("text", "said meanwhile"));
		ArrayList<String> gotA = new ArrayList<>(), gotB = new ArrayList<>();
		until("both messages arrive", () -> { gotA.addAll(chats(a, g, w)); gotB.addAll(chats(b, g, w)); return gotA.contains("said meanwhile") && gotB.contains("sent while away"); }, () -> {});
		Thread.sleep(300);
		gotB.addAll(chats(b, g, w));
		assertEquals(1, gotB.stream().filter("sent while away"::equals).count());
		assertTrue(a.isConnectedRaw() && !a.isReconnecting());
		assertEquals(id, a.id);
		a.close(true);
		b.close(true);
	}
}

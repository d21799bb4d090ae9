package com.braveno.airships;

import static org.junit.Assert.*;

import com.braveno.catengine.Engine;
import com.braveno.catengine.Frame;
import com.braveno.catengine.Game;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The game's side of multiplayer against a Server in the test: two games, their clients, lobby, setup and combat. */
public class MultiplayerTest {
	@ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();
	private static Server server;
	private static Input in;

	@BeforeClass public static void start() throws Exception {
		System.setProperty("airships.staticDir", new File("002_airships").getAbsolutePath());
		System.setProperty("airships.gameDir", tmp.newFolder("game").getAbsolutePath());
		AirshipGame.PREFS = new AirshipsPrefs();
		Loadable.load();
		// The port may still be closing after another test's server.
		boolean up = false;
		for (int i = 0; i < 40 && !(up = (server = new Server()).start()); i++) { Thread.sleep(250); }
		assertTrue("the server bound its port", up);
	}

	@AfterClass public static void stop() {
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

	/** A ship as the Add button gives it, from a design of the data, standing in the area of the side. */
	private static Airship ship(int side) throws Exception {
		Airship a = new Airship(new JSONObject(FileUtils.readFileToString(new File("002_airships/default_ships/Gunship.json"), "UTF-8")));
		a.setFlipped(side == 1, null);
		a.flipTo = side == 1;
		a.currentBonuses = Tech.getStandardBonuses();
		a.constructionBonuses = Tech.getStandardBonuses();
		a.repair();
		a = new Airship(a.toJSON(null));
		a.setX(side == 0 ? -900 : 700);
		a.setY(512 - a.serviceCeiling());
		return a;
	}

	/** One step of a script run frame by frame in the engine: true when done. */
	private interface Tick { boolean run() throws Exception; }

	/** Runs the ticks one after the other, each once a frame until it is done, in a window (the input of its frames is the engine's). */
	private static void play(ArrayList<Tick> ticks) {
		String[] failure = new String[1];
		Engine.run(new Game() {
			int i, frames;
			@Override public void input(Input input, int ms) {
				in = input;
				try {
					if (i < ticks.size() && ticks.get(i).run()) {
						i++;
						frames = 0;
					} else if (++frames > 4000) {
						failure[0] = "step " + i + " made no progress";
					}
				} catch (Throwable t) {
					t.printStackTrace();
					failure[0] = "step " + i + ": " + t;
				}
				if (i == ticks.size() || failure[0] != null) { in.quit(); }
			}
			@Override public void render(Frame f) {}
		}, "Multiplayer test", new ScreenMode(640, 480, false));
		assertNull(failure[0]);
	}

	/**
	 * The skirmish job: one player makes a combat in the lobby, the other joins it, both place a ship and say ready,
	 * then fight: each machine gets both players' commands and runs the same combat, where the player on the right
	 * brings a reserve ship into its half.
	 */
	@Test public void twoPlayersSetUpAndFightTheSameCombat() throws Exception {
		AirshipGame a = game(), b = game();
		a.s = new MetaLobbyScreen(a, null);
		b.s = new MetaLobbyScreen(b, null);
		UniScreen[] us = new UniScreen[2];
		ArrayList<Tick> t = new ArrayList<>();
		Tick lobbies = () -> {
			for (AirshipGame g : new AirshipGame[] { a, b }) {
				g.tickClients();
				if (g.s instanceof MetaLobbyScreen) { g.s.input(in, new MyDraw.State(), new Pt(0, 0), null, 16); }
			}
			return false;
		};
		t.add(() -> lobbies.run() || a.myID > 0 && b.myID > 0 && a.players.size() == 2 && b.players.size() == 2);
		// What the lobby's Create Combat sends.
		t.add(() -> {
			a.sendMessage(Client.msg("createChannel").put("info", new JSONObject().put("name", "Duel").put("combatID", "duel1").put("mode", "combat")
					.put("costLimit", 2000).put("oneShipOnly", false).put("instantCommandRegeneration", false).put("techTier", 100000)
					.put("mods", new JSONArray()).put("shipTypes", new JSONArray().put("AIRSHIP")).put("version", 102304)));
			return true;
		});
		t.add(() -> lobbies.run() || a.s instanceof UniScreen && !b.channels.isEmpty() && b.channels.get(0).canJoin());
		t.add(() -> {
			b.sendMessage(Client.msg("changeChannel").put("id", b.channels.get(0).id));
			return true;
		});
		t.add(() -> lobbies.run() || b.s instanceof UniScreen);
		Tick setups = () -> {
			for (int i = 0; i < 2; i++) {
				us[i] = (UniScreen) (i == 0 ? a : b).s;
				us[i].g.tickClients();
				if (us[i].intent instanceof MultiplayerSetupIntent) { us[i].intent.tick(in, 16, us[i]); }
			}
			return false;
		};
		t.add(() -> setups.run() || us[0].setupGround != null && us[1].setupGround != null);
		t.add(() -> {
			MultiplayerSetupIntent ma = (MultiplayerSetupIntent) us[0].intent, mb = (MultiplayerSetupIntent) us[1].intent;
			assertFalse(ma.flipped);
			assertTrue("the joiner takes the other side", mb.flipped);
			assertEquals("the same ground from the channel's seed", 0, us[0].setupGround.getDeltaTo(us[1].setupGround).size());
			us[0].setupFleet.add(ship(0));
			assertFalse("no ready with an empty fleet", mb.canSendReady(us[1]));
			us[1].setupFleet.add(ship(1));
			assertEquals(2000 - 681, ma.remainingBudget(us[0]));
			ma.sendReady(us[0]);
			mb.sendReady(us[1]);
			return true;
		});
		t.add(() -> setups.run() || us[0].intent instanceof MultiplayerCombatIntent && us[1].intent instanceof MultiplayerCombatIntent);
		double[] x0 = new double[1];
		t.add(() -> {
			Combat ca = us[0].combat, cb = us[1].combat;
			assertSame(ca.sides.get(0), us[0].mySide);
			assertSame(cb.sides.get(1), us[1].mySide);
			assertEquals(ca.toJSON().toString(), cb.toJSON().toString());
			x0[0] = ca.sides.get(0).ships.get(0).getX();
			Airship r = ship(1);
			r.networkID = "reserve.1";
			ca.sides.get(1).reserve.add(r);
			cb.sides.get(1).reserve.add(new Airship(r.toJSON(null)));
			return true;
		});
		boolean[] ordered = new boolean[2];
		t.add(() -> {
			for (UniScreen u : us) {
				u.g.tickClients();
				if (u.combat.time < 4000) { u.combat.tick(16, u.mySide, false, 1); }
			}
			Combat ca = us[0].combat;
			Airship sa = ca.sides.get(0).ships.get(0);
			if (!ordered[0] && ca.time >= 1000) {
				// a's player orders their ship forward; b's machine applies it too, at the same time.
				ca.giveCommand(Client.msg("moveTo").put("id", ca.getShipID(sa)).put("x", x0[0] + 300).put("y", sa.getY()).put("moveMode", "DEFAULT"));
				ordered[0] = true;
			}
			if (!ordered[1] && us[1].combat.time >= 1000) {
				// b's player activates the reserve ship (reserve panel) and clicks where it goes, in b's half.
				Airship r = us[1].mySide.reserve.get(0);
				new ReservePanel().add(us[1], r);
				us[1].tool.click(in, new Pt(us[1].worldToScreenX(1700), us[1].worldToScreenY(512 - r.serviceCeiling() + r.getBBHeight() / 2)), in.mode(), us[1]);
				ordered[1] = true;
			}
			return ca.time >= 4000 && us[1].combat.time >= 4000;
		});
		play(t);
		Combat ca = us[0].combat, cb = us[1].combat;
		assertTrue("a's order moved a's ship", ca.sides.get(0).ships.get(0).getX() > x0[0] + 50);
		assertEquals(ca.sides.get(0).ships.get(0).getX(), cb.sides.get(0).ships.get(0).getX(), 0);
		assertEquals("both machines brought b's reserve ship in", 2, ca.sides.get(1).ships.size());
		assertEquals(ca.sides.get(1).ships.get(1).getX(), cb.sides.get(1).ships.get(1).getX(), 0);
		assertEquals(ca.recording.tickHashes, cb.recording.tickHashes);
		assertFalse(ca.desyncConfirmed || cb.desyncConfirmed);
		a.client.close(true);
		b.client.close(true);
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

	/** A message reaches the other players of its channel and nobody in another channel, and a global one reaches the lobby of every client. */
	@Test public void aMessageReachesItsChannelOnly() throws Exception {
		AirshipGame g = game();
		Client a = g.client, b = new Client("127.0.0.1"), c = new Client("127.0.0.1");
		int[] wa = new int[1], wb = new int[1], wc = new int[1];
		a.sendMessageRaw(Client.msg("createChannel").put("info", new JSONObject().put("name", "x")).put("numPlayers", 3));
		ArrayList<String> gotA = new ArrayList<>(), gotB = new ArrayList<>(), gotC = new ArrayList<>();
		until("a in its channel", () -> { chats(a, g, wa); return wa[0] != 0; }, () -> {});
		b.sendMessageRaw(Client.msg("changeChannel").put("id", wa[0]));
		until("b with a", () -> { chats(b, g, wb); return wb[0] == wa[0]; }, () -> {});
		a.sendMessageRaw(Client.msg("chat").put("text", "in x"));
		c.sendMessageRaw(Client.msg("chat").put("text", "in the lobby"));
		c.sendMessageRaw(Client.gmsg("globalChat").put("id", 0).put("text", "to all"));
		until("a and b got a's message", () -> {
			gotA.addAll(chats(a, g, wa));
			gotB.addAll(chats(b, g, wb));
			gotC.addAll(chats(c, g, wc));
			return gotA.contains("in x") && gotB.contains("in x") && gotC.contains("in the lobby");
		}, () -> {});
		Thread.sleep(300);
		gotA.addAll(chats(a, g, wa));
		gotB.addAll(chats(b, g, wb));
		gotC.addAll(chats(c, g, wc));
		assertFalse(gotA.contains("in the lobby") || gotB.contains("in the lobby"));
		assertFalse(gotC.contains("in x"));
		g.tickClients();
		boolean global = false;
		for (ChatMsg m : g.chat) { global |= m.msg.equals("to all"); }
		assertTrue("the global chat reaches a's lobby", global);
		for (Client cl : new Client[] { a, b, c }) { cl.close(true); }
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

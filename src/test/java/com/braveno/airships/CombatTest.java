/*
 * Tests combat simulation without a screen, over loaded data. gunship() builds one fixed armed
 * design, and fight() places two ships on generated grassland, mirrored about x 0 with side 1
 * turned to face side 0, optionally under TacticalAI. The tests advance Combat.tick in 16 ms steps
 * and check determinism through cheapHash across a JSON reload and a recording's playback. They
 * then check damage from shots, move orders, boarding, a surrender and a piece of ground breaking
 * off. Combats rebuilt from JSON get initWheelsLegsTentaclesAndBarrels and fresh AIs before they
 * tick.
 */
package com.braveno.airships;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Combats between designs built from the shipped data, run without a screen. */
public class CombatTest {
	@ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass public static void data() throws Exception {
		System.setProperty("airships.staticDir", new File("002_airships").getAbsolutePath());
		System.setProperty("airships.gameDir", tmp.newFolder("game").getAbsolutePath());
		AirshipGame.PREFS = new AirshipsPrefs();
		Loadable.load();
	}

	/** A small armed airship: engine, lift, bridge, quarters, cannon and the stores that keep them going. */
	static Airship gunship() {
		Airship s = new Airship(ShipType.AIRSHIP, Locale.ENGLISH, new Random(1));
		s.setBaseBonuses(BonusSet.empty());
		s.quickAddModule(ModuleType.ofName("SUSPENDIUM_CHAMBER"), 0, 0);
		s.quickAddModule(ModuleType.ofName("BRIDGE"), 2, 0);
		s.quickAddModule(ModuleType.ofName("QUARTERS"), 2, 1);
		s.quickAddModule(ModuleType.ofName("AMMO"), 4, 0);
		s.quickAddModule(ModuleType.ofName("CANNON"), 4, 1);
		s.quickAddModule(ModuleType.ofName("COAL_STORE"), 0, 2);
		s.quickAddModule(ModuleType.ofName("REPAIR_BAY"), 1, 2);
		s.quickAddModule(ModuleType.ofName("WATER_TANK"), 3, 2);
		s.quickAddModule(ModuleType.ofName("QUARTERS"), 0, 3);
		s.quickAddModule(ModuleType.ofName("PROPELLER"), -1, 0);
		s.repair();
		return s;
	}

	/** Two ships on generated ground, gap px apart, side 1 facing side 0, each under AI if ai. */
	static Combat fight(Airship a, Airship b, double gap, boolean ai) {
		// The combat and the ground both use Random(3), so the same fight gets the same terrain
		// each run.
		Combat c = new Combat(null, TimeOfDay.ofName("DAY"), new Random(3), null);
		c.landFormations.add(LandFormation.generate(new Random(3), false, LandscapeType.ofName("GRASSLAND")).a);
		for (int side = 0; side < 2; side++) {
			Airship s = side == 0 ? a : b;
			// Side 0's right edge is at -gap/2 and side 1's left edge at +gap/2: with a gap of
			// 1000, side 0 ends at -500 and side 1 starts at 500.
			s.setX(side == 0 ? -s.getBBWidth() - gap / 2 : gap / 2);
			s.setY(512 - s.serviceCeiling() * 0.8);
			// Side 1 is flipped now, and flipTo keeps it facing that way.
			s.setFlipped(side == 1, c);
			s.flipTo = side == 1;
			c.sides.get(side).ships.add(s);
			if (ai) { s.ai = new TacticalAI(s, c, c.sides.get(side), c.otherSide(c.sides.get(side))); }
		}
		c.initWheelsLegsTentaclesAndBarrels();
		return c;
	}

	@Test public void theSameCombatFromItsJSONGoesTheSameWayAndItsRecordingReplaysIt() {
		Combat live = fight(gunship(), gunship(), 1000, true);
		// 600 ticks of 16 ms give 9.6 s of live fighting, so the JSON holds a fight already in
		// progress.
		for (int i = 0; i < 600; i++) { live.tick(16, live.sides.get(0), false, 1); }
		String json = live.toJSON().toString();
		Combat a = new Combat(null, new JSONObject(json)), b = new Combat(null, new JSONObject(json));
		// The ground reads back as written (one base-36 digit a cell: block hp stays within 0..35).
		assertEquals(new JSONObject(json).get("landFormations").toString(), a.toJSON().get("landFormations").toString());
		for (Combat c : new Combat[] { a, b }) {
			c.initWheelsLegsTentaclesAndBarrels();
			for (Combat.Side s : c.sides) {
				for (Airship ship : s.ships) { ship.ai = new TacticalAI(ship, c, s, c.otherSide(s)); }
			}
		}
		// a is ticked with side 0 and b with side 1 as the second argument, yet their hashes must
		// agree on every one of the 3000 ticks.
		for (int i = 0; i < 3000; i++) {
			a.tick(16, a.sides.get(0), false, 1);
			b.tick(16, b.sides.get(1), false, 1);
			assertEquals("tick " + i, a.cheapHash(), b.cheapHash());
		}
		assertTrue("shots hit", a.sides.get(0).getStat("hits") + a.sides.get(1).getStat("hits") > 0);
		// The recording of a replays it without the AIs: its hashes agree all the way.
		Combat replay = new Combat(null, a.recording.initialCombat);
		replay.recording = null;
		replay.playback = a.recording;
		replay.initWheelsLegsTentaclesAndBarrels();
		while (replay.playbackIndex < a.recording.tickCommands.size()) {
			replay.tick(16, replay.sides.get(0), false, 1);
			if (a.recording.tickHashes.containsKey(replay.time)) {
				assertEquals("replay at " + replay.time, (int) a.recording.tickHashes.get(replay.time), replay.cheapHash());
			}
		}
		assertEquals(a.cheapHash(), replay.cheapHash());
	}

	/** A replay that leaves its recording's hashes reports it, unless the recording was marked to diverge (a resumed combat's). */
	@Test public void aReplayReportsDivergenceUnlessItsRecordingExpectsIt() {
		Combat live = fight(gunship(), gunship(), 1000, true);
		for (int i = 0; i < 600; i++) { live.tick(16, live.sides.get(0), false, 1); }
		Recording r = live.recording;
		// Every recorded hash is shifted by one, so every checkpoint mismatches. With
		// expectDivergence false the playback must report divergence; with it true it must not.
		r.tickHashes.replaceAll((time, hash) -> hash + 1);
		for (boolean expected : new boolean[] { false, true }) {
			r.expectDivergence = expected;
			UniScreen us = MainMenu.playbackScreen(null, r);
			while (us.combat.playbackIndex < r.tickCommands.size()) { us.intent.tick(null, 16, us); }
			assertEquals("marked " + expected, !expected, ((PlaybackIntent) us.intent).hasDiverged(us));
		}
	}

	@Test public void hitsThroughTheArmourDestroyAModuleAndKillItsCrew() {
		Combat c = fight(gunship(), gunship(), 600, false);
		c.tick(16, c.sides.get(0), false, 1);
		Airship shooter = c.sides.get(0).ships.get(0), target = c.sides.get(1).ships.get(0);
		// The cannon added at 4,1 and the bridge added at 2,0 sit at 5,1 and 3,0 after the
		// propeller's one-tile shift.
		Module cannon = shooter.moduleAt(5, 1), bridge = target.moduleAt(3, 0);
		Tile t = target.tileAt(3, 0);
		Crewman captain = null;
		for (Crewman cm : target.crew) {
			if (cm.currentTile.module == bridge) { captain = cm; }
		}
		assertNotNull("the bridge is manned", captain);
		int hits = 0;
		// Shots aimed at the bridge tile's centre arrive at once, up to 100 of them, until the
		// bridge's hp reaches 0. Each shot must show once in the side's hits and once in the
		// cannon's hits.
		while (bridge.hp > 0 && hits < 100) {
			Shot s = new Shot(target, t.worldX() + 8, t.worldY() + 8, shooter, cannon.fireFrom().x, cannon.fireFrom().y, cannon, 1);
			s.arrive(c, false);
			hits++;
		}
		c.tick(16, c.sides.get(0), false, 1);
		assertTrue(bridge.hp <= 0);
		assertEquals(1, target.getStat("modulesLost"));
		assertEquals(hits, c.sides.get(0).getStat("hits"));
		assertEquals(hits, c.sides.get(0).getModuleStat(cannon.type, "hits"));
		assertFalse("the crew on it die", captain.alive());
		assertTrue(c.sides.get(1).getStat("crewKilledByModuleDestruction") + c.sides.get(1).getStat("crewKilledByShot") >= 1);
		assertTrue("without a bridge the ship takes no commands", target.isPermanentlyNotUnderCommand());
	}

	@Test public void aMoveCommandTakesTheShipThereAndUsesItsCommandPoints() {
		Combat c = fight(gunship(), gunship(), 2000, false);
		Airship s = c.sides.get(0).ships.get(0);
		c.tick(16, c.sides.get(0), false, 1);
		// The target is 400 px right and 32 px, two tiles, lower, and the ship turns round on
		// arrival.
		double x0 = s.getX(), y = s.getY() + 32;
		c.giveCommand(Client.msg("moveTo").put("id", c.getShipID(s)).put("x", x0 + 400).put("y", y).put("flipTo", true).put("moveMode", "MOVE_THEN_FLIP"));
		c.tick(16, c.sides.get(0), false, 1);
		assertTrue(s.commandPoints < 100);
		assertFalse(s.readyForCommand());
		// Not ready: a second order is ignored.
		c.giveCommand(Client.msg("moveTo").put("id", c.getShipID(s)).put("x", x0 - 400).put("y", y).put("flipTo", false).put("moveMode", "DEFAULT"));
		// 1800 ticks, 28.8 s, are allowed to arrive within 16 px in x and 8 px in y.
		for (int i = 0; i < 60 * 30; i++) { c.tick(16, c.sides.get(0), false, 1); }
		assertEquals(x0 + 400, s.getX(), 16);
		assertEquals(y, s.getY(), 8);
		assertTrue("turned round once there", s.flipped);
		assertTrue(s.readyForCommand());
	}

	@Test public void boardersWhoKillTheCrewCaptureTheShip() {
		Airship raider = gunship();
		// The barracks goes into a fifth row, and a gap of only 30 px lets the raider reach the
		// prize.
		raider.quickAddModule(ModuleType.ofName("BARRACKS"), 1, 4);
		raider.repair();
		Combat c = fight(raider, gunship(), 30, false);
		Airship prize = c.sides.get(1).ships.get(0);
		c.tick(16, c.sides.get(0), false, 1);
		c.giveCommand(Client.msg("board").put("id", c.getShipID(raider)).put("target", c.getShipID(prize)));
		// Ticks run for up to 3600, 57.6 s, and stop as soon as the prize is captured.
		for (int i = 0; i < 60 * 60 && !prize.captured; i++) { c.tick(16, c.sides.get(0), false, 1); }
		assertTrue(prize.captured);
		assertTrue(c.sides.get(0).ships.contains(prize));
		for (Crewman cm : prize.crew) { assertEquals(CrewType.ofName("MARINE"), cm.type); }
		assertTrue(c.sides.get(1).getStat("crewKilledByCrew MARINE") > 0);
		assertTrue(c.sides.get(1).lost());
	}

	@Test public void aCombatWonAfterAQuietSpellShowsNoDrawCountdownOnceFinished() {
		Combat c = fight(gunship(), gunship(), 2000, false);
		// 3125 ticks, 50 s, pass with no orders before side 1 surrenders.
		for (int i = 0; i < 50000 / 16; i++) { c.tick(16, c.sides.get(0), false, 1); }
		c.giveCommand(Client.msg("surrender").put("side", 1));
		for (int i = 0; i < 30000 / 16; i++) {
			c.tick(16, c.sides.get(0), false, 1);
			// As DrawCountdownFloat counts down: shown for 1 to 20 seconds left.
			int secondsLeft = (60000 - c.msSinceInterestingCombatEvent + 5000) / 1000;
			// For example, msSinceInterestingCombatEvent 56000 gives (60000 - 56000 + 5000) / 1000
			// = 9 seconds left, which must not show while the combat is finished.
			assertFalse("tick " + i + ": DRAW " + secondsLeft, c.isFinished() && secondsLeft >= 1 && secondsLeft <= DrawCountdownFloat.COUNTDOWN_LENGTH_S);
		}
		assertTrue(c.won(c.sides.get(0)));
	}

	@Test public void aPieceBrokenOffTheGroundCanStillBeShotAway() {
		LandscapeType g = LandscapeType.ofName("GRASSLAND");
		// A 3 by 1 formation has soil with full hp in cells 0 and 2, and the middle cell is not
		// set. The first chunk split off must keep that soil hp.
		LandFormation lf = new LandFormation(0, 0, 3, 1, g);
		lf.grid[0][0] = lf.grid[0][2] = g.soil;
		lf.hp[0][0] = lf.hp[0][2] = g.soil.hp;
		assertTrue(g.soil.hp > 0);
		assertEquals(g.soil.hp, lf.splitIntoChunksIfNeeded().get(0).hp[0][0]);
	}
}

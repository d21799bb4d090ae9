package com.braveno.airships;

import static org.junit.Assert.*;

import com.braveno.catengine.Hook;
import com.braveno.catengine.util.Pt;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Replays and the Airship Academy in a window, from the main menu: a recorded combat opened from Replays opens on its
 * ships and plays to the end the combat reached, and can be taken over; the first challenge won from its menu entry is
 * stored as done and leads on to the next one.
 */
public class ReplayAndAcademyTest {
	@ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();
	@ClassRule public static final Timeout hang = Timeout.seconds(600);

	private static AirshipGame g;
	private static GameScript script;
	private static int liveHash, replayHash;
	private static double volumeBeforeSkips, volumeAfterSkips;
	private static boolean liveWon, replayWon, diverged, tookOver, towerStored, shipsInView = true;
	private static Challenge next;

	@BeforeClass public static void play() throws Exception {
		script = new GameScript(tmp, 3000, true);
		g = script.g;
		script.steps.add(script.click("Start", () -> g.s instanceof MainMenu));
		// A combat of two gunships under AI, saved as a single combat saves its recording on leaving.
		script.steps.add(in -> {
			Combat c = CombatTest.fight(CombatTest.gunship(), CombatTest.gunship(), 1000, true);
			for (int i = 0; i < 60 * 90 && !c.isFinished(); i++) { c.tick(16, c.sides.get(0), false, 1); }
			c.saveRecording();
			liveHash = c.cheapHash();
			liveWon = c.won(c.sides.get(0));
			return true;
		});
		UniScreen[] us = new UniScreen[1];
		script.steps.add(script.click("Replays", () -> script.hook("Recordings") != null));
		script.steps.add(script.click("Recordings", () -> g.s instanceof FileScreen));
		script.steps.add(in -> {
			((FileScreen) g.s).mission.fileSelected(new File(AGame.getGameDirectory(), "recordings").list()[0]);
			return (us[0] = (UniScreen) g.s).intent instanceof PlaybackIntent;
		});
		script.steps.add(in -> {
			for (Combat.Side s : us[0].combat.sides) {
				Airship a = s.ships.get(0);
				double x = us[0].worldToScreenX(a.getX()), y = us[0].worldToScreenY(a.getY());
				shipsInView &= x >= 0 && y >= 0 && x <= in.mode().width && y <= in.mode().height;
			}
			volumeBeforeSkips = g.volume;
			return true;
		});
		// Skipping ahead twice, the second while the first still runs, gives the sound back at the end.
		script.steps.add(in -> {
			PlaybackIntent pi = (PlaybackIntent) us[0].intent;
			pi.skipTo(us[0], us[0].combat.playbackIndex + 50);
			pi.skipTo(us[0], us[0].combat.playbackIndex + 100);
			return true;
		});
		script.steps.add(in -> {
			if (((PlaybackIntent) us[0].intent).fastForwardTo != -1) { return false; }
			volumeAfterSkips = g.volume;
			return true;
		});
		script.steps.add(in -> {
			us[0].combat.speed = CombatSpeed.VERY_FAST;
			if (us[0].combat.playbackIndex < us[0].combat.playback.tickCommands.size()) { return false; }
			replayHash = us[0].combat.cheapHash();
			replayWon = us[0].combat.won(us[0].combat.sides.get(0));
			diverged = ((PlaybackIntent) us[0].intent).hasDiverged(us[0]);
			return true;
		});
		// Take control: the chooser, then the left side's button.
		script.steps.add(script.click("Take control", () -> script.hook("Cancel") != null));
		script.steps.add(script.click("Take control", () -> us[0].intent instanceof SingleCombatIntent));
		script.steps.add(in -> {
			tookOver = us[0].combat.playback == null && us[0].combat.recording != null && us[0].mySide == us[0].combat.sides.get(0);
			return true;
		});
		script.steps.add(script.click("Leave", () -> g.s instanceof MainMenu || us[0].confirmDialog != null));
		script.steps.add(in -> {
			Hook ok = script.hook("OK");
			if (ok != null) { ok.run(in, new Pt(1, 1), Hook.Type.MOUSE_1_CLICKED); }
			return g.s instanceof MainMenu;
		});
		script.steps.add(script.click("Back", () -> script.hook("Airship Academy") != null));
		// The first challenge: the instructor's messages, the fight, victory.
		script.steps.add(script.click("Airship Academy", () -> script.hook("Tower") != null));
		script.steps.add(script.click("Tower", () -> g.s instanceof UniScreen && (us[0] = (UniScreen) g.s).intent instanceof ChallengeEditShipIntent));
		script.steps.add(in -> {
			Hook h = script.hook("Next");
			if (h != null) { h.run(in, new Pt(1, 1), Hook.Type.MOUSE_1_CLICKED); }
			return script.hook("Start") != null;
		});
		script.steps.add(script.click("Start", () -> us[0].intent instanceof ChallengeCombatIntent));
		script.steps.add(script.click("OK", () -> us[0].combat.speed != CombatSpeed.STOP));
		script.steps.add(in -> us[0].combat.sides.get(1).lost());
		script.steps.add(script.click("OK", () -> g.s != us[0] && ((UniScreen) g.s).intent instanceof ChallengeEditShipIntent));
		script.steps.add(in -> {
			next = ((ChallengeEditShipIntent) ((UniScreen) g.s).intent).challenge;
			return true;
		});
		script.steps.add(script.click("Leave", () -> g.s instanceof MainMenu));
		script.steps.add(in -> { in.quit(); return false; });
		script.run();
		// The game writes its settings as it quits.
		towerStored = new AirshipsPrefs().getBoolean("challenge_TOWER", false);
	}

	@Test public void aRecordingOpenedFromReplaysPlaysToTheCombatsEndAndCanBeTakenOver() {
		assertNull(script.failure);
		assertTrue("the replay opens on its ships", shipsInView);
		assertEquals(liveHash, replayHash);
		assertEquals(liveWon, replayWon);
		assertFalse(diverged);
		assertTrue(tookOver);
	}

	@Test public void aReplaySkippedAheadTwiceGetsItsSoundBack() {
		assertNull(script.failure);
		assertTrue(volumeBeforeSkips > 0);
		assertEquals(volumeBeforeSkips, volumeAfterSkips, 0);
	}

	@Test public void aChallengeWonFromTheAcademyIsStoredAsDoneAndLeadsToTheNext() {
		assertNull(script.failure);
		assertTrue(towerStored);
		assertTrue(Challenge.TOWER.isCompleted());
		assertEquals(Challenge.ADD_GUNS, next);
	}
}

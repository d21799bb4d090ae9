package com.braveno.airships;

import static org.junit.Assert.*;

import com.braveno.catengine.Engine;
import com.braveno.catengine.Frame;
import com.braveno.catengine.Game;
import com.braveno.catengine.Hook;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Replays and the Airship Academy in a window, from the main menu: a recorded combat opened from Replays plays to the
 * end the combat reached, and can be taken over; the first challenge won from its menu entry is stored as done and
 * leads on to the next one.
 */
public class ReplayAndAcademyTest {
	@ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();
	@ClassRule public static final Timeout hang = Timeout.seconds(600);

	private static AirshipGame g;
	private static final List<Tick> steps = new ArrayList<>();
	private static String failure;
	private static int liveHash, replayHash;
	private static boolean liveWon, replayWon, diverged, tookOver, towerStored;
	private static Challenge next;

	private interface Tick { boolean run(Input in) throws Exception; }

	@BeforeClass public static void play() throws Exception {
		System.setProperty("airships.staticDir", new File("002_airships").getAbsolutePath());
		System.setProperty("airships.gameDir", tmp.newFolder("game").getAbsolutePath());
		System.setProperty("java.util.prefs.userRoot", tmp.newFolder("userPrefs").getAbsolutePath());
		g = AirshipGame.setUp();
		steps.add(click("Start", () -> g.s instanceof MainMenu));
		// A combat of two gunships under AI, saved as a single combat saves its recording on leaving.
		steps.add(in -> {
			Combat c = CombatTest.fight(CombatTest.gunship(), CombatTest.gunship(), 1000, true);
			for (int i = 0; i < 60 * 90 && !c.isFinished(); i++) { c.tick(16, c.sides.get(0), false, 1); }
			c.saveRecording();
			liveHash = c.cheapHash();
			liveWon = c.won(c.sides.get(0));
			return true;
		});
		UniScreen[] us = new UniScreen[1];
		steps.add(click("Replays", () -> hook("Recordings") != null));
		steps.add(click("Recordings", () -> g.s instanceof FileScreen));
		steps.add(in -> {
			((FileScreen) g.s).mission.fileSelected(new File(AGame.getGameDirectory(), "recordings").list()[0]);
			return (us[0] = (UniScreen) g.s).intent instanceof PlaybackIntent;
		});
		steps.add(in -> {
			us[0].combat.speed = CombatSpeed.VERY_FAST;
			if (us[0].combat.playbackIndex < us[0].combat.playback.tickCommands.size()) { return false; }
			replayHash = us[0].combat.cheapHash();
			replayWon = us[0].combat.won(us[0].combat.sides.get(0));
			diverged = ((PlaybackIntent) us[0].intent).hasDiverged(us[0]);
			return true;
		});
		// Take control: the chooser, then the left side's button.
		steps.add(click("Take control", () -> hook("Cancel") != null));
		steps.add(click("Take control", () -> us[0].intent instanceof SingleCombatIntent));
		steps.add(in -> {
			tookOver = us[0].combat.playback == null && us[0].combat.recording != null && us[0].mySide == us[0].combat.sides.get(0);
			return true;
		});
		steps.add(click("Leave", () -> g.s instanceof MainMenu || us[0].confirmDialog != null));
		steps.add(in -> {
			Hook ok = hook("OK");
			if (ok != null) { ok.run(in, new Pt(1, 1), Hook.Type.MOUSE_1_CLICKED); }
			return g.s instanceof MainMenu;
		});
		steps.add(click("Back", () -> hook("Airship Academy") != null));
		// The first challenge: the instructor's messages, the fight, victory.
		steps.add(click("Airship Academy", () -> hook("Tower") != null));
		steps.add(click("Tower", () -> g.s instanceof UniScreen && (us[0] = (UniScreen) g.s).intent instanceof ChallengeEditShipIntent));
		steps.add(in -> {
			Hook h = hook("Next");
			if (h != null) { h.run(in, new Pt(1, 1), Hook.Type.MOUSE_1_CLICKED); }
			return hook("Start") != null;
		});
		steps.add(click("Start", () -> us[0].intent instanceof ChallengeCombatIntent));
		steps.add(click("OK", () -> us[0].combat.speed != CombatSpeed.STOP));
		steps.add(in -> us[0].combat.sides.get(1).lost());
		steps.add(click("OK", () -> g.s != us[0] && ((UniScreen) g.s).intent instanceof ChallengeEditShipIntent));
		steps.add(in -> {
			next = ((ChallengeEditShipIntent) ((UniScreen) g.s).intent).challenge;
			towerStored = new AirshipsPrefs().getBoolean("challenge_TOWER", false);
			return true;
		});
		steps.add(click("Leave", () -> g.s instanceof MainMenu));
		steps.add(in -> { in.quit(); return false; });
		Engine.run(new Driver(), "Airships", AirshipGame.startMode());
	}

	/** The hook of the widget with this label as last drawn, or null. */
	private static Hook hook(String label) {
		for (Utils.Pair<Rect, Hook> p : g.hs == null ? new ArrayList<Utils.Pair<Rect, Hook>>() : new ArrayList<>(g.hs.list)) {
			if (p.b.toString().startsWith("Hook(" + label + ", ")) { return p.b; }
		}
		return null;
	}

	/** Clicks the widget with this label (when drawn) until the condition holds. */
	private static Tick click(String label, BooleanSupplier until) {
		boolean[] clicked = { false };
		return in -> {
			if (clicked[0] && until.getAsBoolean()) { return true; }
			Hook h = hook(label);
			if (h != null) {
				h.run(in, new Pt(1, 1), Hook.Type.MOUSE_1_CLICKED);
				clicked[0] = true;
			}
			return false;
		};
	}

	/** Runs one step before each input step of the game, a few frames apart so that each screen is drawn; fights run 8 times faster. */
	private static final class Driver implements Game {
		private int i, frames;

		@Override public void input(Input in, int ms) {
			if (g.error != null && failure == null) { failure = "step " + i + ": " + g.error; }
			if (failure != null || ++frames > 3000) {
				if (failure == null) { failure = "step " + i + " made no progress on " + g.s.getClass().getSimpleName(); }
				in.quit();
				return;
			}
			if (frames % 5 == 0 && i < steps.size()) {
				try {
					if (steps.get(i).run(in)) {
						i++;
						frames = 0;
					}
				} catch (Throwable t) {
					failure = "step " + i + ": " + t;
				}
			}
			g.input(in, g.s instanceof UniScreen && ((UniScreen) g.s).intent instanceof CombatIntent ? ms * 8 : ms);
		}

		@Override public void render(Frame f) {
			g.render(f);
		}
	}

	@Test public void aRecordingOpenedFromReplaysPlaysToTheCombatsEndAndCanBeTakenOver() {
		assertNull(failure);
		assertEquals(liveHash, replayHash);
		assertEquals(liveWon, replayWon);
		assertFalse(diverged);
		assertTrue(tookOver);
	}

	@Test public void aChallengeWonFromTheAcademyIsStoredAsDoneAndLeadsToTheNext() {
		assertNull(failure);
		assertTrue(towerStored);
		assertTrue(Challenge.TOWER.isCompleted());
		assertEquals(Challenge.ADD_GUNS, next);
	}
}

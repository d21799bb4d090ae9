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
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Missions in a window, from the main menu: one made in the editor (two ships, a name and its texts), saved, found in
 * the list and played from there to its end, back to the list; and what keeps a mission from being played.
 */
public class MissionTest {
	@ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();
	@ClassRule public static final Timeout hang = Timeout.seconds(600);

	private static AirshipGame g;
	private static final List<Tick> steps = new ArrayList<>();
	private static String failure;
	private static String unnamedProblem, readyProblem;
	private static List<String> listed;
	private static UniScreen play;
	private static boolean finished;

	private interface Tick { boolean run(Input in) throws Exception; }

	@BeforeClass public static void play() throws Exception {
		System.setProperty("airships.staticDir", new File("002_airships").getAbsolutePath());
		System.setProperty("airships.gameDir", tmp.newFolder("game").getAbsolutePath());
		System.setProperty("java.util.prefs.userRoot", tmp.newFolder("userPrefs").getAbsolutePath());
		g = AirshipGame.setUp();
		UniScreen[] ed = new UniScreen[1];
		steps.add(click("Start", () -> g.s instanceof MainMenu));
		steps.add(click("Missions", () -> g.s instanceof MissionsScreen));
		steps.add(click("Create mission", () -> g.s instanceof UniScreen && (ed[0] = (UniScreen) g.s).intent instanceof EditMissionIntent));
		for (int side = 0; side < 2; side++) {
			final int sd = side;
			steps.add(click("Add airship", () -> g.s instanceof FileScreen));
			steps.add(in -> sd == 0 || select((FileScreen) g.s, "Marauder"));
			steps.add(click("Add", () -> g.s == ed[0] && ed[0].tool instanceof PlaceShipTool));
			steps.add(in -> {
				UniScreen us = ed[0];
				for (int x = 350; x < 2400 && us.combat.sides.get(sd).ships.isEmpty(); x += 150) {
					us.tool.click(in, new Pt((int) us.worldToScreenX(sd == 0 ? -x - 100 : x), (int) us.worldToScreenY(300)), in.mode(), us);
				}
				us.tool.rightClick(in, new Pt(0, 0), in.mode(), us);
				return us.combat.sides.get(sd).ships.size() == 1 && us.tool == UniScreen.NAVIGATE;
			});
		}
		steps.add(in -> {
			// What the panel's fields write as they are typed into.
			EditMissionIntent emi = (EditMissionIntent) ed[0].intent;
			unnamedProblem = MissionEditorPanel.getProblem(emi.missionSequence, emi.mission);
			emi.missionSequence.name.put(Locale.ENGLISH, "Test Fight");
			for (MissionSequence.Mission.TextSlot ts : MissionSequence.Mission.TextSlot.values()) {
				emi.mission.texts.get(ts).put(Locale.ENGLISH, "The " + ts + " text.");
			}
			readyProblem = MissionEditorPanel.getProblem(emi.missionSequence, emi.mission);
			return true;
		});
		steps.add(click("Save", () -> g.s instanceof FileScreen));
		steps.add(click("Save", () -> g.s instanceof UniScreen));
		steps.add(click("Leave", () -> g.s instanceof MissionsScreen));
		steps.add(in -> (listed = new MissionBackend(g, false).list(Collections.<String>emptyList())) != null);
		steps.add(click("Play", () -> g.s instanceof UniScreen && (play = (UniScreen) g.s).intent instanceof PlayMissionCombatIntent));
		steps.add(click("OK", () -> ((MissionCombatIntent) play.intent).startMessageShown));
		steps.add(in -> {
			play.combat.speed = CombatSpeed.VERY_FAST;
			return finished = play.combat.isFinished();
		});
		steps.add(click("OK", () -> play.confirmDialog != null));
		steps.add(click("OK", () -> g.s instanceof MissionsScreen));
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
	private static Tick click(String label, java.util.function.BooleanSupplier until) {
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

	/** Selects the listed file whose path contains name, as a click on its row would. */
	private static boolean select(FileScreen fs, String name) throws ReflectiveOperationException {
		java.lang.reflect.Field f = FileScreen.class.getDeclaredField("displayedL");
		f.setAccessible(true);
		List<?> l = (List<?>) f.get(fs);
		for (int i = 0; l != null && i < l.size(); i++) {
			if (String.valueOf(l.get(i)).contains(name)) {
				java.lang.reflect.Method m = FileScreen.class.getDeclaredMethod("setSelected", int.class);
				m.setAccessible(true);
				m.invoke(fs, i);
				return true;
			}
		}
		return false;
	}

	/** Runs one step before each input step of the game, a few frames apart so that each screen is drawn; fights run 8 times faster. */
	private static final class Driver implements Game {
		private int i, frames;

		@Override public void input(Input in, int ms) {
			if (g.error != null && failure == null) { failure = "step " + i + ": " + g.error; }
			if (failure != null || ++frames > 20000) {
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

	@Test public void aMissionMadeInTheEditorIsSavedListedAndPlayedToItsEnd() throws Exception {
		assertNull(failure);
		assertEquals(Lang._t("Mission_needs_a_name"), unnamedProblem);
		assertNull(readyProblem);
		assertEquals(Collections.singletonList("Test Fight"), listed);
		MissionSequence seq = new MissionSequence(true, new File(new File(AGame.getGameDirectory(), "missions"), "Test Fight"));
		assertTrue(seq.loadMetadata() && seq.playableHeader && seq.missions.get(0).loadMetadata());
		assertEquals("The victory text.", seq.missions.get(0).getText(MissionSequence.Mission.TextSlot.victory));
		assertTrue(finished);
		assertEquals(1, new File(AGame.getGameDirectory(), "recordings").list().length);
	}

	@Test public void aMissionCannotBePlayedWithoutAPlayerShipUnlessItHasABudgetNorWithoutAnEnemy() {
		MissionSequence seq = new MissionSequence(true, null);
		seq.name.put(Locale.ENGLISH, "Lonely");
		MissionSequence.Mission m = new MissionSequence.Mission();
		m.combat = new Combat(null, TimeOfDay.ofName("DAY"), new Random(1), null);
		m.combat.sides.get(1).ships.add(CombatTest.gunship());
		assertEquals(Lang._t("Mission_needs_player_ships_or_budget"), MissionEditorPanel.getProblem(seq, m));
		m.playerBudget = 500;
		assertNull(MissionEditorPanel.getProblem(seq, m));
		m.playerSideIndex = 1;
		assertEquals(Lang._t("Mission_needs_enemy_ships"), MissionEditorPanel.getProblem(seq, m));
	}
}

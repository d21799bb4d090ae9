/*
 * Plays one mission end to end through the game's own screens, then checks the results. The class
 * setup queues steps on a GameScript: clicks by button label, plus steps that act on the editor's
 * state directly. script.run() then works through them in order. The steps store what they see in
 * static fields (the editor's problems before and after naming, the mission list, whether the
 * combat ended), and the first test reads those fields. The second test builds a mission in memory
 * and asks MissionEditorPanel.getProblem about it, without a window.
 */
package com.braveno.airships;

import static org.junit.Assert.*;

import com.braveno.catengine.util.Pt;

import java.io.File;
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
	private static GameScript script;
	private static String unnamedProblem, readyProblem;
	private static List<String> listed;
	private static UniScreen play;
	private static boolean finished;
	private static final long SEED = 1;

	@BeforeClass public static void play() throws Exception {
		script = new GameScript(tmp, 20000, true);
		g = script.g;
		UniScreen[] ed = new UniScreen[1];
		script.steps.add(script.click("Start", () -> g.s instanceof MainMenu));
		script.steps.add(script.click("Missions", () -> g.s instanceof MissionsScreen));
		// The ground and the fight come from fixed seeds, so that the fight goes the same way on every run: some starts
		// end in a stand-off that never ends (a wreck in reach of a rifle, which needs no ammunition, but out of its own).
		GameScript.Tick create = script.click("Create mission", () -> g.s instanceof UniScreen && (ed[0] = (UniScreen) g.s).intent instanceof EditMissionIntent);
		// Reseeded at the moment of the click rather than before run(), so draws made while the
		// earlier screens ran do not shift the sequence the editor gets.
		script.steps.add(in -> {
			AGame.ANIM_R.setSeed(SEED);
			return create.run(in);
		});
		for (int side = 0; side < 2; side++) {
			final int sd = side;
			script.steps.add(script.click("Add airship", () -> g.s instanceof FileScreen));
			// Side 0 keeps whatever ship the file screen offers first; only side 1 picks the
			// Marauder.
			script.steps.add(in -> sd == 0 || GameScript.select((FileScreen) g.s, "Marauder"));
			script.steps.add(script.click("Add", () -> g.s == ed[0] && ed[0].tool instanceof PlaceShipTool));
			script.steps.add(in -> {
				UniScreen us = ed[0];
				// Tries spots 150 apart along y 300 until the side has a ship, mirrored for side
				// 0: the first tries are world x -450 for side 0 and 350 for side 1.
				for (int x = 350; x < 2400 && us.combat.sides.get(sd).ships.isEmpty(); x += 150) {
					us.tool.click(in, new Pt((int) us.worldToScreenX(sd == 0 ? -x - 100 : x), (int) us.worldToScreenY(300)), in.mode(), us);
				}
				// The right click ends placing; the step passes only if exactly one ship went down
				// and the tool is back to NAVIGATE.
				us.tool.rightClick(in, new Pt(0, 0), in.mode(), us);
				return us.combat.sides.get(sd).ships.size() == 1 && us.tool == UniScreen.NAVIGATE;
			});
		}
		script.steps.add(in -> {
			// What the panel's fields write as they are typed into.
			EditMissionIntent emi = (EditMissionIntent) ed[0].intent;
			// The mission's own combat seed, so the played fight starts from the same random state
			// each run.
			emi.mission.combat.setRandomSeed(SEED);
			// Read before any name or text is set; the test expects the missing-name problem here.
			unnamedProblem = MissionEditorPanel.getProblem(emi.missionSequence, emi.mission);
			emi.missionSequence.name.put(Locale.ENGLISH, "Test Fight");
			for (MissionSequence.Mission.TextSlot ts : MissionSequence.Mission.TextSlot.values()) {
				emi.mission.texts.get(ts).put(Locale.ENGLISH, "The " + ts + " text.");
			}
			// After the name and every text slot are filled, the test expects no problem at all.
			readyProblem = MissionEditorPanel.getProblem(emi.missionSequence, emi.mission);
			return true;
		});
		// The first Save opens a file screen, and the Save there writes the mission and goes back
		// to the editor.
		script.steps.add(script.click("Save", () -> g.s instanceof FileScreen));
		script.steps.add(script.click("Save", () -> g.s instanceof UniScreen));
		script.steps.add(script.click("Leave", () -> g.s instanceof MissionsScreen));
		// The list is read from the backend, not from the screen; the test expects exactly the one
		// new mission.
		script.steps.add(in -> (listed = new MissionBackend(g, false).list(Collections.<String>emptyList())) != null);
		script.steps.add(script.click("Play", () -> g.s instanceof UniScreen && (play = (UniScreen) g.s).intent instanceof PlayMissionCombatIntent));
		script.steps.add(script.click("OK", () -> ((MissionCombatIntent) play.intent).startMessageShown));
		script.steps.add(in -> {
			// The step returns false until the combat is finished, so the speed is set again on
			// each try.
			play.combat.speed = CombatSpeed.VERY_FAST;
			return finished = play.combat.isFinished();
		});
		// One OK closes the end-of-combat dialog, and the next returns to the missions list.
		script.steps.add(script.click("OK", () -> play.confirmDialog != null));
		script.steps.add(script.click("OK", () -> g.s instanceof MissionsScreen));
		script.steps.add(script.click("Leave", () -> g.s instanceof MainMenu));
		// Returning false after quitting keeps the script from treating quit as a passed step.
		script.steps.add(in -> { in.quit(); return false; });
		script.run();
	}

	@Test public void aMissionMadeInTheEditorIsSavedListedAndPlayedToItsEnd() throws Exception {
		assertNull(script.failure);
		assertEquals(Lang._t("Mission_needs_a_name"), unnamedProblem);
		assertNull(readyProblem);
		assertEquals(Collections.singletonList("Test Fight"), listed);
		// The saved mission is read back from disk under the game directory's missions folder, by
		// its name.
		MissionSequence seq = new MissionSequence(true, new File(new File(AGame.getGameDirectory(), "missions"), "Test Fight"));
		assertTrue(seq.loadMetadata() && seq.playableHeader && seq.missions.get(0).loadMetadata());
		assertEquals("The victory text.", seq.missions.get(0).getText(MissionSequence.Mission.TextSlot.victory));
		assertTrue(finished);
		// The played combat leaves one file in the recordings folder.
		assertEquals(1, new File(AGame.getGameDirectory(), "recordings").list().length);
	}

	@Test public void aMissionCannotBePlayedWithoutAPlayerShipUnlessItHasABudgetNorWithoutAnEnemy() {
		MissionSequence seq = new MissionSequence(true, null);
		// Named first, so that the missing-name problem does not come before the ones checked
		// here.
		seq.name.put(Locale.ENGLISH, "Lonely");
		MissionSequence.Mission m = new MissionSequence.Mission();
		m.combat = new Combat(null, TimeOfDay.ofName("DAY"), new Random(1), null);
		m.combat.sides.get(1).ships.add(CombatTest.gunship());
		// Only side 1 has a ship and there is no budget, so the player has nothing to fight with.
		assertEquals(Lang._t("Mission_needs_player_ships_or_budget"), MissionEditorPanel.getProblem(seq, m));
		m.playerBudget = 500;
		assertNull(MissionEditorPanel.getProblem(seq, m));
		// Making side 1 the player's leaves side 0, which is empty, as the enemy.
		m.playerSideIndex = 1;
		assertEquals(Lang._t("Mission_needs_enemy_ships"), MissionEditorPanel.getProblem(seq, m));
	}
}

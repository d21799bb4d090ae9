/*
 * Plays the game in a window with airships.debug set, through a GameScript whose steps run in
 * order, each repeated until it returns true. The script starts the game and saves a combat fought
 * between two gunships into combats/duel.json. It then goes through Single Combat, opens that
 * file, and lets the combat run until its time passes 3000 before quitting. The single test checks
 * the script's outcome and the debug state left on the combat.
 */
package com.braveno.airships;

import static org.junit.Assert.*;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Debug mode in a window: a saved combat opened with the single combat screen's debug Open button runs, with the
 * debug layers (pathing, physics) drawn over it.
 */
public class DebugModeTest {
	@ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Stops the class after ten minutes if the windowed run hangs.
	 */
	@ClassRule public static final Timeout hang = Timeout.seconds(600);

	private static GameScript script;
	private static UniScreen us;

	@BeforeClass public static void play() throws Exception {
		// Set before GameScript sets up the game, so debug mode is on from the start; debugOff
		// clears it after the class.
		System.setProperty("airships.debug", "true");
		script = new GameScript(tmp, 3000, false);
		AirshipGame g = script.g;
		script.steps.add(script.click("Start", () -> g.s instanceof MainMenu));
		script.steps.add(in -> {
			Combat c = CombatTest.fight(CombatTest.gunship(), CombatTest.gunship(), 1000, false);
			FileUtils.write(new File(AGame.getGameDirectory(), "combats/duel.json"), c.toJSON().toString(), "UTF-8");
			return true;
		});
		script.steps.add(script.click("Design and Fight", () -> script.hook("Single Combat") != null));
		script.steps.add(script.click("Single Combat", () -> g.s instanceof UniScreen));
		script.steps.add(script.click("Open", () -> g.s instanceof FileScreen));
		script.steps.add(in -> GameScript.select((FileScreen) g.s, "duel"));
		// The second Open loads the selected file. The condition also stores the screen in us for
		// the test and waits until the enemy side holds its one saved ship.
		script.steps.add(script.click("Open", () -> g.s instanceof UniScreen && (us = (UniScreen) g.s).combat.sides.get(1).ships.size() == 1));
		script.steps.add(in -> {
			// The speed is set again on each repeat until the combat time passes 3000, so the
			// combat runs at normal speed whatever the file held.
			us.combat.speed = CombatSpeed.NORMAL;
			return us.combat.time > 3000;
		});
		// Quits the window and returns false, so the script never moves past this last step.
		script.steps.add(in -> { in.quit(); return false; });
		script.run();
	}

	@AfterClass public static void debugOff() {
		System.clearProperty("airships.debug");
	}

	@Test public void aSavedCombatOpenedInDebugModeRunsWithTheDebugLayers() {
		assertNull(script.failure);
		assertNotNull(us.combat.physics);
		assertNotNull(us.combat.bodyPathing.jumpMatrix);
	}
}

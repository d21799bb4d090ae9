/*
 * Tests start-up data loading on files written into a temporary install folder and a temporary
 * user folder. The system properties airships.staticDir and airships.gameDir point the game at
 * these folders. Each test writes JSON entries under data/<type name>/ and mods under mods/<id>/.
 * It then calls Loadable.load or Mod.refreshMods and looks the results up by name, by mod id or by
 * type. The last test steps a LoadingScreen to compare the data against the checksum in
 * data/checksum.
 */
package com.braveno.airships;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Loading the game data at the start: Loadable's rules for bad entries, names and mods, and the data checksum check. */
public class DataLoadingTest {
	/**
	 * A new folder for each test, so each test's data and mods start empty.
	 */
	@Rule public final TemporaryFolder tmp = new TemporaryFolder();
	private File install, data, user;

	@Before public void dirs() throws IOException {
		install = tmp.newFolder("install");
		data = new File(install, "data");
		user = tmp.newFolder("user");
		// Set before anything is loaded, so prefs.json, the data and the mods are looked for in
		// this test's folders.
		System.setProperty("airships.staticDir", install.getPath());
		System.setProperty("airships.gameDir", user.getPath());
		write(new File(user, "prefs.json"), "{}");
		// A fresh AirshipsPrefs for each test, made after the empty prefs.json is written, so no
		// setting from another test carries over.
		AirshipGame.PREFS = new AirshipsPrefs();
	}

	private static void write(File f, String text) throws IOException {
		FileUtils.write(f, text, "UTF-8");
	}

	@Test public void anEntryWithAnErrorIsLoggedAndSkippedWhileTheOthersLoad() throws IOException {
		// The second entry has no name and the other file is not JSON at all; that gives the two
		// errors, while hull and sails load.
		write(new File(data, "SpritesheetBundle/a.json"), "[{\"name\": \"hull\", \"bump\": \"hullBump\"}, {\"bump\": \"nameless\"}, {\"name\": \"sails\"}]");
		write(new File(data, "SpritesheetBundle/b.json"), "not json");
		Loadable.load();
		assertEquals(2, Loadable.all(SpritesheetBundle.class).size());
		assertEquals("hullBump", SpritesheetBundle.ofName("hull").bump);
		assertEquals(2, Loadable.getErrors(SpritesheetBundle.class).size());
		try {
			SpritesheetBundle.ofName("masts");
			fail("an unknown name was found");
		} catch (Loadable.NotFoundException expected) {
		}
	}

	@Test public void aModsEntryReplacesTheBaseOneAndAModWithAnErrorIsLeftOut() throws IOException {
		write(new File(data, "SpritesheetBundle/a.json"), "[{\"name\": \"hull\", \"bump\": \"base\"}, {\"name\": \"sails\"}]");
		write(new File(user, "mods/good/info.json"), "{\"id\": \"good\", \"name\": \"Good\"}");
		write(new File(user, "mods/good/SpritesheetBundle/x.json"), "[{\"name\": \"hull\", \"bump\": \"modded\"}]");
		write(new File(user, "mods/bad/info.json"), "{\"id\": \"bad\", \"name\": \"Bad\"}");
		// The bad mod's second entry has no name, so the whole mod fails: sails keeps the base
		// entry's null bump, and only the good mod is enabled.
		write(new File(user, "mods/bad/SpritesheetBundle/x.json"), "[{\"name\": \"sails\", \"bump\": \"bad\"}, {\"bump\": \"nameless\"}]");
		Loadable.load();

		SpritesheetBundle hull = SpritesheetBundle.ofName("hull");
		assertEquals("modded", hull.bump);
		assertEquals("good", hull.sourceMod.id);
		assertEquals("in the base entry's place", 0, Loadable.all(SpritesheetBundle.class).indexOf(hull));
		assertNull(SpritesheetBundle.ofName("sails").bump);
		assertTrue(Mod.getById("bad").loadFailed);
		assertEquals(Arrays.asList(Mod.getById("good")), Mod.getEnabledMods());
		// An entry that fails inside a failed mod is not counted among the type's load errors.
		assertEquals(0, Loadable.getErrors(SpritesheetBundle.class).size());
	}

	@Test public void aModHandedOverInMultiplayerIsLoadedInsteadOfALocalOneWithItsId() throws IOException {
		write(new File(data, "SpritesheetBundle/a.json"), "[{\"name\": \"hull\", \"bump\": \"base\"}]");
		write(new File(user, "mods/good/info.json"), "{\"id\": \"good\", \"name\": \"Good\"}");
		write(new File(user, "mods/good/SpritesheetBundle/x.json"), "[{\"name\": \"hull\", \"bump\": \"handed over\"}]");
		Mod.refreshMods();
		// The cached copy of a mod is named by its id and checksum, good_<checksum>. Moving the
		// folder there and writing a different local mod with the same id lets the bump show which
		// of the two was loaded.
		long checksum = Mod.getById("good").getCachedChecksum();
		FileUtils.moveDirectory(new File(user, "mods/good"), new File(Mod.cacheDir(), "good_" + checksum));
		write(new File(user, "mods/good/info.json"), "{\"id\": \"good\", \"name\": \"Good\"}");
		write(new File(user, "mods/good/SpritesheetBundle/x.json"), "[{\"name\": \"hull\", \"bump\": \"local\"}]");
		HashMap<String, Long> checksums = new HashMap<String, Long>();
		checksums.put("good", checksum);
		// Asks for the mod good at exactly this checksum, as a multiplayer game hands it over; the
		// finally clears the override so that later loads use local mods again.
		Mod.overrideModsToLoad(new ArrayList<String>(Arrays.asList("good")), checksums);
		try {
			Loadable.load();
		} finally {
			Mod.overrideModsToLoad(null, null);
		}
		assertEquals("handed over", SpritesheetBundle.ofName("hull").bump);
	}

	@Test public void aWrongDataChecksumIsReportedAsAlteredDataAndLoadingGoesOn() throws IOException {
		write(new File(data, "SpritesheetBundle/a.json"), "[{\"name\": \"hull\"}]");
		write(new File(data, "checksum"), "12345");
		// One default design, which loading copies into the user's ships folder, as the last
		// assertion checks.
		write(new File(install, "default_ships/Cutter.json"), "{}");
		AirshipGame g = new AirshipGame();
		LoadingScreen loading = new LoadingScreen(g);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// The mismatch is only written to stderr, so stderr is caught for the check and restored
		// in finally.
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			// Without a window: these first steps (set-up, checksum, first design folder) need no input.
			for (int i = 0; i < 3; i++) {
				loading.input(null, null, null, null, 16);
			}
		} finally {
			System.setErr(err);
		}
		assertEquals(12345, g.expectedDataChecksum);
		assertEquals(Loadable.getDataChecksum(), g.dataChecksum);
		assertTrue(log.toString("UTF-8").contains("Altered data"));
		assertNull("reported without a message to the player", g.error);
		assertTrue(new File(user, "ships/Cutter.json").exists());
	}
}

/*
 * Checks that the ship data shipped under 002_airships loads without errors, that named entries
 * resolve and that the data matches its checksum file. It also checks that the HEAVY_CANNON bonus
 * raises a cannon's penetration damage but leaves its cost as it is. A second test builds a small
 * mod from nothing inside an empty install, generates its derived images and reloads. useDirs must
 * run before Loadable.load: it points the static and game directories at the given folders through
 * system properties, and it resets AirshipGame.PREFS over a fresh prefs.json holding "{}".
 */
package com.braveno.airships;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The shipped ship data, the bonuses its values take, and the derived images of a mod. */
public class ShipDataTest {
	@Rule public final TemporaryFolder tmp = new TemporaryFolder();

	private void useDirs(File install) throws IOException {
		File user = tmp.newFolder("user");
		System.setProperty("airships.staticDir", install.getPath());
		System.setProperty("airships.gameDir", user.getPath());
		FileUtils.write(new File(user, "prefs.json"), "{}", "UTF-8");
		AirshipGame.PREFS = new AirshipsPrefs();
	}

	@Test public void theShippedDataLoadsWithoutErrorHasEveryNamedEntryAndMatchesItsChecksum() throws IOException {
		useDirs(new File("002_airships").getAbsoluteFile());
		Loadable.load();
		// Each loadable class must report an error list that prints as "[]", and a failure message
		// names the class.
		for (Class c : Loadable.LOADABLES) {
			assertEquals(c.getSimpleName(), "[]", Loadable.getErrors(c).toString());
		}
		for (String n : new String[] {"CANNON", "SUSPENDIUM_CHAMBER", "SMALL_TRACKS", "REPAIR_BAY", "QUARTERS", "PROPELLER", "FIRE_POINT", "COAL_STORE", "BARRACKS", "AMMO", "RIFLE", "GRENADES", "FLAK_CANNON", "DORSAL_TURRET"}) {
			// For each listed module type, a non-empty first fragment list with no bonuses shows
			// that its appearance has been cut into fragments.
			assertFalse(n, ModuleType.ofName(n).getAppFragments(BonusSet.empty()).get(0).isEmpty());
		}
		// These lookups carry no assertion; the test only needs them to finish without throwing.
		ArmourType.ofName("STONE_WALL");
		LandBlockType.ofName("BEDROCK");
		LandscapeType.ofName("GRASSLAND");
		TimeOfDay.ofName("DAY");
		CombatBackgroundFlavor.ofName("swamps").getLandscapeType(new java.util.Random(1));
		// The checksum file holds a decimal long, trimmed of its line ending.
		assertEquals(Long.parseLong(FileUtils.readFileToString(new File("002_airships/data/checksum"), "UTF-8").trim()), Loadable.getDataChecksum());

		BonusSet heavy = BonusSet.empty();
		// HEAVY_CANNON alone is set in an otherwise empty bonus set.
		heavy.contains[Bonus.HEAVY_CANNON.ordinal()] = true;
		ModuleType cannon = ModuleType.ofName("CANNON");
		assertTrue(cannon.getPenDmg(heavy) > cannon.getPenDmg(BonusSet.empty()));
		assertEquals(cannon.getCost(BonusSet.empty()), cannon.getCost(heavy));
		assertTrue(Tech.getStandardBonuses().contains[Bonus.HEAVY_CANNON.ordinal()]);
	}

	@Test public void aModsDerivedImagesAreMadeWhenStaleAndItsModulesThenBreakIntoFragments() throws IOException {
		File install = tmp.newFolder("install");
		useDirs(install);
		// The install folder is empty, so the data comes only from the mod under gameDir/mods/m.
		File mod = new File(System.getProperty("airships.gameDir"), "mods/m");
		FileUtils.write(new File(mod, "info.json"), "{\"id\": \"m\", \"name\": \"M\"}", "UTF-8");
		// The sheet msheet names mbump as its bump image and mfrag as its fragments image. DAY
		// gives a time of day, and CRATE is a 2x1 module whose appearance comes from msheet.
		FileUtils.write(new File(mod, "SpritesheetBundle/a.json"), "[{\"name\": \"msheet\", \"bump\": \"mbump\", \"fragments\": \"mfrag\"}]", "UTF-8");
		FileUtils.write(new File(mod, "TimeOfDay/a.json"), "[{\"name\": \"DAY\", \"ambient\": {\"r\": 255, \"g\": 255, \"b\": 255}, \"light\": [{\"r\": 0, \"g\": 0, \"b\": 0}, {\"r\": 0, \"g\": 0, \"b\": 0}, {\"r\": 0, \"g\": 0, \"b\": 0}], \"skyColors\": []}]", "UTF-8");
		FileUtils.write(new File(mod, "ModuleType/a.json"), "[{\"name\": \"CRATE\", \"w\": 2, \"h\": 1, \"app\": {\"src\": \"msheet\", \"x\": 1, \"y\": 1, \"w\": 2, \"h\": 1}}]", "UTF-8");
		image(new File(mod, "images/msheet.png"), 0xff806040);
		image(new File(mod, "images/mbump.png"), 0xff8080ff);
		image(new File(mod, "images/mfrag.png"), 0xff102030);
		Loadable.load();
		Mod m = Mod.getById("m");
		assertTrue(m.needsGenerateDerivedData());
		m.regenerateDerivedData(null);
		assertFalse(m.needsGenerateDerivedData());
		// The derived image is named after the sheet followed by the time of day: msheetDAY.png.
		assertTrue(new File(mod, "images/msheetDAY.png").exists());
		// Loading again after regeneration is what makes CRATE break into fragments.
		Loadable.load();
		assertFalse(ModuleType.ofName("CRATE").getAppFragments(BonusSet.empty()).get(0).isEmpty());
	}

	/**
	 * Writes a 64x64 PNG filled with one ARGB colour, creating the parent folders first.
	 */
	private static void image(File f, int argb) throws IOException {
		BufferedImage i = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				i.setRGB(x, y, argb);
			}
		}
		f.getParentFile().mkdirs();
		ImageIO.write(i, "PNG", f);
	}
}

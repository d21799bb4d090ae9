/*
 * Checks that the settings in prefs.json survive being written and read back. Before each test,
 * the game directory is pointed at a new folder holding an empty prefs.json. A new AirshipsPrefs
 * is then created and the key bindings are reset. Making a new AirshipsPrefs again is how a test
 * reads the stored file back.
 */
package com.braveno.airships;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The user's settings in prefs.json: key bindings and mods left out. */
public class PreferencesTest {
	@Rule public final TemporaryFolder tmp = new TemporaryFolder();
	private File prefs;

	@Before public void gameDir() throws IOException {
		System.setProperty("airships.gameDir", tmp.getRoot().getPath());
		prefs = new File(tmp.getRoot(), "prefs.json");
		FileUtils.write(prefs, "{}", "UTF-8");
		AirshipGame.PREFS = new AirshipsPrefs();
		// Bindings are reset before and after each test, so a change made here does not carry into
		// other tests.
		Keys.reset();
	}

	@After public void defaultKeys() {
		Keys.reset();
	}

	@Test public void aModDisabledStaysDisabledWhenThePrefsAreReadBack() throws IOException {
		FileUtils.write(new File(tmp.getRoot(), "mods/m/info.json"), "{\"id\": \"m\", \"name\": \"M\"}", "UTF-8");
		Mod.refreshMods();
		Mod.getById("m").setPermanentlyEnabled(false);
		AirshipGame.PREFS = new AirshipsPrefs();
		assertFalse(Mod.getById("m").isPermanentlyEnabled());
	}

	private static Keys.KeyInfo key(String id) {
		for (Keys.KeyGroup g : Keys.groups) {
			for (Keys.KeyInfo ki : g.items) {
				if (ki.id.equals(id)) { return ki; }
			}
		}
		// An unknown id fails the test, with the id as its message.
		throw new AssertionError(id);
	}

	@Test public void onlyBindingsThatDifferFromTheDefaultAreStoredAndTheyLoadBack() throws IOException {
		key("move_ship").set("Q");
		// Saved once with Q, then moved back to M; M is taken as the default, since the key must
		// then be left out of the file.
		Keys.saveKeyPrefs();
		key("move_ship").set("M");
		key("ram").set("X");
		// A cleared binding is stored as an empty string and loads back as null.
		key("hold_fire").set(null);
		Keys.saveKeyPrefs();

		JSONObject stored = new JSONObject(FileUtils.readFileToString(prefs, "UTF-8"));
		assertEquals("X", stored.getString("k_ram"));
		assertEquals("", stored.getString("k_hold_fire"));
		assertFalse("back at its default", stored.has("k_move_ship"));
		assertFalse("never changed", stored.has("k_leave"));

		Keys.reset();
		AirshipGame.PREFS = new AirshipsPrefs();
		Keys.loadKeyInfo();
		assertEquals("X", Keys.get("ram", null));
		assertNull(Keys.get("hold_fire", "?"));
		assertEquals("M", Keys.get("move_ship", null));
	}

	@Test public void aKeyIsTakenOnlyWithinItsGroup() {
		// move_ship is bound to M, so ram's lookup finds it; leave gets null for the same key.
		assertSame(key("move_ship"), key("ram").setCollidesWith("M"));
		assertNull(key("leave").setCollidesWith("M"));
	}
}

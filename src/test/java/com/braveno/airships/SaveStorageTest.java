/*
 * Exercises saved-game storage through its public calls only. IODirectory writes entries into a
 * save folder, and a fresh IODirectory on the same folder reads them back. The utility screen's
 * converters turn a folder into JSON files and back, and OpenGameMission.load is given three save
 * forms. Two helpers build the test data: a writer that emits a turn number and a non-ASCII name,
 * and a save folder holding one unversioned "world" entry. Every test works inside its own
 * temporary folder.
 */
package com.braveno.airships;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Saved games: the save folder of GUG entries (IODirectory), the GUG/JSON converters of the utility screen, and the forms a save loads from. */
public class SaveStorageTest {
	@Rule public final TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The writer ignores its argument and emits {"turn": n, "name": "Ærø"}; the non-ASCII name
	 * lets a test check that text comes back unchanged.
	 */
	private static OutPipe.Writer turn(int n) {
		return id -> new JSONObject().put("turn", n).put("name", "Ærø");
	}

	/**
	 * Writes a save folder named saves/<id>.json with a single unversioned world entry at the
	 * given turn, and returns that folder so a test can read it or write over it.
	 */
	private File saveWithWorld(String id, int turn) throws IOException {
		File dir = new File(tmp.getRoot(), "saves/" + id + ".json");
		IODirectory save = new IODirectory(dir, id);
		save.registerWithoutVersion(turn(turn), "world");
		save.write();
		return dir;
	}

	@Test public void aSaveFolderKeepsItsEntriesAtTheirVersions() throws IOException {
		File dir = new File(tmp.getRoot(), "saves/a.json");
		IODirectory save = new IODirectory(dir, "w1");
		save.register(turn(1), "mapStatic", 1);
		save.registerWithoutVersion(turn(1), "world");
		save.registerWithoutVersion(turn(1), "stale");
		save.write();

		// Passing null as the save ID makes the reader pick up the ID the last write stored, here
		// w1.
		IODirectory next = new IODirectory(dir, null);
		assertEquals("w1", next.saveID);
		assertEquals("Ærø", next.read("world").getString("name"));
		// Same version: kept as it is. Without version: written anew as the next one. Not registered: dropped.
		next.register(turn(2), "mapStatic", 1);
		next.registerWithoutVersion(turn(2), "world");
		next.write();

		IODirectory last = new IODirectory(dir, null);
		assertEquals(1, last.read("mapStatic").getInt("turn"));
		assertEquals(2, last.read("world").getInt("turn"));
		// After the world entry is written a second time its file is 2_world.gug, and the first
		// file, 1_world.gug, no longer exists in the w1 folder.
		assertTrue(new File(dir, "w1/2_world.gug").exists());
		assertFalse(new File(dir, "w1/1_world.gug").exists());
		// "stale" was not registered before the second write, so reading it must throw
		// IOException.
		try {
			last.read("stale");
			fail("a dropped entry was read");
		} catch (IOException expected) {
		}
	}

	@Test public void savingAnotherWorldUnderTheSameNameReplacesTheSave() throws IOException {
		File dir = saveWithWorld("w1", 1);
		// Writing under a new ID w2 into a folder that holds w1 leaves no w1 subfolder, and
		// reading back gives ID w2 with turn 7.
		IODirectory other = new IODirectory(dir, "w2");
		other.registerWithoutVersion(turn(7), "world");
		other.write();

		IODirectory read = new IODirectory(dir, null);
		assertEquals("w2", read.saveID);
		assertEquals(7, read.read("world").getInt("turn"));
		assertFalse(new File(dir, "w1").exists());
	}

	@Test public void theConverterTurnsASaveFolderIntoJSONFilesAndBack() throws IOException {
		File save = saveWithWorld("w1", 3);
		File json = new File(tmp.getRoot(), "json");
		File back = new File(tmp.getRoot(), "back.json");
		GugUtilsScreen converter = new GugUtilsScreen(null);
		ArrayList<String> failed = new ArrayList<>();

		// The folder is mirrored under json with each .gug file turned into .json, so 1_world.gug
		// becomes w1/1_world.json; true means no file failed.
		assertTrue(converter.gugToJSONRecursive(save, json, failed));
		File world = new File(json, "w1/1_world.json");
		JSONObject o = new JSONObject(FileUtils.readFileToString(world, "UTF-8"));
		assertEquals(3, o.getInt("turn"));
		// Edited as JSON, then made a save folder again that the game reads.
		FileUtils.write(world, o.put("turn", 4).toString(4), "UTF-8");
		// The edited JSON goes back to a GUG folder at back.json, and the game's own reader then
		// sees turn 4.
		assertTrue(converter.jsonToGUGRecursive(json, back, failed));
		assertEquals(4, new IODirectory(back, null).read("world").getInt("turn"));
		assertEquals(new ArrayList<String>(), failed);
	}

	@Test public void aFileThatFailsToConvertIsNamedAndTheOthersAreConverted() throws IOException {
		File json = tmp.newFolder("json");
		FileUtils.write(new File(json, "good.json"), "[1, 2]", "UTF-8");
		FileUtils.write(new File(json, "bad.json"), "turn = 3", "UTF-8");
		File gug = new File(tmp.getRoot(), "gug");
		ArrayList<String> failed = new ArrayList<>();

		// good.json holds a valid array and bad.json is not JSON. The call returns false and names
		// only bad.json, yet it still writes good.gug.
		assertFalse(new GugUtilsScreen(null).jsonToGUGRecursive(json, gug, failed));
		assertEquals(Arrays.asList("bad.json"), failed);
		assertTrue(new File(gug, "good.gug").exists());
		assertFalse(new File(gug, "bad.gug").exists());
	}

	@Test public void aSaveLoadsFromAFolderArmouredTextOrPackedJSON() throws IOException {
		// OpenGameMission.load returns a pair whose a is the world's JSON, whichever form the save
		// takes: a folder, text from CompressAndArmour, or a JSON object with storageType
		// "packedJSON" and the world under "world".
		assertEquals(5, OpenGameMission.load(saveWithWorld("w1", 5)).a.getInt("turn"));

		File armoured = new File(tmp.getRoot(), "armoured.json");
		FileUtils.write(armoured, CompressAndArmour.compressAndArmour(new JSONObject().put("turn", 6).toString()), "UTF-8");
		assertEquals(6, OpenGameMission.load(armoured).a.getInt("turn"));

		File packed = new File(tmp.getRoot(), "packed.json");
		JSONObject world = new JSONObject().put("turn", 8);
		FileUtils.write(packed, new JSONObject().put("storageType", "packedJSON").put("world", world).toString(), "UTF-8");
		assertEquals(8, OpenGameMission.load(packed).a.getInt("turn"));
		assertTrue(OpenGameMission.load(packed).b instanceof PackedJSONInPipe);
	}
}

/*
 * Reads the JSON file with the given name from the data folder under the game directory and
 * returns it as a JSONObject. A missing file, or any read or parse failure, becomes a
 * RuntimeException naming the file's absolute path.
 */
package com.braveno.airships;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Data {
	public static JSONObject get(String name) {
		File f = new File(new File(AGame.getStaticGameDirectory(), "data"), name + ".json");
		if (!f.exists()) { throw new RuntimeException("Could not load data \"" + name + "\" from " + f.getAbsolutePath() + ": file not found."); }
		BufferedReader r = null;
		try {
			r = new BufferedReader(new FileReader(f));
			return new JSONObject(new JSONTokener(r));
		} catch (Exception e) {
			throw new RuntimeException("Could not load data \"" + name + "\" from " + f.getAbsolutePath() + ": " + e.getMessage(), e);
		} finally {
			// If the FileReader could not be created, r is still null here, and the resulting
			// NullPointerException is swallowed along with any close error.
			try {
				r.close();
			} catch (Exception e) {}
		}
	}
}

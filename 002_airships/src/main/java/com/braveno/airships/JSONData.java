/*
 * Reads name plus .json from the data folder under the static game directory and parses it as one
 * JSON object. A missing file, or any read or parse error, is rethrown as a RuntimeException that
 * names the data and its path.
 */
package com.braveno.airships;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONObject;
import org.json.JSONTokener;

public strictfp class JSONData {
	public static JSONObject get(String name) {
		File f = new File(new File(AGame.getStaticGameDirectory(), "data"), name + ".json");
		if (!f.exists()) {
			throw new RuntimeException("Could not load data \"" + name + "\" from " + f.getAbsolutePath() + ": file not found.");
		}
		BufferedReader r = null;
		try {
			r = new BufferedReader(new FileReader(f));
			return new JSONObject(new JSONTokener(r));
		} catch (Exception e) {
			throw new RuntimeException("Could not load data \"" + name + "\" from " + f.getAbsolutePath() + ": " + e.getMessage(), e);
		} finally {
			try {
				r.close();
			} catch (Exception e) {}
		}
	}
}

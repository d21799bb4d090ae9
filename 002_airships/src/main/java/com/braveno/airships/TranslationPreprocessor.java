/*
 * Exports the English properties, and each target language, as key-tab-value files named .csv.
 * Each target file follows the English key order, with a blank cell where the target lacks a key,
 * so rows line up across files. "QUOTE" in values becomes an apostrophe.
 */
package com.braveno.airships;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class TranslationPreprocessor {
	public static void main(String[] args) throws IOException {
		String srcLang = "en";
		String[] targetLangs = {"chi", "jpn", "ru", "fr",};
		File base = new File("/home/user/Desktop/Projects/Airships/data/lang");
		File outDir = new File("/home/user/Desktop/airshipLangs2");
		String[] src = FileUtils.readFileToString(new File(base, srcLang + ".properties"), "UTF-8").split("\n");
		ArrayList<String> keys = new ArrayList<String>();
		StringBuilder srcOut = new StringBuilder();
		for (String line : src) {
			// A line with no "=" still yields a key, the whole line, with an empty value. Only
			// lines with an empty key, such as blank lines, are dropped.
			String key = line.split("=")[0];
			if (key.isEmpty()) { continue; }
			keys.add(key);
			srcOut.append(key);
			srcOut.append("\t");
			srcOut.append(line.split("=", 2).length < 2 ? "" : line.split("=", 2)[1].replace("QUOTE", "'"));
			srcOut.append("\n");
		}
		FileUtils.writeStringToFile(new File(outDir, srcLang + ".csv"), srcOut.toString(), "UTF-8");
		for (String lang : targetLangs) {
			String[] lsrc = FileUtils.readFileToString(new File(base, lang + ".properties"), "UTF-8").split("\n");
			HashMap<String, String> mapping = new HashMap<String, String>();
			for (String line : lsrc) {
				String[] kv = line.split("=", 2);
				// Lines with no '=' are skipped, which leaves that key's cell blank.
				if (kv.length != 2 || kv[0].isEmpty()) { continue; }
				mapping.put(kv[0], kv[1].replace("QUOTE", "'"));
			}
			StringBuilder out = new StringBuilder();
			for (String k : keys) {
				out.append(k);
				out.append("\t");
				out.append(mapping.containsKey(k) ? mapping.get(k) : "");
				out.append("\n");
			}
			FileUtils.writeStringToFile(new File(outDir, lang + ".csv"), out.toString(), "UTF-8");
		}
	}
}

/*
 * Merges two properties files for language lc into the game's file, with entries from the second
 * file replacing those of the first. It then rewrites that file with its keys in en.properties
 * order. English keys found in neither file are printed and left out, as are lines without "=".
 */
package com.braveno.airships;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class TranslationMerger {
	public static void main(String[] args) throws IOException {
		String lc = "de";
		HashMap<String, String> kv = new HashMap<String, String>();
		for (File f : new File[] {
			new File("/home/user/Desktop/Projects/Airships/data/lang/" + lc + ".properties"),
			new File("/home/user/Desktop/" + lc + ".properties")
		}) {
			for (String line : FileUtils.readLines(f, "UTF-8")) {
				if (line.contains("=")) {
					// A line made only of "=" splits to an empty array, so it is printed rather
					// than stored.
					if (line.split("=").length == 0) { System.out.println("???"); System.out.println(line); continue; }
					if (line.split("=", 2).length == 1) {
						kv.put(line.split("=")[0], "");
					} else {
						// Only the first "=" separates key from value, so later "=" signs stay in
						// the value.
						kv.put(line.split("=")[0], line.split("=", 2)[1]);
					}
				}
			}
		}
		StringBuilder newF = new StringBuilder();
		for (String line : FileUtils.readLines(new File("/home/user/Desktop/Projects/Airships/data/lang/en.properties"), "UTF-8")) {
			if (line.contains("=")) {
				String k = line.split("=")[0];
				if (!kv.containsKey(k)) {
					System.out.println("missing key " + k);
					continue;
				}
				newF.append(k).append("=").append(kv.get(k)).append("\n");
			}
		}
		FileUtils.write(new File("/home/user/Desktop/Projects/Airships/data/lang/" + lc + ".properties"), newF, "UTF-8");
	}
}

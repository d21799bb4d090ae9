/*
 * Rewrites each language properties file in place. For every bonus_ key that has no matching _desc
 * key but has a tech_ counterpart, the tech text becomes the bonus name and the old bonus text
 * moves to a new _desc key. All other lines are copied unchanged, and each handled key is logged
 * as found or not found.
 */
package com.braveno.airships;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class BonusStringFixer {
	public static void main(String[] args) throws IOException {
		String[] languages = {"en", "de", "fr", "ru", "jpn", "chi", "kor"};
		for (String lang : languages) {
			HashMap<String, String> map = new HashMap<>();
			// Lines split on "\n" only; a line with no "=" or an empty value gives a split length
			// under 2 and is copied verbatim.
			String[] data = FileUtils.readFileToString(new File("data/lang/" + lang + ".properties"), "UTF-8").split("\n");
			for (String l : data) {
				if (l.split("=").length >= 2) {
					// Key is the text before the first "=", value everything after it, so values
					// that contain "=" stay whole.
					map.put(l.split("=")[0], l.split("=", 2)[1]);
				}
			}
			StringBuilder out = new StringBuilder();
			for (String l : data) {
				if (l.split("=").length < 2) {
					out.append(l).append("\n");
					continue;
				}
				final String k = l.split("=")[0];
				final String v = l.split("=", 2)[1];
				// bonus_armor=Extra plating with tech_armor=Armor Tech and no bonus_armor_desc
				// becomes bonus_armor=Armor Tech and bonus_armor_desc=Extra plating.
				if (k.startsWith("bonus_") && !k.endsWith("_desc") && !map.containsKey(k + "_desc")) {					
					if (map.containsKey(k.replace("bonus_", "tech_"))) {
						out.append(k).append("=").append(map.get(k.replace("bonus_", "tech_"))).append("\n");
						out.append(k).append("_desc=").append(v).append("\n");
						System.out.println("Tech found in " + lang + " for " + k);
					} else {
						System.out.println("No tech found in " + lang + " for " + k);
						out.append(l).append("\n");
					}
				} else {
					out.append(l).append("\n");
				}
			}
			// Overwrites the source file; every written line ends with "\n".
			FileUtils.writeStringToFile(new File("data/lang/" + lang + ".properties"), out.toString(), "UTF-8");
		}
	}
}

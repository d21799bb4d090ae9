/*
 * Builds tab-separated sheets for translators from the game's language files. main loads each
 * language's whole-file texts and properties entries, the translator notes and the earlier English
 * texts under prev_lang. For each non-English language it then writes one sheet of rows still
 * needing work and one of existing English/target pairs. Both sheets go through the static out
 * buffer, which p and l fill and which is reset after each write. Last, it starts a Python script
 * without waiting for it.
 */
package com.braveno.airships;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class TranslationForRoboto {
	static StringBuilder out = new StringBuilder();
	/**
	 * Writes each value as a double-quoted cell followed by a tab. Inner quotes are escaped, and
	 * newlines become backslash-n, so each entry stays on one row; the last cell of a row also
	 * gets a tab.
	 */
	private static void p(String... vs) {
		for (String v : vs) {
			out.append("\"");
			out.append(v.replace("\"", "\\\"").replace("\n", "\\n"));
			out.append("\"\t");
		}
	}
	private static void l() {
		out.append("\n");
	}
	
	public static void main(String[] args) throws IOException {
		// Parallel to languageNames. "en" must stay first, because the output loop starts at index
		// 1.
		String[] languages = {
			"en",
			"fr",
			"ru",
			"jpn",
			"chi",
			"kor",
		};
		String[] languageNames = {
			"English",
			"French",
			"Russian",
			"Japanese",
			"Chinese",
			"Korean",
		};
		// Each name is a suffix: for lang "fr", the whole text of data/lang/fr_intro.txt is stored
		// under the key "_intro.txt".
		String[] fileNames = {
			"_store_short.txt",
			"_store_long.txt",
			"_ai_airship_names.txt",
			"_airship_names.txt",
			"_building_names.txt",
			"_combat_help.txt",
			"_editor_help.txt",
			"_strategic_help.txt",
			"_intro.txt",
		};
		ArrayList<String> ignoredPrefixes = new ArrayList<String>();
		ignoredPrefixes.add("tincture");
		ignoredPrefixes.add("RAM");
		ignoredPrefixes.add("TOWER");
		ignoredPrefixes.add("WHEEL");
		ignoredPrefixes.add("SCALES");
		ignoredPrefixes.add("EAGLE");
		ignoredPrefixes.add("TREE");
		ignoredPrefixes.add("RAT");
		ignoredPrefixes.add("LION");
		ignoredPrefixes.add("CROWN");
		ignoredPrefixes.add("ANVIL");
		ignoredPrefixes.add("DRAGON");
		ignoredPrefixes.add("MOUNTAIN");
		ignoredPrefixes.add("WAVES");
		ignoredPrefixes.add("EYE");
		ignoredPrefixes.add("WRENCH");
		ignoredPrefixes.add("GUILLOTINE");
		ignoredPrefixes.add("SPIDER");
		ignoredPrefixes.add("WOLF");
		ignoredPrefixes.add("BOAR");
		ignoredPrefixes.add("ROUNDEL");
		ignoredPrefixes.add("ANNULET");
		ignoredPrefixes.add("CRESCENT");
		ignoredPrefixes.add("GOUTTE");
		ignoredPrefixes.add("SUN");
		ignoredPrefixes.add("MULLET");
		ignoredPrefixes.add("ESTOILE");
		ignoredPrefixes.add("GEAR");
		ignoredPrefixes.add("FLOWER");
		ignoredPrefixes.add("VOL");
		ignoredPrefixes.add("KEY");
		ignoredPrefixes.add("ANCHOR");
		ignoredPrefixes.add("LOZENGE");
		ignoredPrefixes.add("HARPOON");
		ignoredPrefixes.add("SPEARHEAD");	
		ignoredPrefixes.add("BEE");
		ignoredPrefixes.add("fess");
		ignoredPrefixes.add("pale");
		ignoredPrefixes.add("bordure");
		ignoredPrefixes.add("scarpe");
		ignoredPrefixes.add("on_bend");
		ignoredPrefixes.add("on_cross");
		ignoredPrefixes.add("layout");
		ignoredPrefixes.add("lootbox");
		HashMap<String, HashMap<String, String>> knownItems = new HashMap<String, HashMap<String, String>>();
		HashMap<String, String> notes = new HashMap<String, String>();
		HashMap<String, String> oldVersion = new HashMap<String, String>();
		// English keys in load order, text files first, then properties. This order sets the row
		// order of every sheet, and a key repeated in en.properties appears twice.
		ArrayList<String> enKeyList = new ArrayList<String>();
		for (int langIndex = 0; langIndex < languages.length; langIndex++) {
			String lang = languages[langIndex];
			HashMap<String, String> items = new HashMap<String, String>();
			knownItems.put(lang, items);
			for (String fileName : fileNames) {
				File f = new File("data/lang/" + lang + fileName);
				if (f.exists()) {
					items.put(fileName, FileUtils.readFileToString(f, "UTF-8"));
				}
				if (lang.equals("en") && f.exists()) { enKeyList.add(fileName); }
			}
			File f = new File("data/lang/" + lang + ".properties");
			if (f.exists()) {
				for (String line : FileUtils.readLines(f, "UTF-8")) {
					String[] kv = line.split("=", 2);
					// Skips lines with no value, and keys whose first underscore segment is
					// ignored. For keys of three or more segments, it also skips those whose first
					// two segments are ignored, so "RAM_3" and "on_bend_gold_x" are both dropped.
					if (kv.length < 2 || kv[1].isEmpty() || ignoredPrefixes.contains(kv[0].split("_")[0]) || kv[0].split("_").length > 2 && ignoredPrefixes.contains(kv[0].split("_")[0] + "_" + kv[0].split("_")[1])) { continue; }
					items.put(kv[0], kv[1].replace("QUOTE", "'"));
					if (lang.equals("en")) { enKeyList.add(kv[0]); }
				}
			}
		}
		
		// notes.txt and prev_lang/en.properties must exist, since readLines throws otherwise and
		// main stops.
		for (String line : FileUtils.readLines(new File("data/lang/notes.txt"), "UTF-8")) {
			String[] kv = line.split("=", 2);
			if (kv.length < 2 || kv[1].isEmpty()) { continue; }
			notes.put(kv[0], kv[1].replace("QUOTE", "'"));
		}
		for (String line : FileUtils.readLines(new File("prev_lang/en.properties"), "UTF-8")) {
			String[] kv = line.split("=", 2);
			if (kv.length < 2 || kv[1].isEmpty()) { continue; }
			oldVersion.put(kv[0], kv[1].replace("QUOTE", "'"));
		}

		for (String fileName : fileNames) {
			File f = new File("prev_lang/en" + fileName);
			if (f.exists()) {
				oldVersion.put(fileName, FileUtils.readFileToString(f, "UTF-8"));
			}
		}
		

		for (int i = 1; i < languages.length; i++) {
			String lang = languages[i];
			int missingItems = 0;
			int skipped = 0;
			p("ID");
			p("English");
			p(languageNames[i]);
			p("Notes");
			l();
			for (String k : enKeyList) {
				// A row is left out only when the English is unchanged from prev_lang and the
				// target already has a translation. Changed English is therefore sent again even
				// when a translation exists.
				if (oldVersion.containsKey(k) && oldVersion.get(k).equals(knownItems.get("en").get(k)) && knownItems.get(lang).containsKey(k)) {
					skipped++;
					continue;
				}
				p(k);
				p(knownItems.get("en").get(k));
				if (knownItems.get(lang).containsKey(k)) {
					p(knownItems.get(lang).get(k));
				} else {
					missingItems++;
					p("");
				}
				if (notes.containsKey(k)) {
					p(notes.get(k));
				} else {
					p("");
				}
				l();
			}
			new File("translations_tsv").mkdirs();
			FileUtils.write(new File("translations_tsv/airships_" + lang + "_to_translate.tsv"), out.toString(), "UTF-8");
			System.out.println(languageNames[i] + " missing items: " + missingItems + ", skipped: " + skipped);
			out = new StringBuilder();
			
			p("English");
			p(languageNames[i]);
			l();
			// The second sheet lists only the keys the target has, as English/target pairs.
			for (String k : enKeyList) {
				if (!knownItems.get(lang).containsKey(k)) { continue; }
				p(knownItems.get("en").get(k));
				p(knownItems.get(lang).get(k));
				l();
			}
			FileUtils.write(new File("translations_tsv/airships_" + lang + "_existing_translations.tsv"), out.toString(), "UTF-8");
			out = new StringBuilder();
		}
		
		// exec returns once the process starts, and a failure to start it is printed rather than
		// thrown.
		try { Runtime.getRuntime().exec(new String[] {
			"python3",
			"translations_to_xlsx.py"
		}); } catch (Exception e) { e.printStackTrace(); }
		
	}
}

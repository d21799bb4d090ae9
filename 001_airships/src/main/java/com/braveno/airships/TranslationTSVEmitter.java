/*
 * Builds tab-separated translation sheets for each non-English language from the game's language
 * files. It loads whole text files and filtered `.properties` entries per language, plus notes and
 * the previous English strings, into maps keyed by file suffix or property key. Two passes over
 * the English keys then write one sheet of rows needing work and one of rows whose English is
 * unchanged and already translated. Rows are accumulated in the shared static buffer, which is
 * written and replaced after each language.
 */
package com.braveno.airships;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class TranslationTSVEmitter {
	/**
	 * Shared row buffer filled by `p` and `l`; `main` writes it out and swaps in a fresh one after
	 * each sheet, so each file holds exactly one language's rows.
	 */
	static StringBuilder out = new StringBuilder();
	
	/**
	 * Appends each value wrapped in double quotes, with inner quotes prefixed by a backslash, then
	 * a tab, so every row ends with a tab before its newline; for example `say "hi"` becomes `"say
	 * \"hi\""` followed by a tab.
	 */
	private static void p(String... vs) {
		for (String v : vs) {
			out.append("\"");
			out.append(v.replace("\"", "\\\""));
			out.append("\"\t");
		}
	}
	
	private static void l() {
		out.append("\n");
	}
	
	public static void main(String[] args) throws IOException {
		// Parallel to `languageNames`; index 0 must stay English, because the output loops start
		// at 1 and the English map is read by the literal key "en".
		String[] languages = new String[] { "en", "fr", "ru", "jpn", "chi", "kor" };
		String[] languageNames = new String[] { "English", "French", "Russian", "Japanese", "Chinese", "Korean" };
		// Each entry is a suffix: the file `data/lang/<lang><suffix>` is stored whole under the
		// suffix itself, so these keys share one map with the property keys.
		String[] fileNames = new String[] {
			"_store_short.txt", "_store_long.txt", "_ai_airship_names.txt", "_airship_names.txt", "_building_names.txt", "_combat_help.txt", "_editor_help.txt", "_strategic_help.txt", "_intro.txt"
		};
		// A property key is dropped when its first underscore-separated segment is listed, or, for
		// keys of three or more segments, its first two segments joined by "_" are; e.g. "RAM_x"
		// and "on_bend_x" are dropped, but plain "on_bend" is kept since "on" is not listed.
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
		ignoredPrefixes.add("WORM_EYE");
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
		ignoredPrefixes.add("decal_STENCIL");


		// `knownItems` maps language to key to text; `enKeyList` fixes row order: English text
		// files in `fileNames` order, then `en.properties` keys in file order, and a key repeated
		// there yields a repeated row.
		HashMap<String, HashMap<String, String>> knownItems = new HashMap<String, HashMap<String, String>>();
		HashMap<String, String> notes = new HashMap<String, String>();
		HashMap<String, String> oldVersion = new HashMap<String, String>();
		ArrayList<String> enKeyList = new ArrayList<String>();

		for (int li = 0; li < languages.length; li++) {
			String lang = languages[li];
			HashMap<String, String> items = new HashMap<String, String>();
			knownItems.put(lang, items);
			for (String fn : fileNames) {
				File f = new File("data/lang/" + lang + fn);
				// Missing files are skipped without error; a text file is only listed as a key
				// when its English version exists.
				if (f.exists()) {
					items.put(fn, FileUtils.readFileToString(f, "UTF-8"));
				}
				if (lang.equals("en") && f.exists()) { enKeyList.add(fn); }
			}
			File f = new File("data/lang/" + lang + ".properties");
			if (f.exists()) {
				for (String l : FileUtils.readLines(f, "UTF-8")) {
					// The value is everything after the first "=", so "a=b=c" stores "b=c". Lines
					// without a value are dropped.
					String[] kv = l.split("=", 2);
					if (kv.length < 2 || kv[1].isEmpty()) { continue; }
					if (ignoredPrefixes.contains(kv[0].split("_")[0])) { continue; }
					if (kv[0].split("_").length > 2 && ignoredPrefixes.contains(kv[0].split("_")[0]+"_"+kv[0].split("_")[1])) { continue; }
					// The literal token "QUOTE" in a value becomes an apostrophe; keys are left as
					// read.
					items.put(kv[0], kv[1].replace("QUOTE", "'"));
					if (lang.equals("en")) { enKeyList.add(kv[0]); }
				}
			}
		}
	
		// Unlike the language files, `notes.txt` and the previous `en.properties` are read without
		// an existence check, so a missing one makes `readLines` throw and aborts the run.
		for (String l : FileUtils.readLines(new File("data/lang/notes.txt"), "UTF-8")) {
			String[] kv = l.split("=", 2);
			if (kv.length < 2 || kv[1].isEmpty()) { continue; }
			notes.put(kv[0], kv[1].replace("QUOTE", "'"));
		}
		for (String l : FileUtils.readLines(new File("prev_lang/en.properties"), "UTF-8")) {
			String[] kv = l.split("=", 2);
			if (kv.length < 2 || kv[1].isEmpty()) { continue; }
			oldVersion.put(kv[0], kv[1].replace("QUOTE", "'"));
		}
		for (String fn : fileNames) {
			File f = new File("prev_lang/en" + fn);
			if (f.exists()) {
				oldVersion.put(fn, FileUtils.readFileToString(f, "UTF-8"));
			}
		}
		
		// First pass, the "to translate" sheet: a key is skipped only if the previous English had
		// it, its English text is identical now, and this language already has it. Otherwise it
		// gets a row; e.g. changed English keeps the old translation in column three for revision,
		// while an absent translation leaves it empty and counts as missing.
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
				if (oldVersion.containsKey(k) && oldVersion.get(k).equals(knownItems.get("en").get(k)) && knownItems.get(lang).containsKey(k)) {
					skipped++;
				} else {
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
			}
			// Overwrites any earlier sheet; the buffer is replaced right after so the next
			// language starts with its own header.
			FileUtils.write(new File("translations_tsv/airships_" + lang + "_to_translate.tsv"), out.toString(), "UTF-8");
			out = new StringBuilder();
			System.out.println(languageNames[i] + " missing items: " + missingItems + ", skipped: " + skipped);
		}

		// Second pass, the "existing translations" sheet: it writes exactly the rows the first
		// pass counted as skipped, so the two sheets split the English keys between them.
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
				if (oldVersion.containsKey(k) && oldVersion.get(k).equals(knownItems.get("en").get(k)) && knownItems.get(lang).containsKey(k)) {
					p(k);
					p(knownItems.get("en").get(k));
					if (knownItems.get(lang).containsKey(k)) {
						p(knownItems.get(lang).get(k));
					} else {
						p("");
					}
					if (notes.containsKey(k)) {
						p(notes.get(k));
					} else {
						p("");
					}
					l();
				}
			}
			FileUtils.write(new File("translations_tsv/airships_" + lang + "_existing_translations.tsv"), out.toString(), "UTF-8");
			out = new StringBuilder();
		}	
	}
}

/*
 * Suggests fills for English keys missing from a translation by reusing the translation of another
 * English key with identical English text. main reads en and ru into a key list, a value-to-keys
 * index and a key-to-value map per language. It then prints "key=value" suggestions to standard
 * output for each non-English language and writes no file.
 */
package com.braveno.airships;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/** Patches up existing translations to fill gaps based on existing ones.  */
public strictfp class TranslationPatcher {
	public static void main(String[] args) throws FileNotFoundException, IOException {
		HashMap<String, ArrayList<String>> knownLangKeys = new HashMap<String, ArrayList<String>>();
		HashMap<String, HashMap<String, ArrayList<String>>> langValuesToKeys = new HashMap<String, HashMap<String, ArrayList<String>>>();
		HashMap<String, HashMap<String, String>> langKeysToValues = new HashMap<String, HashMap<String, String>>();
		for (String lc : new String[] { "en", "ru" }) {
			ArrayList<String> ks = new ArrayList<String>();
			HashMap<String, ArrayList<String>> v2k = new HashMap<String, ArrayList<String>>();
			HashMap<String, String> k2v = new HashMap<String, String>();
			knownLangKeys.put(lc, ks);
			langValuesToKeys.put(lc, v2k);
			langKeysToValues.put(lc, k2v);
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(new File("data/lang/" + lc + ".properties")), "UTF-8"));
			String l = null;
			while ((l = r.readLine()) != null) {
				if (!l.contains("=")) { continue; }
				String k = l.split("=", 2)[0];
				// Only the first "=" splits the line. A key repeated in a file stays duplicated in
				// ks, while k2v keeps its last value.
				String v = l.split("=", 2)[1];
				if (!k.isEmpty()) {
					ks.add(k);
					ArrayList<String> vks;
					if (v2k.containsKey(v)) {
						vks = v2k.get(v);
					} else {
						vks = new ArrayList<String>();
						v2k.put(v, vks);
					}
					vks.add(k);
					k2v.put(k, v);
				}
			}
			r.close();
		}
		ArrayList<String> enKeys = knownLangKeys.get("en");
		for (String lc : knownLangKeys.keySet()) {
			if (lc.equals("en")) { continue; }
			System.out.println(lc);
			for (String k : enKeys) {
				if (!knownLangKeys.get(lc).contains(k)) {
					// Candidates are all English keys sharing k's English text, in file order. For
					// example, if en has A=Fire and B=Fire and ru has only B, the line printed for
					// A carries ru's text for B.
					for (String altEnKey : langValuesToKeys.get("en").get(langKeysToValues.get("en").get(k))) {
						if (langKeysToValues.get(lc).containsKey(altEnKey)) {
							System.out.println(k + "=" + langKeysToValues.get(lc).get(altEnKey));
							break;
						}
					}
				}
			}
			System.out.println();
		}
	}
}

/*
 * Reads the English and Russian property files under data/lang. For each language other than
 * English, it prints the language code, then every English key that language lacks as key=English
 * value, then a blank line. Output follows the English file order.
 */
package com.braveno.airships;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public strictfp class MissingForeignTranslationFinder {
	public static void main(String[] args) throws FileNotFoundException, IOException {
		HashMap<String, ArrayList<String>> knownLangKeys = new HashMap<String, ArrayList<String>>();
		HashMap<String, String> enValues = new HashMap<String, String>();
		for (String lc: new String[] { "en", "ru" }) {
			ArrayList<String> ks = new ArrayList<String>();
			knownLangKeys.put(lc, ks);
			BufferedReader r = new BufferedReader(new FileReader(new File("data/lang/" + lc + ".properties")));
			String l = null;
			while ((l = r.readLine()) != null) {
				// The key is the text before the first '='. Lines without '=' and lines starting
				// with '=' are skipped.
				String k = l.split("=", 2)[0];
				if (!k.isEmpty() && l.contains("=")) {
					ks.add(k);
					if (lc.equals("en")) {
						// For a repeated key, the later English value wins, but the key is listed
						// twice and so can be printed twice.
						enValues.put(l.split("=", 2)[0], l.split("=", 2)[1]);
					}
				}
			}
			r.close();
		}
		ArrayList<String> enKeys = knownLangKeys.get("en");
		for (String lc: knownLangKeys.keySet()) {
			if (lc.equals("en")) { continue; }
			System.out.println(lc);
			for (String k: enKeys) {
				// ArrayList.contains scans the list, so each check is linear in that language's
				// key count.
				if (!knownLangKeys.get(lc).contains(k)) {
					System.out.println(k + "=" + enValues.get(k));
				}
			}
			System.out.println();
		}
	}
}

package com.braveno.airships;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * lists English keys with their values for each foreign language not containing that key
 */
public strictfp class MissingForeignTranslationFinder {
	public static void main(String[] args) throws FileNotFoundException, IOException {
		HashMap<String, ArrayList<String>> knownLangKeys = new HashMap<>(); // doesn't use HashSet to preserve the original order
		HashMap<String, String> enValues = new HashMap<>();
		for (String lc : new String[]{"en", "ru"}) {
			ArrayList<String> ks = new ArrayList<>();
			knownLangKeys.put(lc, ks);
			BufferedReader r = new BufferedReader(new FileReader(new File("data/lang/" + lc + ".properties")));
			String l = null;
			while ((l = r.readLine()) != null) {
				// With a limit of 2 only the first "=" splits the line, so any later "=" stays
				// part of the value.
				String k = l.split("=", 2)[0];
				if (!k.isEmpty() && l.contains("=")) {
					ks.add(k);
					if (lc.equals("en"))
						enValues.put(l.split("=", 2)[0], l.split("=", 2)[1]);
				}
			}
			r.close();
		}
		ArrayList<String> enKeys = knownLangKeys.get("en");
		// HashMap key order is not defined, so with more foreign languages the order of the
		// sections can vary.
		for(String lc: knownLangKeys.keySet()) {
			if (lc.equals("en"))
				continue;   // skip looking for English keys in English
			System.out.println(lc);
			// printing missing keys with their English values
			for(String k: enKeys) {
				// The output follows the order of the en file. contains() is a linear scan of the
				// list for every English key.
				if(!knownLangKeys.get(lc).contains(k))
					System.out.println(k + "=" + enValues.get(k));
			}
			System.out.println();
		}
	}
}

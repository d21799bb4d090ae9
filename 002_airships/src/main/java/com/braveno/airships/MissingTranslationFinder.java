/*
 * Reads the key part (text before the first "=") of each line in the en, fr, de and ru property
 * files into one set per language. Then, for each language, it walks every .java file under "src"
 * and prints each _t("...") key that the language lacks, with the source line beside it, under a
 * header line with the language code.
 */
package com.braveno.airships;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public strictfp class MissingTranslationFinder {
	public static void main(String[] args) throws FileNotFoundException, IOException {
		HashMap<String, HashSet<String>> knownLangKeys = new HashMap<>();
		for (String lc : new String[]{"en", "fr", "de", "ru"}) {
			HashSet<String> ks = new HashSet<>();
			knownLangKeys.put(lc, ks);
			BufferedReader r = new BufferedReader(new FileReader(new File("data/lang/" + lc + ".properties")));
			String l = null;
			while ((l = r.readLine()) != null) {
				String k = l.split("=", 2)[0];
				// Blank lines give an empty key and are skipped, but a line with no "=" at all is
				// still taken whole as a key.
				if (!k.isEmpty()) {
					ks.add(k);
				}
			}
			r.close();
		}
		for (String lc : knownLangKeys.keySet()) {
			System.out.println(lc);
			visit(new File("src"), knownLangKeys.get(lc));
			System.out.println();
		}
	}
	
	/**
	 * Right-pads with spaces to 50 characters so the source lines line up in a column; longer keys
	 * come back unchanged.
	 */
	public static final String pad(String s) {
		while (s.length() < 50) { s += " "; }
		return s;
	}
	
	public static void visit(File f, HashSet<String> knownLangKeys) throws FileNotFoundException, IOException {
		if (f.isDirectory()) {
			for (File f2 : f.listFiles()) {
				visit(f2, knownLangKeys);
			}
			return;
		}
		if (!f.getName().endsWith(".java")) { return; }
		BufferedReader r = new BufferedReader(new FileReader(f));
		String l = null;
		// Captures the literal text after _t(" up to the next quote, so only keys written as
		// string literals on one line are checked.
		Pattern p = Pattern.compile("_t\\(\"([^\"]+)");
		while ((l = r.readLine()) != null) {
			Matcher m = p.matcher(l);
			// A line with several _t calls reports each missing key separately.
			while (m.find()) {
				if (!knownLangKeys.contains(m.group(1))) {
					System.out.println(pad(m.group(1)) + l.trim());
				}
			}
		}
		r.close();
	}
}

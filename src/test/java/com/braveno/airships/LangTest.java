/*
 * Tests Lang against two small property files written into a temporary static folder: an English
 * one, and a German one that lacks one key. A third test runs MissingTranslationFinder over the
 * real source tree. It then checks the finder's printed lines against the keys of the real English
 * file. The locale is put back to English after the class.
 */
package com.braveno.airships;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Translations: the texts of data/lang/<lc>.properties over English, arguments, keys without a text, and the keys the source names. */
public class LangTest {
	@ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass public static void languages() throws Exception {
		File lang = new File(tmp.getRoot(), "data/lang");
		FileUtils.write(new File(lang, "en.properties"), "greeting=Hello {0}, itQUOTEs turn {1}\nonly_english=Only in English\n", "UTF-8");
		FileUtils.write(new File(lang, "de.properties"), "greeting=Hallo {0}, Zug {1}\n", "UTF-8");
		// Points Lang at the temporary folder, so data/lang is looked for there.
		System.setProperty("airships.staticDir", tmp.getRoot().getPath());
	}

	@AfterClass public static void english() {
		Lang.setCurrentLocale(Locale.ENGLISH);
	}

	@Test public void aKeyWithoutTextStandsForItselfAndArgumentsAreFilledIn() {
		Lang.setCurrentLocale(Locale.ENGLISH);
		assertEquals("no_such_text", Lang._t("no_such_text"));
		assertEquals("Hello Ann, it's turn 3", Lang._t("greeting", "Ann", 3));
	}

	@Test public void aLanguageFileOverridesEnglishWhichFillsItsGaps() {
		assertTrue(Lang.availableLocales().contains(Locale.GERMAN));
		Lang.setCurrentLocale(Locale.GERMAN);
		assertEquals("Hallo Ann, Zug 3", Lang._t("greeting", "Ann", 3));
		assertEquals("Only in English", Lang._t("only_english"));
	}

	@Test public void missingTranslationFinderFindsNoKeyOfTheSourceMissingFromEnglish() throws Exception {
		HashSet<String> en = new HashSet<>();
		for (String l : FileUtils.readLines(new File("002_airships/data/lang/en.properties"), "UTF-8")) {
			// The key is everything before the first '='; the limit of 2 keeps any later '=' in
			// the value.
			en.add(l.split("=", 2)[0]);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			// The finder prints to stdout, so stdout is caught for the check and restored in
			// finally.
			MissingTranslationFinder.visit(new File("002_airships/src"), en);
		} finally {
			System.setOut(stdout);
		}
		ArrayList<String> missing = new ArrayList<>();
		for (String l : out.toString("UTF-8").split("\n")) {
			// Each line is read as a key padded into its first 50 characters, followed by the
			// source line; shorter lines are skipped.
			if (l.length() < 50) { continue; }
			String key = l.substring(0, 50).trim();
			// The finder also lists the first part of a key built at run time ("tech_" + name), and its own comment.
			if (!l.contains("_t(\"" + key + "\" +") && !l.substring(50).startsWith("//")) { missing.add(l); }
		}
		// Any line left names a key used in the source that has no English text.
		assertEquals(new ArrayList<String>(), missing);
	}
}

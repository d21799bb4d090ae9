package com.braveno.airships;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Translations: the texts of data/lang/<lc>.properties over English, arguments, and keys without a text. */
public class LangTest {
	@ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass public static void languages() throws Exception {
		File lang = new File(tmp.getRoot(), "data/lang");
		FileUtils.write(new File(lang, "en.properties"), "greeting=Hello {0}, itQUOTEs turn {1}\nonly_english=Only in English\n", "UTF-8");
		FileUtils.write(new File(lang, "de.properties"), "greeting=Hallo {0}, Zug {1}\n", "UTF-8");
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
}

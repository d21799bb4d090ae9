package com.braveno.airships;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Translations. The texts of the current language come from data/lang/<lc>.properties (UTF-8,
 * key=value, an apostrophe written QUOTE) over the English ones; a key found in neither stands
 * for itself.
 */
public strictfp class Lang {
	public static Locale currentLocale = Locale.ENGLISH;
	private static MultiResourceBundle bundle;

	/** The text of key; with arguments, {0}, {1}, ... in it are replaced as by MessageFormat. */
	public static String _t(String key, Object... args) {
		if (bundle == null) {
			setCurrentLocale(currentLocale);
		}
		String s = bundle.containsKey(key) ? bundle.getString(key) : key;
		// The files write an apostrophe as QUOTE, which keeps it out of the way of MessageFormat.
		return (args.length == 0 ? s : new MessageFormat(s, currentLocale).format(args)).replace("QUOTE", "'");
	}

	/** The locales with a data/lang/<lc>.properties file, English first. */
	public static ArrayList<Locale> availableLocales() {
		ArrayList<Locale> ls = new ArrayList<Locale>();
		ls.add(Locale.ENGLISH);
		File[] fs = langDir().listFiles();
		if (fs != null) {
			for (File f : fs) {
				String n = f.getName();
				if (n.endsWith(".properties") && !n.equals("en.properties")) {
					ls.add(fromFileCode(n.substring(0, n.length() - ".properties".length())));
				}
			}
		}
		return ls;
	}

	public static void setCurrentLocale(Locale l) {
		currentLocale = l;
		bundle = new MultiResourceBundle(load("en"));
		if (!fileCode(l).equals("en")) {
			bundle.add(load(fileCode(l)));
		}
	}

	private static File langDir() {
		return new File(new File(AGame.getStaticGameDirectory(), "data"), "lang");
	}

	/** data/lang/<lc>_<kind>.txt of language l, or the English one where l has none. */
	static File textFile(Locale l, String kind) {
		File f = new File(langDir(), fileCode(l) + "_" + kind + ".txt");
		return f.exists() ? f : new File(langDir(), "en_" + kind + ".txt");
	}

	/** The bundle of data/lang/<code>.properties, empty if there is none. */
	private static ResourceBundle load(String code) {
		File f = new File(langDir(), code + ".properties");
		try (Reader r = f.exists()
				? new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)
				: new java.io.StringReader("")) {
			return new PropertyResourceBundle(r);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The language files name Japanese, Chinese and Korean jpn, chi and kor. */
	static String fileCode(Locale l) {
		switch (l.getLanguage()) {
			case "ja": return "jpn";
			case "zh": return "chi";
			case "ko": return "kor";
			default: return l.getLanguage();
		}
	}

	static Locale fromFileCode(String code) {
		switch (code) {
			case "jpn": return Locale.JAPANESE;
			case "chi": return Locale.CHINESE;
			case "kor": return Locale.KOREAN;
			default: return new Locale(code);
		}
	}
}

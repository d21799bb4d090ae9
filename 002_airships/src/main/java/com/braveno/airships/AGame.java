package com.braveno.airships;

import com.braveno.catengine.Fount;
import com.braveno.catengine.util.Clr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.io.FileUtils;

/**
 * Static holder of the game-wide fonts, colours, music lists, random sources, directories, name
 * lists and mode flags. GUISetting data fills the size-prefixed fonts and the music lists, and
 * GUIScale.activate() copies the fonts of the chosen scale into the current ones.
 */
public strictfp class AGame {
	// Current fonts, switched by GUIScale.activate().
	public static Fount FOUNT, FOUNT_OUTLINE, BIG_FOUNT, BIG_FOUNT_OUTLINE, BIGGER_FOUNT, HUGE_FOUNT, MAP, MAP_OUTLINE;
	// Per scale {normal, dyslexic}, filled by GUISetting.
	public static Fount[] SMALL_FOUNT, SMALL_FOUNT_OUTLINE, SMALL_BIG_FOUNT, SMALL_BIG_FOUNT_OUTLINE, SMALL_BIGGER_FOUNT, SMALL_MAP, SMALL_MAP_OUTLINE;
	public static Fount[] MEDIUM_FOUNT, MEDIUM_FOUNT_OUTLINE, MEDIUM_BIG_FOUNT, MEDIUM_BIG_FOUNT_OUTLINE, MEDIUM_BIGGER_FOUNT, MEDIUM_MAP, MEDIUM_MAP_OUTLINE;
	public static Fount[] LARGE_FOUNT, LARGE_FOUNT_OUTLINE, LARGE_BIG_FOUNT, LARGE_BIG_FOUNT_OUTLINE, LARGE_BIGGER_FOUNT, LARGE_MAP, LARGE_MAP_OUTLINE;
	public static Fount[] HUGE_FOUNTS, STENCILS;

	public static Clr SKY;
	/** Tint of a placement that is allowed. */
	public static final Clr HIGHLIGHT = new Clr(160, 255, 160, 200);
	/** Tint of a placement that is not allowed. */
	public static final Clr FORBIDDEN = new Clr(255, 90, 90, 200);

	/** No track: the music stops. */
	public static final ArrayList<String> NO_MUSIC = new ArrayList<String>();
	/** The menu screens' music, data/music/menu. */
	public static final ArrayList<String> MENU_MUSIC = new ArrayList<String>(Arrays.asList("menu"));
	// Filled by GUISetting.
	public static ArrayList<String> LOADING_MUSIC = new ArrayList<String>();
	public static ArrayList<String> COMBAT_MUSIC = new ArrayList<String>();
	public static ArrayList<String> STRATEGIC_MUSIC = new ArrayList<String>();
	public static ArrayList<String> EDITOR_MUSIC = new ArrayList<String>();
	public static ArrayList<String> CITY_MUSIC = new ArrayList<String>();

	/** Random source for animations and other effects that need not be reproducible. */
	public static final Random ANIM_R = new Random();

	/** Ship and building names of the language last asked for by getShipName / getBuildingName. */
	public static ArrayList<String> shipNames = new ArrayList<String>();
	public static ArrayList<String> buildingNames = new ArrayList<String>();
	private static ArrayList<String> aiShipNames = new ArrayList<String>();
	private static Locale shipNamesLang, buildingNamesLang, aiShipNamesLang;

	/** One of the given values, picked at random. */
	public static double rnd(double... values) {
		return values[ANIM_R.nextInt(values.length)];
	}

	/**
	 * The seed that makes new Random(seed) continue exactly where r is now. It is read from r's
	 * serialized form, whose last field before the end marker is the internal 48-bit state.
	 */
	public static long getSeed(Random r) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bytes);
			oos.writeObject(r);
			oos.close();
			byte[] b = bytes.toByteArray();
			long state = ByteBuffer.wrap(b, b.length - 9, 8).getLong();
			return state ^ 0x5DEECE66DL;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The writable per-user directory: the system property airships.gameDir, else ~/.airships. */
	public static File getGameDirectory() {
		String p = System.getProperty("airships.gameDir");
		File f = p != null ? new File(p) : new File(System.getProperty("user.home"), ".airships");
		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}

	/** The install directory holding data/: the system property airships.staticDir, else the working directory. */
	public static File getStaticGameDirectory() {
		String p = System.getProperty("airships.staticDir");
		return new File(p != null ? p : System.getProperty("user.dir"));
	}

	public static File getLogFile() {
		return new File(getGameDirectory(), "log.txt");
	}

	/** Removes the characters that are not allowed in file names or that start text markup. */
	public static String makeFileSafe(String s) {
		return s.replaceAll("[\\\\/:*?\"<>|\\[\\]\\p{Cntrl}]", "");
	}

	/** Deletes a directory with its contents, or a plain file; nothing if it doesn't exist. */
	public static void deleteDir(File f) {
		try {
			if (f.exists()) { FileUtils.forceDelete(f); }
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Copies STATIC/from into USER/to, replacing files of the same name. */
	public static void copyStatic(String from, String to) throws IOException {
		File src = new File(getStaticGameDirectory(), from);
		if (src.exists()) {
			FileUtils.copyDirectory(src, new File(getGameDirectory(), to));
		}
	}

	/** Copies the files of STATIC/from that USER/to lacks, keeping the user's files. */
	public static void overlayStatic(String from, String to) throws IOException {
		overlay(new File(getStaticGameDirectory(), from), new File(getGameDirectory(), to));
	}

	private static void overlay(File src, File dst) throws IOException {
		if (!src.exists()) { return; }
		if (src.isDirectory()) {
			dst.mkdirs();
			for (File f : src.listFiles()) {
				overlay(f, new File(dst, f.getName()));
			}
		} else if (!dst.exists()) {
			FileUtils.copyFile(src, dst);
		}
	}

	/** Trims the tags and drops empty and repeated ones. */
	public static String[] normalizeTags(String[] tags) {
		LinkedHashSet<String> s = new LinkedHashSet<String>();
		for (String t : tags) {
			t = t.trim();
			if (!t.isEmpty()) { s.add(t); }
		}
		return s.toArray(new String[0]);
	}

	/** Loads the ship names of lang into shipNames and returns one at random. */
	public static String getShipName(Locale lang, Random r) {
		if (!lang.equals(shipNamesLang)) {
			shipNames = loadNames(lang, "airship_names");
			shipNamesLang = lang;
		}
		return shipNames.get(r.nextInt(shipNames.size()));
	}

	public static String getAIShipName(Locale lang, Random r) {
		if (!lang.equals(aiShipNamesLang)) {
			aiShipNames = loadNames(lang, "ai_airship_names");
			aiShipNamesLang = lang;
		}
		return aiShipNames.get(r.nextInt(aiShipNames.size()));
	}

	/** Loads the building names of lang into buildingNames and returns one at random. */
	public static String getBuildingName(Locale lang, Random r) {
		if (!lang.equals(buildingNamesLang)) {
			buildingNames = loadNames(lang, "building_names");
			buildingNamesLang = lang;
		}
		return buildingNames.get(r.nextInt(buildingNames.size()));
	}

	/** The non-empty lines of data/lang/<lc>_<kind>.txt, falling back to English. */
	private static ArrayList<String> loadNames(Locale lang, String kind) {
		try {
			ArrayList<String> names = new ArrayList<String>();
			for (String l : FileUtils.readLines(Lang.textFile(lang, kind), "UTF-8")) {
				if (!l.trim().isEmpty()) { names.add(l.trim()); }
			}
			return names;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Whether this is the demo edition; nothing in this source builds one, so it is the full game. */
	public static boolean isDemo() {
		return false;
	}

	/** The system property airships.debug. */
	public static boolean isDebug() {
		return Boolean.getBoolean("airships.debug");
	}

	/** Kiosk mode, the system property airships.attractMode. */
	public static boolean useAttractMode() {
		return Boolean.getBoolean("airships.attractMode");
	}

	/** The system property writechecksum: LoadingScreen then rewrites data/checksum. */
	public static boolean doWritechecksum() {
		return Boolean.getBoolean("writechecksum");
	}
}

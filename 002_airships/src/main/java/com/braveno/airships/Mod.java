package com.braveno.airships;

import com.braveno.catengine.Input;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.newdawn.slick.Image;

/**
 * A mod: a folder holding info.json, found in USER/mods (local mods) and USER/steam/mods
 * (subscribed ones). Its data folders are named like the base data folders
 * (<SimpleClassName>/*.json, images/, fontmetrics/, ...). Whether a mod is enabled is kept in
 * the pref mod_enabled_<first 20 chars of id>; which mods are loaded right now is decided by
 * the last LoadProcess.
 */
public strictfp class Mod {
	/** One step of loading is done per doLoad call so that a progress bar can be drawn. */
	public static strictfp class LoadProcess {
		public boolean disableAllMods = false;
		private final boolean preloadGraphics;
		private final LoadProgress progress = new LoadProgress();
		private ArrayList<Mod> toLoad = null;
		private int typeIndex = 0;
		private boolean finished = false;

		public LoadProcess() {
			this(false);
		}

		public LoadProcess(boolean preloadGraphics) {
			this.preloadGraphics = preloadGraphics;
		}

		/**
		 * Does the next step and reports the progress. The first step finds the mods, then each
		 * loadable type is one step. If a mod had errors, it is marked as failed and loading
		 * starts over without it. Loading fails when the base data has errors.
		 */
		public LoadProgress doLoad(Input in) {
			if (progress.complete) {
				return progress;
			}
			try {
				if (toLoad == null) {
					refreshMods();
					for (Mod m : mods) {
						m.loadLogo();
					}
					toLoad = modsToLoad(disableAllMods);
					for (Mod m : toLoad) {
						m.loadFailed = false;
						m.loadLog = null;
					}
					startPass();
					progress.desc = Lang._t("Loading_x", typeName(0));
					return progress;
				}
				if (typeIndex < Loadable.LOADABLES.size()) {
					Class c = Loadable.LOADABLES.get(typeIndex);
					ArrayList<Mod> failed = Loadable.loadType(c, toLoad);
					typeIndex++;
					progress.progress++;
					if (!failed.isEmpty()) {
						for (Mod m : failed) {
							m.loadFailed = true;
							toLoad.remove(m);
						}
						startPass();
					}
					progress.desc = Lang._t("Loading_x", typeIndex < Loadable.LOADABLES.size() ? typeName(typeIndex) : "...");
					return progress;
				}
				if (!finished) {
					finished = true;
					setLoaded(toLoad);
					boolean failed = false;
					for (Class c : Loadable.LOADABLES) {
						if (!Loadable.getErrors(c).isEmpty()) {
							failed = true;
						}
					}
					if (!failed) {
						try {
							Loadable.finish();
						} catch (RuntimeException e) {
							Loadable.errorLogs.get(ModuleType.class).add("finish: " + e);
							failed = true;
						}
					}
					if (!failed && AirshipGame.instance != null && AirshipGame.instance.currentGUIScale != null) {
						AirshipGame.instance.currentGUIScale.activate();
					}
					progress.failed = failed;
					progress.progress++;
					if (failed || !preloadGraphics) {
						progress.complete = true;
					}
					return progress;
				}
				// A sheet that cannot be loaded now is only logged; drawing it reports the problem.
				for (SpritesheetBundle ssb : Loadable.all(SpritesheetBundle.class)) {
					try {
						SpriteUtils.loadImage(ssb.name + Appearance.currentPostfix);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
				progress.progress++;
				progress.complete = true;
				return progress;
			} catch (RuntimeException e) {
				e.printStackTrace();
				Class c = Loadable.LOADABLES.get(StrictMath.min(typeIndex, Loadable.LOADABLES.size() - 1));
				if (!Loadable.errorLogs.containsKey(c)) {
					Loadable.errorLogs.put(c, new ArrayList<String>());
				}
				Loadable.errorLogs.get(c).add(e.toString());
				progress.desc = e.toString();
				progress.failed = true;
				progress.complete = true;
				return progress;
			}
		}

		private void startPass() {
			Loadable.clear();
			typeIndex = 0;
			progress.totalSteps = progress.progress + Loadable.LOADABLES.size() + 1 + (preloadGraphics ? 1 : 0);
		}

		private static String typeName(int i) {
			return Loadable.LOADABLES.get(i).getSimpleName();
		}
	}

	/** The state of a LoadProcess after a doLoad call. */
	public static strictfp class LoadProgress {
		public boolean complete = false;
		public boolean failed = false;
		public String desc = "...";
		public int progress = 0;
		public int totalSteps = 1;
	}

	/** All mods found by the last refreshMods(), local ones first, each group by folder name. */
	public static final ArrayList<Mod> mods = new ArrayList<Mod>();
	/** When not null, the ids of the mods to load instead of the enabled ones. */
	public static ArrayList<String> overriddenEnabledModIds = null;
	/** When not null, with the overridden ids: the content (checksum) wanted for an id. */
	private static HashMap<String, Long> overriddenChecksums = null;
	/** The mods the last completed load included. */
	private static final ArrayList<Mod> enabledMods = new ArrayList<Mod>();

	public final File dir;
	/** False for mods subscribed through Steam. */
	public final boolean isLocal;
	public String id;
	public final HashMap<Locale, String> name = new HashMap<Locale, String>();
	public final HashMap<Locale, String> description = new HashMap<Locale, String>();
	public final ArrayList<String> tags = new ArrayList<String>();
	public Image logo = null;
	public boolean loadInfoFailed = false;
	public String infoLog = null;
	public boolean loadFailed = false;
	public String loadLog = null;
	public boolean buildFailed = false;
	public String buildLog = null;
	/** Another mod with the same id, which is used instead of this one: the earlier one, unless only this one has the wanted content. */
	public Mod preemptedBy = null;
	private final ArrayList<String> warnings = new ArrayList<String>();
	private Long cachedChecksum = null;
	private boolean logoLoaded = false;

	private Mod(File dir, boolean isLocal) {
		this.dir = dir;
		this.isLocal = isLocal;
	}

	/** Reads info.json: id, name and description (a text or an object of language tag to text) and tags. */
	private void loadInfo() {
		name.clear();
		description.clear();
		tags.clear();
		warnings.clear();
		loadInfoFailed = false;
		infoLog = null;
		preemptedBy = null;
		cachedChecksum = null;
		id = dir.getName();
		try {
			JSONObject o = new JSONObject(FileUtils.readFileToString(new File(dir, "info.json"), "UTF-8"));
			id = o.getString("id");
			readTexts(o.opt("name"), name);
			readTexts(o.opt("description"), description);
			JSONArray ta = o.optJSONArray("tags");
			if (ta != null) {
				for (int i = 0; i < ta.length(); i++) {
					tags.add(ta.getString(i));
				}
			}
			if (name.isEmpty()) {
				warnings.add("info.json has no name.");
			}
		} catch (Exception e) {
			loadInfoFailed = true;
			infoLog = e.toString();
		}
	}

	private void readTexts(Object v, HashMap<Locale, String> into) {
		if (v instanceof String) {
			into.put(Locale.ENGLISH, (String) v);
		} else if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			for (String k : o.keySet()) {
				try {
					into.put(new Locale.Builder().setLanguageTag(k).build(), o.getString(k));
				} catch (IllformedLocaleException e) {
					warnings.add("Unknown language " + k + ".");
				}
			}
		}
	}

	private void loadLogo() {
		if (logoLoaded) {
			return;
		}
		logoLoaded = true;
		File f = new File(dir, "logo.png");
		if (!f.exists()) {
			return;
		}
		try {
			logo = new Image(f.getAbsolutePath());
		} catch (Exception e) {
			warnings.add("Unable to load logo.png: " + e.getMessage());
		}
	}

	void addLoadErrors(List<String> errors) {
		StringBuilder sb = new StringBuilder(loadLog == null ? "" : loadLog + "\n");
		for (String e : errors) {
			sb.append(e).append("\n");
		}
		loadLog = sb.toString().trim();
	}

	/** Finds the mod folders again. Mod objects of folders found before are kept. */
	public static void refreshMods() {
		HashMap<File, Mod> old = new HashMap<File, Mod>();
		for (Mod m : mods) {
			old.put(m.dir, m);
		}
		mods.clear();
		File user = AGame.getGameDirectory();
		scan(new File(user, "mods"), true, old);
		scan(new File(new File(user, "steam"), "mods"), false, old);
		// Mods handed over by another player of a multiplayer game only count while that game's mods are loaded.
		if (overriddenEnabledModIds != null) {
			scan(cacheDir(), false, old);
		}
		for (int i = 0; i < mods.size(); i++) {
			Mod m = mods.get(i);
			if (m.loadInfoFailed) {
				continue;
			}
			for (int j = 0; j < i; j++) {
				Mod m2 = mods.get(j);
				if (!m2.loadInfoFailed && m2.preemptedBy == null && m2.id.equals(m.id)) {
					if (m.hasWantedContent() && !m2.hasWantedContent()) { m2.preemptedBy = m; } else { m.preemptedBy = m2; }
					break;
				}
			}
		}
		enabledMods.retainAll(mods);
	}

	private static void scan(File folder, boolean isLocal, HashMap<File, Mod> old) {
		File[] fs = folder.listFiles();
		if (fs == null) {
			return;
		}
		ArrayList<File> dirs = new ArrayList<File>();
		for (File f : fs) {
			if (f.isDirectory() && new File(f, "info.json").exists()) {
				dirs.add(f);
			}
		}
		dirs.sort((a, b) -> a.getName().compareTo(b.getName()));
		for (File d : dirs) {
			Mod m = old.get(d);
			if (m == null || m.isLocal != isLocal) {
				m = new Mod(d, isLocal);
			}
			m.loadInfo();
			mods.add(m);
		}
	}

	/** Records the mods a completed load included. */
	static void setLoaded(List<Mod> loaded) {
		enabledMods.clear();
		enabledMods.addAll(loaded);
	}

	/** The mods a load should include, in the order of mods. */
	static ArrayList<Mod> modsToLoad(boolean disableAll) {
		ArrayList<Mod> l = new ArrayList<Mod>();
		if (disableAll) {
			return l;
		}
		if (overriddenEnabledModIds != null) {
			for (String id : overriddenEnabledModIds) {
				Mod m = getById(id);
				if (m != null && !l.contains(m)) {
					l.add(m);
				}
			}
			return l;
		}
		for (Mod m : getAvailableMods()) {
			if (m.isPermanentlyEnabled()) {
				l.add(m);
			}
		}
		return l;
	}

	/** The mods that can be enabled: info read and not preempted by another mod with the same id. */
	public static ArrayList<Mod> getAvailableMods() {
		ArrayList<Mod> l = new ArrayList<Mod>();
		for (Mod m : mods) {
			if (!m.loadInfoFailed && m.preemptedBy == null) {
				l.add(m);
			}
		}
		return l;
	}

	/** The mods the last load included, as a new list. */
	public static ArrayList<Mod> getEnabledMods() {
		return new ArrayList<Mod>(enabledMods);
	}

	/** The available mod with this id, or null. */
	public static Mod getById(String id) {
		for (Mod m : getAvailableMods()) {
			if (m.id.equals(id)) {
				return m;
			}
		}
		return null;
	}

	/** Whether the mod with this id is present with exactly this content. */
	public static boolean isAvailable(String id, long checksum) {
		Mod m = getById(id);
		return m != null && m.getCachedChecksum() == checksum;
	}

	/** Where mods handed over in multiplayer are kept: a folder per mod id and checksum. */
	public static File cacheDir() {
		return new File(AGame.getGameDirectory(), "modcache");
	}

	/** Whether a mod with this id and content was handed over before. */
	public static boolean isCached(String id, long checksum) {
		return new File(new File(cacheDir(), id + "_" + checksum), "info.json").exists();
	}

	public static boolean isLocalPresentWithName(String name) {
		for (Mod m : mods) {
			if (m.isLocal && !m.loadInfoFailed && m.getIdeallyEnglishName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes the next loads use exactly the mods with these ids (null: the enabled ones again).
	 * Checksums, if not null, name the content wanted for an id, so that a mod handed over in
	 * multiplayer is used rather than another with its id.
	 */
	public static void overrideModsToLoad(ArrayList<String> ids, HashMap<String, Long> checksums) {
		overriddenEnabledModIds = ids;
		overriddenChecksums = checksums;
	}

	private boolean hasWantedContent() {
		Long wanted = overriddenChecksums == null ? null : overriddenChecksums.get(id);
		return wanted != null && getCachedChecksum() == wanted;
	}

	public static boolean areModsToLoadOverridden() {
		return overriddenEnabledModIds != null;
	}

	private String prefKey() {
		return "mod_enabled_" + id.substring(0, StrictMath.min(id.length(), 20));
	}

	public boolean isPermanentlyEnabled() {
		return AirshipGame.PREFS.getBoolean(prefKey(), true);
	}

	public void setPermanentlyEnabled(boolean enabled) {
		AirshipGame.PREFS.putBoolean(prefKey(), enabled);
		AirshipGame.PREFS.save();
	}

	/** Whether the last load included this mod. */
	public boolean isCurrentlyEnabled() {
		return enabledMods.contains(this);
	}

	/** Whether the mod can be loaded: its info was read and no other mod preempts it. */
	public boolean isAvailable() {
		return !loadInfoFailed && preemptedBy == null;
	}

	private static String text(HashMap<Locale, String> texts, Locale l) {
		if (texts.containsKey(l)) {
			return texts.get(l);
		}
		for (Locale l2 : texts.keySet()) {
			if (l2.getLanguage().equals(l.getLanguage())) {
				return texts.get(l2);
			}
		}
		return null;
	}

	private static String ideallyEnglish(HashMap<Locale, String> texts) {
		String s = text(texts, Locale.ENGLISH);
		if (s == null && !texts.isEmpty()) {
			s = texts.values().iterator().next();
		}
		return s;
	}

	/** The name in the current language, else in English, else in any language, else the id. */
	public String getName() {
		String s = text(name, Lang.currentLocale);
		if (s == null) {
			s = ideallyEnglish(name);
		}
		return s == null ? id : s;
	}

	public String getIdeallyEnglishName() {
		String s = ideallyEnglish(name);
		return s == null ? id : s;
	}

	public String getIdeallyEnglishDescription() {
		String s = ideallyEnglish(description);
		return s == null ? "" : s;
	}

	/** Problems found in info.json and the logo, one per line; empty if none. */
	public String getWarnings() {
		return String.join("\n", warnings);
	}

	/**
	 * A checksum over the mod's files (paths and bytes, in path order), computed on first use
	 * and kept until the mod's info is read again.
	 */
	public long getCachedChecksum() {
		if (cachedChecksum == null) {
			ArrayList<String> paths = new ArrayList<String>();
			collect(dir, "", paths);
			paths.sort(null);
			long sum = 17;
			for (String p : paths) {
				for (byte b : p.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
					sum = sum * 31 + b;
				}
				try {
					for (byte b : FileUtils.readFileToByteArray(new File(dir, p))) {
						sum = sum * 31 + b;
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			cachedChecksum = sum;
		}
		return cachedChecksum;
	}

	private static void collect(File f, String prefix, ArrayList<String> into) {
		File[] fs = f.listFiles();
		if (fs == null) {
			return;
		}
		for (File c : fs) {
			if (c.isDirectory()) {
				collect(c, prefix + c.getName() + "/", into);
			} else {
				into.add(prefix + c.getName());
			}
		}
	}

	/** The mod's sprite sheet bundles whose derived images GenerateDeriveds makes (those with a bump map). */
	private ArrayList<SpritesheetBundle> bakedBundles() {
		ArrayList<SpritesheetBundle> l = new ArrayList<SpritesheetBundle>();
		for (SpritesheetBundle ssb : Loadable.all(SpritesheetBundle.class)) {
			if (ssb.sourceMod == this && ssb.bump != null) {
				l.add(ssb);
			}
		}
		return l;
	}

	/**
	 * Whether a derived image of one of the mod's bundles (see GenerateDeriveds) is missing from
	 * its images folder, or older than the sheet, bump map or fragment map it is made from.
	 */
	public boolean needsGenerateDerivedData() {
		File imgs = new File(dir, "images");
		for (SpritesheetBundle ssb : bakedBundles()) {
			long newest = 0;
			for (String src : new String[] {ssb.name, ssb.bump, ssb.fragments}) {
				if (src != null) {
					newest = StrictMath.max(newest, new File(imgs, src + ".png").lastModified());
				}
			}
			ArrayList<String> derived = new ArrayList<String>();
			derived.add(ssb.name + "BLUEPRINT");
			for (TimeOfDay tod : TimeOfDay.getOriginals()) {
				derived.add(ssb.name + tod.name);
				if (ssb.fragments != null) {
					derived.add(ssb.name + "DAMAGED" + tod.name);
				}
			}
			if (ssb.fragments != null) {
				derived.addAll(Arrays.asList(ssb.name + "FRAGMENTS", ssb.bump + "FRAGMENTS", ssb.name + "DAMAGED", ssb.bump + "DAMAGED"));
			}
			for (String d : derived) {
				File f = new File(imgs, d + ".png");
				if (!f.exists() || f.lastModified() < newest) {
					return true;
				}
			}
		}
		return false;
	}

	/** Makes the derived images of the mod's bundles, and its fragments.txt, in its images folder. */
	public void regenerateDerivedData(Input in) {
		File imgs = new File(dir, "images");
		StringBuilder mapping = new StringBuilder();
		try {
			for (SpritesheetBundle ssb : bakedBundles()) {
				mapping.append(GenerateDeriveds.bake(ssb, imgs));
			}
			FileUtils.writeStringToFile(new File(imgs, "fragments.txt"), mapping.toString(), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException("Unable to generate the graphics of mod " + id + ": " + e.getMessage(), e);
		}
		ModuleType.FragmentImg.clearMappings();
	}

	@Override
	public String toString() {
		return id;
	}
}

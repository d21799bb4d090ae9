package com.braveno.airships;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A named piece of game data. Each loadable type X is read from the files
 * STATIC/data/X/*.json (each file a JSON array of objects) and then from the same folder
 * X/ inside every enabled mod, in that order. Every entry is built through the type's
 * X(JSONObject) constructor; an entry with the name of an earlier one replaces it in place.
 * An entry that fails is logged in errorLogs under its type and skipped.
 */
public abstract strictfp class Loadable {
	/** Thrown by ofName when no entry of the type has the name. */
	public static strictfp class NotFoundException extends RuntimeException {
		public NotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * Every loadable type, in load order. A type may only refer by name to the types above it:
	 * for example BackdropType collects the Backdrops already loaded, and ModuleType must be
	 * complete before ShipwideModifier.finish().
	 */
	public static final ArrayList<Class> LOADABLES = new ArrayList<Class>(Arrays.<Class>asList(
		GameSetting.class,
		GUISetting.class,
		EmpireStat.class,
		MiscCombatSound.class,
		SpritesheetBundle.class,
		TimeOfDay.class,
		ParticleType.class,
		GenericFragment.class,
		AnimationBundle.class,
		BodyPlan.class,
		AnimationAppearance.class,
		CrewType.class,
		Bonus.class,
		ModuleCategory.class,
		DecalCategory.class,
		ArmourType.class,
		ModuleType.class,
		DecalType.class,
		Substitution.class,
		ConstructionAffinity.class,
		Tech.class,
		LandBlockType.class,
		LandscapeType.class,
		CombatBackgroundFlavor.class,
		Backdrop.class,
		BackdropType.class,
		BackgroundFloatieType.class,
		BirdType.class,
		Charge.class,
		HeraldicStyle.class,
		MonsterNestType.class,
		PortraitMessageType.class,
		CityName.class,
		MapSize.class,
		DifficultyLevel.class,
		SeaLevelSetting.class,
		MonsterSetting.class,
		TechSpeedSetting.class,
		ResearchSpeed.class,
		LoadingQuote.class,
		ConstructionStrategy.class
	));

	/**
	 * Per type, the errors of the last load: no list means the type was not loaded, an empty
	 * list that it loaded without error.
	 */
	public static final HashMap<Class, ArrayList<String>> errorLogs = new HashMap<Class, ArrayList<String>>();

	private static final HashMap<Class, ArrayList<Loadable>> loaded = new HashMap<Class, ArrayList<Loadable>>();
	private static final HashMap<Class, HashMap<String, Loadable>> byName = new HashMap<Class, HashMap<String, Loadable>>();
	/** The mod whose files are being read, or null for the base data. */
	private static Mod loadingMod = null;
	/** Every type is loaded and finished: false from clear() until finish() (while the data is loaded again). */
	static boolean complete = false;

	public final String name;
	/** The mod the entry comes from, null for the base data. */
	public final Mod mod;

	public Loadable(String name) {
		this.name = name;
		this.mod = loadingMod;
	}

	/** All entries of type c in load order; empty if none are loaded. */
	public static <T> ArrayList<T> all(Class<T> c) {
		ArrayList<Loadable> l = loaded.get(c);
		if (l == null) {
			return new ArrayList<T>();
		}
		return (ArrayList<T>) l;
	}

	public static <T> T ofName(Class<T> c, String name) {
		HashMap<String, Loadable> m = byName.get(c);
		Loadable l = m == null ? null : m.get(name);
		if (l == null) {
			throw new NotFoundException("No " + c.getSimpleName() + " named " + name);
		}
		return (T) l;
	}

	public static boolean hasOfName(Class c, String name) {
		HashMap<String, Loadable> m = byName.get(c);
		return m != null && m.containsKey(name);
	}

	/** The errors logged for type c in the last load; empty if there were none. */
	public static Collection<String> getErrors(Class c) {
		ArrayList<String> l = errorLogs.get(c);
		return l == null ? new ArrayList<String>() : l;
	}

	/** The mod whose data is being read right now, null while the base data is read. */
	static Mod loadingMod() {
		return loadingMod;
	}

	/**
	 * Loads every type from the base data and then from the enabled mods (or the overriding
	 * list, see Mod.overrideModsToLoad), in one go. A mod with an error in one of its entries is
	 * marked as failed and everything is loaded again without it. Errors in the base data are
	 * only logged.
	 */
	public static void load() {
		Mod.refreshMods();
		ArrayList<Mod> mods = Mod.modsToLoad(false);
		for (Mod m : mods) {
			m.loadFailed = false;
			m.loadLog = null;
		}
		boolean again = true;
		while (again) {
			again = false;
			clear();
			for (Class c : LOADABLES) {
				for (Mod m : loadType(c, mods)) {
					m.loadFailed = true;
					mods.remove(m);
					again = true;
				}
			}
		}
		Mod.setLoaded(mods);
		finish();
	}

	/** Forgets all loaded entries and error logs. */
	static void clear() {
		ModuleType.FragmentImg.clearMappings();
		loaded.clear();
		byName.clear();
		errorLogs.clear();
		complete = false;
	}

	/**
	 * Loads type c from the base data and then from each of mods. Returns the mods that had an
	 * error in one of their entries; their errors go to the mod's load log, not to errorLogs.
	 */
	static ArrayList<Mod> loadType(Class c, List<Mod> mods) {
		ArrayList<Mod> failedMods = new ArrayList<Mod>();
		ArrayList<String> log = new ArrayList<String>();
		errorLogs.put(c, log);
		loaded.put(c, new ArrayList<Loadable>());
		byName.put(c, new HashMap<String, Loadable>());
		loadingMod = null;
		loadFolder(c, new File(new File(AGame.getStaticGameDirectory(), "data"), c.getSimpleName()), log);
		for (Mod m : mods) {
			ArrayList<String> modLog = new ArrayList<String>();
			loadingMod = m;
			loadFolder(c, new File(m.dir, c.getSimpleName()), modLog);
			if (!modLog.isEmpty()) {
				m.addLoadErrors(modLog);
				failedMods.add(m);
			}
		}
		loadingMod = null;
		return failedMods;
	}

	/** Runs what needs all types loaded. */
	static void finish() {
		ModuleType.finish();
		ShipwideModifier.finish();
		Tech.finish();
		TimeOfDay.finish();
		CombatBackgroundFlavor.finish();
		SettingsScreen.postLoad();
		complete = true;
	}

	private static List<File> jsonFiles(File dir) {
		ArrayList<File> l = new ArrayList<File>();
		File[] fs = dir.listFiles();
		if (fs == null) {
			return l;
		}
		for (File f : fs) {
			if (f.isFile() && f.getName().endsWith(".json")) {
				l.add(f);
			}
		}
		l.sort((a, b) -> a.getName().compareTo(b.getName()));
		return l;
	}

	private static void loadFolder(Class c, File dir, ArrayList<String> log) {
		List<File> files = jsonFiles(dir);
		if (files.isEmpty()) {
			return;
		}
		Constructor con;
		try {
			con = c.getConstructor(JSONObject.class);
		} catch (NoSuchMethodException e) {
			log.add(c.getSimpleName() + " has no JSON constructor.");
			return;
		}
		ArrayList<Loadable> l = loaded.get(c);
		HashMap<String, Loadable> m = byName.get(c);
		for (File f : files) {
			JSONArray a;
			try {
				a = new JSONArray(FileUtils.readFileToString(f, "UTF-8"));
			} catch (Exception e) {
				log.add(f.getPath() + ": " + e.getMessage());
				continue;
			}
			for (int i = 0; i < a.length(); i++) {
				try {
					Loadable entry = (Loadable) con.newInstance(a.getJSONObject(i));
					Loadable old = m.get(entry.name);
					if (old != null) {
						l.set(l.indexOf(old), entry);
					} else {
						l.add(entry);
					}
					m.put(entry.name, entry);
				} catch (Throwable t) {
					Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
					String what = a.opt(i) instanceof JSONObject ? ((JSONObject) a.get(i)).optString("name", "#" + i) : "#" + i;
					log.add(f.getPath() + ": " + what + ": " + cause);
				}
			}
		}
	}

	/**
	 * A checksum over the bytes of the base data files of all loadable types, taken in the
	 * order of their paths relative to the data folder. The same files give the same value.
	 */
	public static long getDataChecksum() {
		File data = new File(AGame.getStaticGameDirectory(), "data");
		ArrayList<String> paths = new ArrayList<String>();
		for (Class c : LOADABLES) {
			for (File f : jsonFiles(new File(data, c.getSimpleName()))) {
				paths.add(c.getSimpleName() + "/" + f.getName());
			}
		}
		paths.sort(null);
		long sum = 17;
		for (String p : paths) {
			for (byte b : p.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
				sum = sum * 31 + b;
			}
			byte[] bytes;
			try {
				bytes = FileUtils.readFileToByteArray(new File(data, p));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			for (byte b : bytes) {
				sum = sum * 31 + b;
			}
		}
		return sum;
	}
}

/*
 * Keeps a mission sequence's per-locale name and description, tags, required mod IDs and ordered
 * missions, and reads and writes them as JSON in `dir`. `save` writes the header with
 * `numMissions`, then each mission's files named by its list index. `loadMetadata` reads that
 * count back and rebuilds `Mission` objects from the same index-based paths, but reads none of
 * their contents. Each mission is then loaded in two separate steps, `loadMetadata` and
 * `loadCombat`. Each step records a success flag and the exception instead of throwing. The text
 * getters fall back from the preferred locale to English and then to a default.
 */
package com.braveno.airships;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A series of missions, stored in a directory as a header file plus a meta and a combat file per mission.
 */
public class MissionSequence {
	public static final String UGC_PREFIX = "MISSIONSEQ";
	public static final String HEADER_FILE = "missions_info.json";

	/**
	 * Written to the header. Loading defaults it to true when the key is absent, so only an
	 * explicit false marks the sequence unplayable. When false, `getDescriptionAndMods` appends a
	 * warning.
	 */
	public boolean playableHeader;

	public final HashMap<Locale, String> name;
	public final HashMap<Locale, String> description;
	public final ArrayList<String> tags;
	public final ArrayList<String> modIDs;
	public final ArrayList<Mission> missions;

	public boolean isLocal;
	/**
	 * Set together with `loadError` only by `loadMetadata`: true with a null error on success,
	 * false with the caught exception on failure.
	 */
	public boolean loaded;
	public Exception loadError;
	public File dir;

	public MissionSequence(boolean isLocal, File dir) {
		playableHeader = true;
		name = new HashMap<>();
		description = new HashMap<>();
		tags = new ArrayList<>();
		modIDs = new ArrayList<>();
		missions = new ArrayList<>();
		
		this.isLocal = isLocal;
		this.dir = dir;
	}

	/**
	 * Switches the sequence to local and re-targets `dir` before writing, so later `save` calls
	 * write to the new directory.
	 */
	public void saveTo(File dir) throws IOException {
		isLocal = true;
		this.dir = dir;
		save();
	}
	
	/**
	 * Compares `modIDs` with the enabled mods as sets, using `containsAll` both ways, so order and
	 * duplicates don't matter. Example: [a,b] against enabled [b,a] gives false; [a] against
	 * enabled [a,b] gives true.
	 */
	public boolean requiresModReload() {
		ArrayList<String> enabledModIDs = new ArrayList<>();
		for (Mod m : Mod.getEnabledMods()) {
			enabledModIDs.add(m.id);
		}
		return
				!modIDs.containsAll(enabledModIDs)
				|| !enabledModIDs.containsAll(modIDs);
	}
	
	/**
	 * An empty `modIDs` list returns true. One ID that doesn't resolve or whose mod is unavailable
	 * makes the result false.
	 */
	public boolean modsAreAvailable() {
		for (String id : modIDs) {
			Mod m = Mod.getById(id);
			if (m == null || !m.isAvailable()) return false;
		}
		return true;
	}

	/**
	 * Every mission's `combat` must be set, because `Mission.save` serializes it.
	 */
	public void save() throws IOException {
		JSONObject o = new JSONObject();
		JSONObject nameO = new JSONObject();
		o.put("playableHeader", playableHeader);
		o.put("name", nameO);
		for (Locale l : name.keySet()) {
			nameO.put(l.toLanguageTag(), name.get(l));
		}
		JSONObject descO = new JSONObject();
		o.put("description", descO);
		for (Locale l : description.keySet()) {
			descO.put(l.toLanguageTag(), description.get(l));
		}
		JSONArray a = new JSONArray();
		for (String t : tags) {
			a.put(t);
		}
		o.put("tags", a);
		a = new JSONArray();
		for (String id : modIDs) {
			a.put(id);
		}
		o.put("modIDs", a);
		// `loadMetadata` derives the mission file names from this count alone, so it must match
		// the number of mission files written below.
		o.put("numMissions", missions.size());
		FileUtils.writeStringToFile(new File(dir, HEADER_FILE), o.toString(4), "UTF-8");

		// The file index comes from list position, so reordering `missions` renames which files
		// each mission is saved to.
		int i = 0;
		for (Mission m : missions) {
			m.saveTo(new File(dir, "mission_" + i + "_meta.json"), new File(dir, "mission_" + i + "_combat.json"));
			i++;
		}
	}

	/**
	 * Any missing required key (`name`, `description`, `tags`, `modIDs`, `numMissions`) throws, is
	 * caught and returns false. Collections cleared before the failing key stay cleared.
	 */
	public boolean loadMetadata() {
		try {
			JSONObject o = new JSONObject(FileUtils.readFileToString(new File(dir, HEADER_FILE), "UTF-8"));
			
			playableHeader = o.optBoolean("playableHeader", true);
			
			name.clear();
			JSONObject nameO = o.getJSONObject("name");
			for (String k : nameO.keySet()) {
				// A single locale entry that fails to parse is skipped without aborting the whole
				// load.
				try {
					Locale l = Locale.forLanguageTag(k);
					name.put(l, nameO.getString(k));
				} catch (Exception e) {}
			}
			
			description.clear();
			JSONObject descriptionO = o.getJSONObject("description");
			for (String k : descriptionO.keySet()) {
				try {
					Locale l = Locale.forLanguageTag(k);
					description.put(l, descriptionO.getString(k));
				} catch (Exception e) {}
			}
			
			tags.clear();
			JSONArray tagsA = o.getJSONArray("tags");
			for (int i = 0; i < tagsA.length(); i++) {
				tags.add(tagsA.getString(i));
			}
			
			modIDs.clear();
			JSONArray modsIDsA = o.getJSONArray("modIDs");
			for (int i = 0; i < modsIDsA.length(); i++) {
				modIDs.add(modsIDsA.getString(i));
			}
			
			// Missions are created with file paths only; callers must still call each mission's
			// `loadMetadata` and `loadCombat`.
			int numMissions = o.getInt("numMissions");
			missions.clear();
			for (int i = 0; i < numMissions; i++) {
				missions.add(new Mission(new File(dir, "mission_" + i + "_meta.json"), new File(dir, "mission_" + i + "_combat.json")));
			}
			
			loaded = true;
			loadError = null;
		} catch (Exception e) {
			e.printStackTrace();
			loadError = e;
			loaded = false;
		}
		return loaded;
	}
	
	/**
	 * Locale.ENGLISH is plain "en", so a key such as "en-US" doesn't match it. Without English,
	 * the name whose language tag sorts first is used: {de, fr} yields the "de" name. With no
	 * names at all, the directory name is returned.
	 */
	public String getIdeallyEnglishName() {
		if (name.containsKey(Locale.ENGLISH)) return name.get(Locale.ENGLISH);
		if (!name.isEmpty()) {
			ArrayList<Locale> ls = new ArrayList<>(name.keySet());
			Collections.sort(ls, new Comparator<Locale>() {
				@Override
				public int compare(Locale t, Locale t1) {
					return t.toLanguageTag().compareTo(t1.toLanguageTag());
				}
			});
			return name.get(ls.get(0));
		}
		return dir.getName();
	}
	
	

	/**
	 * Same selection as `getIdeallyEnglishName`, but an empty map yields "".
	 */
	public String getIdeallyEnglishDescription() {
		if (description.containsKey(Locale.ENGLISH)) return description.get(Locale.ENGLISH);
		if (!description.isEmpty()) {
			ArrayList<Locale> ls = new ArrayList<>(description.keySet());
			Collections.sort(ls, new Comparator<Locale>() {
				@Override
				public int compare(Locale t, Locale t1) {
					return t.toLanguageTag().compareTo(t1.toLanguageTag());
				}
			});
			return description.get(ls.get(0));
		}
		return "";
	}

	/**
	 * Appends a "Mods" line listing each ID's mod name, comma-separated. An unresolved ID is
	 * written raw between MyDraw.ERROR_C and "[]".
	 */
	public String getIdeallyEnglishDescriptionAndMods() {
		StringBuilder sb = new StringBuilder(getIdeallyEnglishDescription());
		if (!modIDs.isEmpty()) {
			sb.append("\n\n").append(Lang._t("Mods")).append(": ");
			boolean first = true;
			for (String id : modIDs) {
				if (!first) { sb.append(", "); }
				first = false;
				Mod m = Mod.getById(id);
				if (m == null) { sb.append(MyDraw.ERROR_C).append(id).append("[]"); }
				else { sb.append(m.getName()); }
			}
		}
		return sb.toString();
	}

	/**
	 * Tries the current locale, then English, then the directory name. Unlike
	 * `getIdeallyEnglishName`, it never falls back to other locales.
	 */
	public String getName() {
		return name.containsKey(Lang.currentLocale) ? name.get(Lang.currentLocale) : (name.containsKey(Locale.ENGLISH) ? name.get(Locale.ENGLISH) : dir.getName());
	}

	public String getDescription() {
		return description.containsKey(Lang.currentLocale) ? description.get(Lang.currentLocale) : (description.containsKey(Locale.ENGLISH) ? description.get(Locale.ENGLISH) : "");
	}
	
	/**
	 * Current-locale counterpart of `getIdeallyEnglishDescriptionAndMods`, plus the unplayable
	 * notice when `playableHeader` is false.
	 */
	public String getDescriptionAndMods() {
		StringBuilder sb = new StringBuilder(getDescription());
		if (!modIDs.isEmpty()) {
			sb.append("\n\n").append(Lang._t("Mods")).append(": ");
			boolean first = true;
			for (String id : modIDs) {
				if (!first) { sb.append(", "); }
				first = false;
				Mod m = Mod.getById(id);
				if (m == null) { sb.append(MyDraw.ERROR_C).append(id).append("[]"); }
				else { sb.append(m.getName()); }
			}
		}
		if (!playableHeader) {
			sb.append("\t\t").append(MyDraw.ERROR_C).append(Lang._t("Mission_not_playable_incomplete")).append("[]");
		}
		return sb.toString();
	}

	/**
	 * A single mission: per-slot localized texts, the combat, which side the player controls, the
	 * player budget, the enemy AI level and per-side coats of arms. Its meta and combat data live
	 * in two separate files.
	 */
	public static class Mission {
		public enum TextSlot { intro, victory, defeat }
		/**
		 * The constructor puts a map under every TextSlot, so `texts.get` never returns null for a
		 * slot.
		 */
		public final EnumMap<TextSlot, HashMap<Locale, String>> texts;
		
		public String getText(TextSlot textSlot) {
			HashMap<Locale, String> m = texts.get(textSlot);
			return m.containsKey(Lang.currentLocale) ? m.get(Lang.currentLocale) : (m.containsKey(Locale.ENGLISH) ? m.get(Locale.ENGLISH) : "");
		}

		public Combat combat;
		/**
		 * Index into the combat's sides; `MissionSetupIntent` uses it to find the player's ships.
		 */
		public int playerSideIndex;
		/**
		 * The amount `MissionSetupIntent` lets the player spend on ships added beyond the starting
		 * fleet.
		 */
		public int playerBudget;
		public AIQuality enemyAIQuality;
		public CoatOfArms[] sideArms;
		
		public File metaF;
		public File combatF;
		
		public boolean metaLoaded;
		public Exception metaLoadError;

		public boolean combatLoaded;
		public Exception combatLoadError;
		
		/**
		 * Defaults: player side 0, budget 0, NORMAL AI, and two random "city" coats of arms drawn
		 * from AGame.ANIM_R.
		 */
		public Mission() {
			texts = new EnumMap<>(TextSlot.class);
			for (TextSlot ts : TextSlot.values()) {
				texts.put(ts, new HashMap<Locale, String>());
			}
			playerSideIndex = 0;
			playerBudget = 0;
			enemyAIQuality = AIQuality.NORMAL;
			sideArms = new CoatOfArms[] {
				CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("city")),
				CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("city")),
			};
		}

		public Mission(File metaF, File combatF) {
			this();
			this.metaF = metaF;
			this.combatF = combatF;
		}

		public void saveTo(File metaF, File combatF) throws IOException {
			this.metaF = metaF;
			this.combatF = combatF;
			save();
		}

		/**
		 * The meta file is written before `combat` is touched, so a null `combat` still leaves the
		 * meta file written. The enum is stored by name for `valueOf` on load, so renaming an
		 * AIQuality constant breaks existing files.
		 */
		public void save() throws IOException {
			JSONObject o = new JSONObject();
			o.put("playerSideIndex", playerSideIndex);
			o.put("playerBudget", playerBudget);
			o.put("enemyAIQuality", enemyAIQuality.name());
			JSONArray sideAs = new JSONArray();
			o.put("sideArms", sideAs);
			for (CoatOfArms sideArm : sideArms) {
				sideAs.put(sideArm.toJSON());
			}
			for (TextSlot ts : TextSlot.values()) {
				HashMap<Locale, String> mapping = texts.get(ts);
				JSONObject to = new JSONObject();
				o.put(ts.name(), to);
				for (Locale l : mapping.keySet()) {
					to.put(l.toLanguageTag(), mapping.get(l));
				}
			}
			FileUtils.writeStringToFile(metaF, o.toString(4), "UTF-8");
			FileUtils.writeStringToFile(combatF, combat.toJSON().toString(), "UTF-8");
		}

		/**
		 * Every key is required, including one object per TextSlot name. The `sideArms` array is
		 * resized to whatever length the file holds.
		 */
		public boolean loadMetadata() {
			try {
				JSONObject o = new JSONObject(FileUtils.readFileToString(metaF, "UTF-8"));
				playerSideIndex = o.getInt("playerSideIndex");
				playerBudget = o.getInt("playerBudget");
				enemyAIQuality = AIQuality.valueOf(o.getString("enemyAIQuality"));
				JSONArray sideAs = o.getJSONArray("sideArms");
				sideArms = new CoatOfArms[sideAs.length()];
				for (int i = 0; i < sideAs.length(); i++) {
					sideArms[i] = new CoatOfArms(sideAs.getJSONObject(i));
				}
				for (TextSlot ts : TextSlot.values()) {
					texts.get(ts).clear();
					JSONObject to = o.getJSONObject(ts.name());
					for (String k : to.keySet()) {
						try {
							Locale l = Locale.forLanguageTag(k);
							texts.get(ts).put(l, to.getString(k));
						} catch (Exception e) {}
					}
				}
				metaLoaded = true;
				metaLoadError = null;
			} catch (Exception e) {
				e.printStackTrace();
				metaLoaded = false;
				metaLoadError = e;
			}
			return metaLoaded;
		}
		
		/**
		 * Needs the game instance to build the `Combat`, which is why it is separate from
		 * `loadMetadata`. Failure is recorded, not thrown.
		 */
		public boolean loadCombat(AirshipGame g) {
			try {
				combat = new Combat(g, new JSONObject(FileUtils.readFileToString(combatF, "UTF-8")));
				combatLoaded = true;
				combatLoadError = null;
			} catch (Exception e) {
				e.printStackTrace();
				combatLoaded = false;
				combatLoadError = e;
			}
			return combatLoaded;
		}
	}
}

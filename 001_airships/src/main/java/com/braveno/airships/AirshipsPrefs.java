/*
 * Keeps the game's settings as one JSON object in memory, written to prefs.json in the game
 * directory. The constructor loads that file, or copies every known setting and its default out of
 * the older java.util.prefs node and writes the result. It does the copy only when there is no
 * file and that node has no "migrated" flag. Typed getters and setters then work on the in-memory
 * object only, and nothing reaches disk until save is called.
 */
package com.braveno.airships;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public final class AirshipsPrefs {
	private JSONObject data = new JSONObject();
	
	public AirshipsPrefs() {
		if (isMigrateNeeded()) {
			migrate();
			save();
		} else {
			load();
		}
	}
	
	private File prefsFile() {
		return new File(AGame.getGameDirectory(), "prefs.json");
	}
	
	private void load() {
		try {
			// An unreadable or absent file throws an IOException, which is swallowed, so data
			// stays the empty object and every getter returns its default. Text that is not a JSON
			// object instead throws org.json's unchecked JSONException out of the constructor.
			data = new JSONObject(FileUtils.readFileToString(prefsFile(), "UTF-8"));
		} catch (IOException ex) {}
	}
	
	private boolean isMigrateNeeded() {
		// An existing prefs.json always wins, and a node already flagged is never copied again. So
		// deleting prefs.json after migration starts from defaults rather than re-importing.
		return !prefsFile().exists() && !Preferences.userNodeForPackage(AirshipGame.class).getBoolean("migrated", false);
	}
	
	private void migrate() {
		// Refreshing first fills Mod.mods, so the mod_enabled loop below covers the mods found
		// now.
		Mod.refreshMods();
		Preferences old = Preferences.userNodeForPackage(AirshipGame.class);
		data = new JSONObject();
		for (Achievement a : Achievement.values()) {
			data.put("achievement_" + a.officialName, old.getBoolean("achievement_" + a.officialName, false));
		}
		data.put("pseudonym", old.get("pseudonym", "?"));
		data.put("phoneHomeWithErrors", old.getBoolean("phoneHomeWithErrors", true));
		data.put("volume", old.getDouble("volume", 1));
		data.put("strategicHelp", old.getBoolean("strategicHelp", true));
		data.put("strategicRapidCommands", old.getBoolean("strategicRapidCommands", true));
		data.put("musicVolume", old.getDouble("musicVolume", 0.5));
		data.put("scrollSpeed", old.getInt("scrollSpeed", 12));
		data.put("zoomSpeed", old.getInt("zoomSpeed", 3));
		data.put("mouseWheelZoomSpeed", old.getInt("mouseWheelZoomSpeed", 3));
		data.put("language", old.get("language", "-----"));
		data.put("useSimpleGraphics", old.getBoolean("useSimpleGraphics", false));
		data.put("useLighting", old.getBoolean("useLighting", true));
		for (SimplePref sp : SimplePref.values()) {
			data.put(sp.getKey(), old.getBoolean(sp.getKey(), sp.def));
		}
		data.put("wmSize", old.get("wmSize", "MEDIUM"));
		data.put("difficulty", old.get("difficulty", "EASY"));
		data.put("seaLevelSettingName", old.get("seaLevelSettingName", "MIXED"));
		data.put("monsterityName", old.get("monsterityName", "DEFAULT"));
		data.put("techSpeedName", old.get("techSpeedName", "NORMAL"));
		data.put("startingTechTier", old.getInt("startingTechTier", 0));
		data.put("chosenMultiplayerServer", old.get("chosenMultiplayerServer", ""));
		data.put("multiplayerChatOverlay", old.getBoolean("multiplayerChatOverlay", false));
		data.put("guiScale", old.get("guiScale", "AUTO"));
		data.put("spidersReleased", old.getBoolean("spidersReleased", false));
		data.put("M_PLAYED", old.getInt("M_PLAYED", 0));
		data.put("lastLaunch", old.getLong("lastLaunch", System.currentTimeMillis()));
		for (Challenge c : Challenge.values()) {
			data.put("challenge_" + c.name(), old.getBoolean("challenge_" + c.name(), false));
		}
		data.put("strategicCoatOfArms", old.get("strategicCoatOfArms", ""));
		data.put("coatOfArms", old.get("coatOfArms", ""));
		if (old.get("openModuleCategories", null) != null) { data.put("openModuleCategories", old.get("openModuleCategories", null)); }
		if (old.get("openDecalCategories", null) != null) { data.put("openDecalCategories", old.get("openDecalCategories", null)); }
		data.put("mpName", old.get("mpName", System.getProperty("user.name", "")));
		data.put("mpHost", old.get("mpHost", ""));
		if (old.get("username", null) != null) { data.put("username", old.get("username", null)); }
		if (old.get("password", null) != null) { data.put("password", old.get("password", null)); }
		for (Keys.KeyGroup g : Keys.groups) for (Keys.KeyInfo ki : g.items) {
			// Only bindings that differ from ki.original are stored, so unchanged keys stay absent
			// and keep following the default.
			if (!old.get("k_" + ki.id, ki.original).equals(ki.original)) {
				data.put("k_" + ki.id, old.get("k_" + ki.id, ki.original));
			}
		}
		data.put("multiplayerGameName", old.get("multiplayerGameName", ""));
		for (Mod m : Mod.mods) {
			// At most the first 20 characters of the id form the key: a 25-character id keeps its
			// first 20, a 6-character id is used whole.
			String key = "mod_enabled_" + m.id.substring(0, StrictMath.min(m.id.length(), 20));
			data.put(key, old.getBoolean(key, true));
		}
		data.put("autoChoosePreferredScreenMode", old.getBoolean("autoChoosePreferredScreenMode", false));
		data.put("screenModeW", old.getInt("screenModeW", 800));
		data.put("screenModeH", old.getInt("screenModeH", 600));
		data.put("screenModeF", old.getBoolean("screenModeF", false));
		data.put("screenModeFW", old.getBoolean("screenModeFW", false));
		// The flag is set only after prefs.json was written. If saving fails it stays false, and
		// with no file present migration runs again next launch.
		if (save()) {
			old.putBoolean("migrated", true);
			try { old.flush(); } catch (Exception e) { AirshipGame.instance.reportError("Failed to flush migration status.", e, null, false, true); }
		}
	}
	
	/**
	 * The getters fall back to def when the key is absent. The setters replace any existing value
	 * in memory, so save must follow to persist it.
	 */
	public boolean getBoolean(String key, boolean def) { return data.optBoolean(key, def); }
	public void putBoolean(String key, boolean value) { data.put(key, value); }
	public double getDouble(String key, double def) { return data.optDouble(key, def); }
	public void putDouble(String key, double value) { data.put(key, value); }
	public int getInt(String key, int def) { return data.optInt(key, def); }
	public void putInt(String key, int value) { data.put(key, value); }
	public long getLong(String key, long def) { return data.optLong(key, def); }
	public void putLong(String key, long value) { data.put(key, value); }
	public String get(String key, String def) { return data.optString(key, def); }
	public void put(String key, String value) { data.put(key, value); }
	
	/**
	 * Rewrites the whole file indented by four spaces. An IOException is reported and turned into
	 * false, which migrate uses to decide whether to flag the old node.
	 */
	public boolean save() {
		try {
			FileUtils.write(prefsFile(), data.toString(4), "UTF-8");
			return true;
		} catch (IOException ex) {
			AirshipGame.instance.reportError("Failed to persist prefs.", ex, null, false, true);
			return false;
		}
	}
}

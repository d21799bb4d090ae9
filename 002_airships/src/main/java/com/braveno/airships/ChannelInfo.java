/*
 * Builds the display label for a multiplayer channel from its JSON info and decides whether the
 * channel can be joined. The label joins the channel name and mode with, for combat, the cost
 * limit, the one-ship rule and any ship-type limits. It adds a version tag drawn in the error
 * colour unless the version is 102304, plus a list of mods and a count of those neither available
 * nor cached. canJoin needs an unsealed channel on that version and, for combat, exactly one
 * player.
 */
package com.braveno.airships;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public strictfp class ChannelInfo {
	public final String name;
	public final int id;
	public final JSONObject info;
	public final int players;
	public final boolean sealed;
	
	public ChannelInfo(int id, JSONObject info, int players, boolean sealed) {
		this.id = id;
		this.info = info;
		this.sealed = sealed;
		String nm = info.optString("name", Lang._t("Nameless_Channel"));
		// A channel with no mode counts as combat.
		if (info.optString("mode", "combat").equals("combat")) {
			String typeInfo = "";
			if (info.has("shipTypes")) {
				JSONArray a = info.getJSONArray("shipTypes");
				// The type list is skipped when the array is as long as the set of all ship types,
				// judged by length alone.
				if (a.length() != ShipType.values().length) {
					// Each entry brings its own leading comma so it follows the cost text; for
					// example ["AIRSHIP"] appends ", " plus the translation of "AIRSHIP_plural".
					for (int i = 0; i < a.length(); i++) {
						typeInfo += ", ";
						typeInfo += Lang._t(a.getString(i) + "_plural");
					}
				}
			}
			nm += " " + Lang._t("mode_combat") + ", $" + info.optInt("costLimit", 0) +
					(info.optBoolean("oneShipOnly", false) ? ", " + Lang._t("One_Ship_Only") : "") + 
					typeInfo;
		} else if (info.optString("mode", "combat").equals("conquest")) {
			nm += " " + Lang._t("mode_conquest");
		}
		// The trailing "[ffffff]" resets the colour after version text that may use the error
		// colour.
		nm += "\n" + (info.optInt("version", 0) == 102304 ? "" : MyDraw.ERROR_C) + (info.has("version") ? "v" + info.getInt("version") + " " : "Unknown Version ") + "[ffffff]";
		if (info.has("mods") && info.getJSONArray("mods").length() > 0) {
			JSONArray mods = info.getJSONArray("mods");
			nm += "\n[ffffff]Mods: ";
			int numModsNeedCrossloading = 0;
			for (int i = 0; i < mods.length(); i++) {
				JSONObject m = mods.getJSONObject(i);
				boolean available = Mod.isAvailable(m.getString("id"), m.getLong("checksum"));
				available = available || Mod.isCached(m.getString("id"), m.getLong("checksum"));
				if (!available) {
					numModsNeedCrossloading += 1;
				}
				nm += getModName(m.getJSONObject("name"), m.getString("id"));
				if (i < mods.length() - 1) {
					nm += ", ";
				}
			}
			if (numModsNeedCrossloading > 0) {
				nm += "\n" + Lang._t("n_mods_need_crossloading", numModsNeedCrossloading);
			}
		}
		// Every brace is removed from the finished label, including any inside channel or mod
		// names.
		name = nm.replace("{", "").replace("}", "");
		this.players = players;
	}
	public boolean canJoin() {
		// A combat channel accepts a joiner only while one player waits; a conquest channel needs
		// at least one player.
		return !sealed && (info.optString("mode", "combat").equals("combat") ? players == 1 : players > 0) && info.optInt("version", 0) == 102304;
	}
	/**
	 * Uses the name in the current locale, then English, then the raw id.
	 */
	public static String getModName(JSONObject o, String id) {
		return o.has(Lang.currentLocale.toLanguageTag()) ? o.getString(Lang.currentLocale.toLanguageTag()) : 
			o.has(Locale.ENGLISH.toLanguageTag()) ? o.getString(Locale.ENGLISH.toLanguageTag()) : 
			id;
	}
}

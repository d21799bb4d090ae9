/*
 * Builds a multiline display label for a channel from its JSON description and decides whether the
 * local client may join it. The constructor assembles the label from mode, cost limit, ship-type
 * restriction, version and mod list, and colours mismatched entries with MyDraw.ERROR_C. canJoin
 * rechecks the same mod and version conditions, together with seal state and player count.
 * getModName supplies the localized mod names that both of them use.
 */
package com.braveno.airships;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public strictfp class ChannelInfo {
	public final int id;
	public final JSONObject info;
	public final String name;
	public final int players;
	public final boolean sealed;

	public ChannelInfo(int id, JSONObject info, int players, boolean sealed) {
		this.id = id;
		this.info = info;
		this.sealed = sealed;
		String nm = info.optString("name", Lang._t("Nameless_Channel"));
		if (info.optString("mode", "combat").equals("combat")) {
			String typeInfo = "";
			if (info.has("shipTypes")) {
				JSONArray shipTypes = info.getJSONArray("shipTypes");
				// When the list names every ShipType, no restriction suffix is added. Otherwise
				// each type's plural label follows a comma, so two types give ", <plural1>,
				// <plural2>".
				if (shipTypes.length() == ShipType.values().length) {
					typeInfo = "";
				} else {
					for (int i = 0; i < shipTypes.length(); i++) {
						typeInfo += ", ";
						typeInfo += Lang._t(shipTypes.getString(i) + "_plural");
					}
				}
			}
			nm = nm + " " + Lang._t("mode_combat") + ", $" + info.optInt("costLimit", 0) + (info.optBoolean("oneShipOnly", false) ? ", " + Lang._t("One_Ship_Only") : "") + typeInfo;
		} else if (info.optString("mode", "combat").equals("conquest")) {
			nm = nm + " " + Lang._t("mode_conquest");
		}
		// The version line is shown in the error colour unless it equals the single accepted
		// value. A missing version prints "Unknown Version", and the trailing "[ffffff]" resets
		// the colour for the text that follows.
		nm = nm + "\n" + (info.optInt("version", 0) == 102017 ? "" : MyDraw.ERROR_C) + (info.has("version") ? "v" + info.getInt("version") + " " : "Unknown Version ") + "[ffffff]";
		if (info.has("mods") && info.getJSONArray("mods").length() > 0) {
			JSONArray mods = info.getJSONArray("mods");
			nm = nm + "\n[ffffff]Mods: ";
			boolean incompatible = false;
			for (int i = 0; i < mods.length(); i++) {
				JSONObject m = mods.getJSONObject(i);
				// There are three cases. A mod that is present with a matching checksum is shown
				// plainly. A known id with a different checksum is coloured, starred and triggers
				// the incompatibility note. An id not known at all is only coloured.
				boolean available = Mod.isAvailable(m.getString("id"), m.getLong("checksum"));
				if (available) {
					nm = nm + getModName(m.getJSONObject("name"), m.getString("id"));
				} else if (Mod.getById(m.getString("id")) != null) {
					incompatible = true;
					nm = nm + MyDraw.ERROR_C + getModName(m.getJSONObject("name"), m.getString("id")) + "*[ffffff]";
				} else {
					nm = nm + MyDraw.ERROR_C + getModName(m.getJSONObject("name"), m.getString("id")) + "[ffffff]";
				}
				if (i < mods.length() - 1) {
					nm = nm + ", ";
				}
			}
			if (incompatible) {
				nm = nm + "\n[ff3333]*" + Lang._t("incompatible_mod_message");
			}
		}
		// Braces are stripped from the whole composed label, including the mod names and
		// translated text.
		name = nm.replace("{", "").replace("}", "");
		this.players = players;
	}

	public boolean canJoin() {
		if (info.has("mods")) {
			JSONArray mods = info.getJSONArray("mods");
			for (int i = 0; i < mods.length(); i++) {
				JSONObject m = mods.getJSONObject(i);
				if (!Mod.isAvailable(m.getString("id"), m.getLong("checksum"))) {
					return false;
				}
			}
		}
		// Any mod that is missing or has a mismatched checksum has already returned false. Beyond
		// that, combat channels need exactly one player present, other modes need at least one,
		// and the version must match the accepted value.
		return !sealed && (info.optString("mode", "combat").equals("combat") ? players == 1 : players > 0) && info.optInt("version", 0) == 102017;
	}

	public static String getModName(JSONObject o, String id) {
		// Lookup order is the current locale's tag, then English, then the raw id.
		return o.has(Lang.currentLocale.toLanguageTag()) ? o.getString(Lang.currentLocale.toLanguageTag()) :  o.has(Locale.ENGLISH.toLanguageTag()) ? o.getString(Locale.ENGLISH.toLanguageTag()) : id;
	}
}

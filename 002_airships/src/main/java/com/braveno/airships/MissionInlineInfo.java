/*
 * Labels mission entries in the file browser by source: Steam items, mod missions with the mod's
 * name (or its id if no mod has that id), and user missions found among the published items.
 * Static missions get no label. Each label follows the bracketed tag "[65c0f9]". No info column is
 * shown, since width is zero.
 */
package com.braveno.airships;

import java.util.List;

public strictfp class MissionInlineInfo implements FileScreen.InlineInfo {
	@Override public int width() {
		return 0;
	}

	@Override public String info(String filename) {
		return "";
	}

	/**
	 * Checks "Steam:" and "Static:" first, then treats any other ":" as a mod prefix whose first
	 * path element, minus its last character, is the mod id.
	 */
	public String getSuffix(String filename) {
		if (filename.startsWith("Steam:")) {
			return " [65c0f9]Steam";
		}
		if (filename.startsWith("Static:")) {
			return "";
		}
		if (filename.contains(":")) {
			String modID = FileScreen.splitPath(filename).get(0);
			modID = modID.substring(0, modID.length() - 1);
			Mod m = Mod.getById(modID);
			String modName = m == null ? modID : m.getName();
			return " [65c0f9]" + modName;
		}
		
		
		PublishedItemsManager.Entry e;
		e = PublishedItemsManager.get(PublishedItemsManager.Type.MISSIONSEQ, filename);
		if (e != null) {
			return " [65c0f9]" + Lang._t("Published");
		}

		return "";
	}

	@Override public String displayName(String path) {
		List<String> pathBits = FileScreen.splitPath(path);
		String base = pathBits.get(0);
		String name = pathBits.get(pathBits.size() - 1);
		// Strips a ".json" ending, e.g. "intro.json" shows as "intro".
		if (name.endsWith(".json")) {
			name = name.substring(0, name.length() - ".json".length());
		}
		
		if (base.equals("Steam:")) {
			return name + " [65c0f9]Steam";
		}
		if (base.startsWith("Static:")) {
			return name;
		}
		if (base.contains(":")) {
			String modID = base.substring(0, base.length() - 1);
			Mod m = Mod.getById(modID);
			String modName = m == null ? modID : m.getName();
			return name + " [65c0f9]" + modName;
		}
		
		PublishedItemsManager.Entry e;
		// The published lookup uses the whole path up to the first ".json".
		e = PublishedItemsManager.get(PublishedItemsManager.Type.MISSIONSEQ, path.split("[.]json")[0]);
		if (e != null) {
			return name + " [65c0f9]" + Lang._t("Published");
		}

		// A local unpublished mission returns the name with ".json" stripped.
		return name;
	}

}

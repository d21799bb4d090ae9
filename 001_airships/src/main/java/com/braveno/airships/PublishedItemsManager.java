/*
 * Keeps a static in-memory registry of published items, one Entry per type and title, filled by
 * put and read by get or getAllEntries. The Type enum gives each kind of item its folder name and,
 * for mods and mission sequences, a header file name.
 */
package com.braveno.airships;

import com.codedisaster.steamworks.SteamPublishedFileID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public strictfp class PublishedItemsManager {
	public static enum Type {
		AIRSHIP("ships", null),
		BUILDING("buildings", null),
		LANDSHIP("landships", null),
		MOD("mods", "info.json"),
		MISSIONSEQ("missions", "missions_info.json");
		
		public final String dirName;
		public final String headerFileName;
		
		Type(String dirName, String headerFileName) {
			this.dirName = dirName;
			this.headerFileName = headerFileName;
		}
	}
	
	public static class Entry {
		public final Type type;
		public final String title;
		public final String description;
		public final int modified;
		public final SteamPublishedFileID fileID;
		public final String fileName;
		public final ArrayList<String> tags;
		
		public Entry(Type type, String title, String description, ArrayList<String> tags, int modified, SteamPublishedFileID fileID, String fileName) {
			this.type = type;
			this.title = title;
			this.description = description;
			this.modified = modified;
			this.fileID = fileID;
			this.fileName = fileName;
			// Tags are copied, so later changes to the caller's list do not change the entry.
			this.tags = new ArrayList<String>(tags);
		}
	}

	/**
	 * Keys join the enum constant's name and the title, so MOD with "Sky" gives "MOD-Sky". put
	 * replaces any entry with the same key, and get returns null for an unknown key.
	 */
	private static final HashMap<String, Entry> knownItems = new HashMap<String, Entry>();
	
	public static void put(Type type, String title, String description, ArrayList<String> tags, int modified, SteamPublishedFileID fileID, String fileName) {
		knownItems.put(type + "-" + title, new Entry(type, title, description, tags, modified, fileID, fileName));
	}
	
	public static Entry get(Type type, String title) {
		return knownItems.get(type + "-" + title);
	}
	
	public static Collection<Entry> getAllEntries() {
		// Returns the map's live values view, so it reflects later calls to put.
		return knownItems.values();
	}
}

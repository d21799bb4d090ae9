/*
 * Keeps a static registry of published items keyed by item type and title. put stores or replaces
 * an entry and get looks one up. getAllEntries returns the map's values view, so later puts show
 * up in it.
 */
package com.braveno.airships;

import com.codedisaster.steamworks.SteamPublishedFileID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public strictfp class PublishedItemsManager {
  /**
   * Each type names its directory. Only MOD and MISSIONSEQ also name a header file; the others
   * hold null.
   */
  public static strictfp enum Type {
    AIRSHIP("ships", null),
    BUILDING("buildings", null),
    LANDSHIP("landships", null),
    MOD("mods", "info.json"),
    MISSIONSEQ("missions", "missions_info.json");
    
    public final String dirName, headerFileName;
    
    private Type(String dirName, String headerFileName) {
      this.dirName = dirName;
      this.headerFileName = headerFileName;
    }
  }
  
  public static strictfp class Entry {
    public final Type type;
    public final String title, description;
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
      // Tags are copied, so later changes to the caller's list do not reach the entry.
      this.tags = new ArrayList<String>(tags);
    }
  }
  
  private static final HashMap<String, Entry> knownItems = new HashMap<String, Entry>();
  
  public static void put(Type type, String title, String description, ArrayList<String> tags, int modified, SteamPublishedFileID fileID, String fileName) {
    // The key is the enum name, a dash and the title, so MOD and "X" give "MOD-X". A second put
    // with the same pair replaces the first.
    knownItems.put(type + "-" + title, new Entry(type, title, description, tags, modified, fileID, fileName));
  }
  
  public static Entry get(Type type, String title) {
    return knownItems.get(type + "-" + title);
  }
  
  public static Collection<Entry> getAllEntries() {
    return knownItems.values();
  }
}

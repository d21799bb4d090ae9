/*
 * Builds analytics events as flat JSON objects, one per game action such as tutorial results, mod
 * changes, ship and mission saves or uploads, and multiplayer outcomes, and hands each to the
 * single-object add method. Report methods either pass alternating key and value strings to the
 * varargs add, which returns at once while ENABLED is false, or build a JSONObject themselves and
 * pass it straight on. The object add and tick have empty bodies, so events go no further, and
 * flushSync just runs its callback on the calling thread.
 */
package com.braveno.airships;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Analytics {
  public static final boolean ENABLED = false;
  
  static String pseudonym = null;
  static boolean launchReported = false;
  
  static strictfp void tick(int ms) {
  }
  
  /**
   * Runs the callback before returning, so the caller's follow-up work completes synchronously.
   */
  static strictfp void flushSync(final Runnable callback) {
    callback.run();
  }
  
  private strictfp static void add(JSONObject o) {
  }
  
  /**
   * Expects alternating keys and values, so ("type","x","id","7") yields {type:x,id:7}; an odd
   * count throws ArrayIndexOutOfBoundsException at kv[i+1], but only once ENABLED is true.
   */
  private strictfp static void add(String... kv) {
    if (!ENABLED) {
      return;
    }
    JSONObject o = new JSONObject();
    for (int i = 0; i < kv.length; i += 2) {
      o.put(kv[i], kv[i+1]);
    }
    add(o);
  }
  
  static strictfp void report(String type) {
    add("type", type);
  }
  
  static strictfp void report(String type, Challenge c) {
    // Sends the challenge's ordinal as a decimal string, so the third constant becomes "2".
    add("type", type, "tutorial", "" + c.ordinal());
  }

  /**
   * Skips the ENABLED check by building one entry with name and id per mod and passing the object
   * directly.
   */
  static strictfp void modsLoadedAtLaunch(ArrayList<Mod> mods) {
    JSONObject o = new JSONObject();
    o.put("type", "modsLoadedAtLaunch");
    JSONArray a = new JSONArray();
    for (Mod m : mods) {
      a.put(new JSONObject().put("name", m.getIdeallyEnglishName()).put("id", m.id));
    }
    o.put("mods", a);
    add(o);
  }
  
  static strictfp void modActivated(Mod m) {
    add("type", "modActivated", "name", m.getIdeallyEnglishName(), "id", m.id);
  }

  static strictfp void modDeactivated(Mod m) {
    add("type", "modDeactivated", "name", m.getIdeallyEnglishName(), "id", m.id);
  }

  
  static strictfp void tutorialVictory(int index, int runningTime) {
    add("type", "tutorialVictory", "tutorial", "" + index, "runningTime", "" + runningTime);
  }
  
  static strictfp void tutorialDefeat(int index, int runningTime) {
    add("type", "tutorialDefeat", "tutorial", "" + index, "runningTime", "" + runningTime);
  }
  
  static strictfp void tutorialRestart(int index, int runningTime) {
    add("type", "tutorialRestart", "tutorial", "" + index, "runningTime", "" + runningTime);
  }
  
  static strictfp void tutorialCombatAbort(int index, int runningTime) {
    add("type", "tutorialCombatAbort", "tutorial", "" + index, "runningTime", "" + runningTime);
  }
  
  static strictfp void singleCombatVictory() {
    add("type", "singleCombatVictory");
  }
  
  static strictfp void singleCombatDefeat() {
    add("type", "singleCombatDefeat");
  }

  static strictfp void mpVictory(boolean local) {
    // Built directly so local stays a JSON boolean instead of the string the varargs path would
    // produce.
    add(new JSONObject().put("type", "mpVictory").put("local", local));
  }
  
  static strictfp void mpDefeat(boolean local) {
    add(new JSONObject().put("type", "mpDefeat").put("local", local));
  }
  
  static strictfp void shipUpload(ShipType type, boolean success) {
    add(new JSONObject().put("type", "shipUpload").put("success", success).put("shipType", type.name()));
  }
  
  static strictfp void modUpload(boolean success) {
    add(new JSONObject().put("type", "modUpload").put("success", success));
  }
  
  static strictfp void shipSave(ShipType type) {
    add("type", "shipSave", "shipType", type.name());
  }
  
  static strictfp void shipAbandonUnsaved(ShipType type) {
    add("type", "shipAbandonUnsaved", "shipType", type.name());
  }
  
  static strictfp void missionSave() {
    add("type", "missionSave");
  }
  
  static strictfp void missionAbandonedUnsaved() {
    add("type", "missionAbandonedUnsaved");
  }
  
  static strictfp void missionUpload(boolean success) { 
    add(new JSONObject().put("type", "missionUpload").put("success", success));
  }
  
  static strictfp void newsLink() {
    add("type", "newsLink");
  }
  
  static strictfp void exitConfirm() {
    add("type", "exitConfirm");
  }

  private static JSONArray cachedEntries = new JSONArray();

  private static int t;
  private static int lastSent;

  private static Class screen = null;
  private static Class intent = null;
}

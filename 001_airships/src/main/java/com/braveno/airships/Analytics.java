/*
 * Gives the game one static call per gameplay or mod event. Each call turns its arguments into a
 * "type" field plus details and hands them to add. Both add overloads and tick have empty bodies,
 * so these calls build their arguments and then discard them. flushSync simply runs its callback
 * at once.
 */
package com.braveno.airships;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public strictfp class Analytics {
	public final static boolean ENABLED = false;
	static String pseudonym = null;
	static boolean launchReported = false;
	private static JSONArray cachedEntries = new JSONArray();
	private static int t;
	private static int lastSent;
	
	private static Class screen = null;
	private static Class intent = null;
	
	static void tick(int ms) {}
	
	static void flushSync(Runnable then) {
		// Runs the callback immediately on the calling thread, so a caller waiting for a flush
		// continues without delay.
		then.run();
	}
	
	private static void add(JSONObject o) {}
	
	/**
	 * Takes alternating keys and values, as in "type", "shipSave", "shipType", name.
	 */
	private static void add(String... kv) {}
	
	static void report(String type) {
		add("type", type);
	}
	
	static void report(String type, Challenge c) {
		// The challenge is recorded by its ordinal as text, so reordering Challenge constants
		// changes the value logged for a given challenge.
		add("type", type, "tutorial", "" + c.ordinal());
	}
	
	static void modsLoadedAtLaunch(ArrayList<Mod> mods) {
		JSONObject o = new JSONObject();
		o.put("type", "modsLoadedAtLaunch");
		JSONArray a = new JSONArray();
		for (Mod m : mods) {
			// Each mod in the list becomes one array element holding its display name and id.
			a.put(new JSONObject().put("name", m.getIdeallyEnglishName()).put("id", m.id));
		}
		o.put("mods", a);
		add(o);
	}
	
	static void modActivated(Mod m) {
		add("type", "modActivated", "name", m.getIdeallyEnglishName(), "id", m.id);
	}
	
	static void modDeactivated(Mod m) {
		add("type", "modDeactivated", "name", m.getIdeallyEnglishName(), "id", m.id);
	}
	
	static void tutorialVictory(int index, int runningTime) {
		// Index and running time are turned into strings because the varargs add accepts only
		// strings. The four tutorial methods differ only in their type value.
		add("type", "tutorialVictory", "tutorial", "" + index, "runningTime", "" + runningTime);
	}
	
	static void tutorialDefeat(int index, int runningTime) {
		add("type", "tutorialDefeat", "tutorial", "" + index, "runningTime", "" + runningTime);
	}
	
	static void tutorialRestart(int index, int runningTime) {
		add("type", "tutorialRestart", "tutorial", "" + index, "runningTime", "" + runningTime);
	}
	
	static void tutorialCombatAbort(int index, int runningTime) {
		add("type", "tutorialCombatAbort", "tutorial", "" + index, "runningTime", "" + runningTime);
	}

	static void singleCombatVictory() {
		add("type", "singleCombatVictory");
	}
	
	static void singleCombatDefeat() {
		add("type", "singleCombatDefeat");
	}
	
	static void mpVictory(boolean local) {
		// The JSONObject form keeps local as a boolean rather than text.
		add(new JSONObject().put("type", "mpVictory").put("local", local));
	}
	
	static void mpDefeat(boolean local) {
		add(new JSONObject().put("type", "mpDefeat").put("local", local));
	}
	
	static void shipUpload(ShipType type, boolean success) {
		add(new JSONObject().put("type", "shipUpload").put("success", success).put("shipType", type.name()));
	}
	
	static void modUpload(boolean success) {
		add(new JSONObject().put("type", "modUpload").put("success", success));
	}
	
	static void shipSave(ShipType type) {
		add("type", "shipSave", "shipType", type.name());
	}
	
	static void shipAbandonUnsaved(ShipType type) {
		add("type", "shipAbandonUnsaved", "shipType", type.name());
	}
	
	static void missionSave() {
		add("type", "missionSave");
	}
	
	static void missionAbandonedUnsaved() {
		add("type", "missionAbandonedUnsaved");
	}
	
	static void missionUpload(boolean success) {
		add(new JSONObject().put("type", "missionUpload").put("success", success));
	}
	
	static void newsLink() {
		add("type", "newsLink");
	}
	
	static void exitConfirm() {
		add("type", "exitConfirm");
	}
}

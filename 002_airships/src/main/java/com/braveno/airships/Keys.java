package com.braveno.airships;

import java.util.ArrayList;

/**
 * Configurable key bindings. Each binding has an id, a default key and a current key; a current
 * key that differs from the default is stored in the pref k_<id> ("" when unset). The bindings
 * are listed in groups; two bindings of one group may not share a key. Names of bindings and
 * groups are translation keys.
 */
public strictfp class Keys {
	/** A named list of bindings that are used in the same place. */
	public static strictfp class KeyGroup {
		public final String name;
		public final ArrayList<KeyInfo> items = new ArrayList<KeyInfo>();

		public KeyGroup(String name) {
			this.name = name;
		}
	}

	/** One binding. value is the current key, or null when unset. */
	public static strictfp class KeyInfo {
		public final String id;
		public final String name;
		public final String groupName;
		public final String original;
		public String value;
		private final KeyGroup group;

		public KeyInfo(KeyGroup group, String id, String original) {
			this.group = group;
			this.id = id;
			this.name = id;
			this.groupName = group.name;
			this.original = original;
			this.value = original;
		}

		public void set(String key) {
			value = key;
		}

		/** The other binding of this group that has this key, or null. */
		public KeyInfo setCollidesWith(String key) {
			for (KeyInfo ki : group.items) {
				if (ki != this && ki.value != null && ki.value.equals(key)) {
					return ki;
				}
			}
			return null;
		}
	}

	public static final ArrayList<KeyGroup> groups = new ArrayList<KeyGroup>();

	static {
		group("General",
			"leave", "L");
		group("Combat",
			"combat_pause", "SPACE",
			"cycle_selection", "TAB",
			"move_ship", "M",
			"ram", "R",
			"ground_ship", "G",
			"transfer_crew", "C",
			"board_ship", "B",
			"target_ship", "T",
			"tether_ship", "J",
			"cut_tethers", "K",
			"focus_on_firefighting", "F",
			"focus_on_repair", "E",
			"focus_on_moving", "V",
			"focus_on_shooting", "O",
			"hold_fire", "H",
			"aimed_fire", "I",
			"normal_fire", "N",
			"rapid_fire", "P",
			AircraftBehaviourMode.STAY_PUT.name(), AircraftBehaviourMode.STAY_PUT.defaultShortcut,
			AircraftBehaviourMode.NORMAL.name(), AircraftBehaviourMode.NORMAL.defaultShortcut,
			AircraftBehaviourMode.GUARD.name(), AircraftBehaviourMode.GUARD.defaultShortcut,
			AircraftBehaviourMode.INTERCEPT.name(), AircraftBehaviourMode.INTERCEPT.defaultShortcut,
			AircraftBehaviourMode.ATTACK.name(), AircraftBehaviourMode.ATTACK.defaultShortcut);
		group("Troops",
			"move_troops", "M",
			"cancel_move_troops", "C");
		group("Move_tool",
			"move_tool_flip", "F",
			"move_tool_flip_then_move", "G",
			"move_tool_move_then_flip", "H");
		group("Ship_editor",
			"edit_fill", "I",
			"edit_remove", "K",
			"module_flip", "X",
			"module_flip_vertical", "C");
		group("Coat_of_arms",
			"random_arms", "A",
			"variation_arms", "V",
			"register_arms", "R");
		group("Strategic",
			"DoBuildFromStrategicButton_B", "B");
		group("Missions",
			"mission_play", "P",
			"mission_create", "C",
			"mission_edit", "E",
			"mission_add_from_file", "I");
		group("Mods",
			"mods_reload", "R",
			"mods_install", "I");
	}

	/** Adds a group made of id, default key pairs. */
	private static void group(String name, String... idsAndKeys) {
		KeyGroup g = new KeyGroup(name);
		for (int i = 0; i < idsAndKeys.length; i += 2) {
			g.items.add(new KeyInfo(g, idsAndKeys[i], idsAndKeys[i + 1]));
		}
		groups.add(g);
	}

	private static KeyInfo find(String id) {
		for (KeyGroup g : groups) {
			for (KeyInfo ki : g.items) {
				if (ki.id.equals(id)) {
					return ki;
				}
			}
		}
		return null;
	}

	/** The current key of the binding id (null when unset), or deflt for an unknown id. */
	public static String get(String id, String deflt) {
		KeyInfo ki = find(id);
		return ki == null ? deflt : ki.value;
	}

	/** Reads the current keys from the prefs. */
	public static void loadKeyInfo() {
		for (KeyGroup g : groups) {
			for (KeyInfo ki : g.items) {
				String v = AirshipGame.PREFS.get("k_" + ki.id, ki.original);
				ki.value = v.isEmpty() ? null : v;
			}
		}
	}

	/** Stores the keys that differ from their defaults and removes the others, then saves the prefs. */
	public static void saveKeyPrefs() {
		for (KeyGroup g : groups) {
			for (KeyInfo ki : g.items) {
				if (ki.original.equals(ki.value)) {
					AirshipGame.PREFS.put("k_" + ki.id, null);
				} else {
					AirshipGame.PREFS.put("k_" + ki.id, ki.value == null ? "" : ki.value);
				}
			}
		}
		AirshipGame.PREFS.save();
	}

	/** Sets every binding back to its default. */
	public static void reset() {
		for (KeyGroup g : groups) {
			for (KeyInfo ki : g.items) {
				ki.value = ki.original;
			}
		}
	}
}

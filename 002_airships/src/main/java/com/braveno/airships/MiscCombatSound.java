/*
 * Holds combat sound effects in static fields that start with built-in defaults. Each loaded data
 * entry can replace one of them by name. The constructor hands the entry's name to Loadable and
 * compares it with each known name. A match builds a SoundEffect from the entry, and an unknown
 * name changes nothing. Because the fields are static, the last entry loaded for a name wins, and
 * code that reads the fields before loading gets the defaults.
 */
package com.braveno.airships;

import org.json.JSONObject;

public class MiscCombatSound extends Loadable {
	public MiscCombatSound(JSONObject o) {
		// name comes from Loadable, set by this super call, and each check below compares against
		// it.
		super(o.getString("name"));
		if (name.equals("CREAK")) {
			CREAK = new SoundEffect(o.getJSONObject("sound"));
		}
		if (name.equals("LARGE_CRASH")) {
			LARGE_CRASH = new SoundEffect(o.getJSONObject("sound"));
		}
		if (name.equals("MEDIUM_CRASH")) {
			MEDIUM_CRASH = new SoundEffect(o.getJSONObject("sound"));
		}
		if (name.equals("SMALL_CRASH")) {
			SMALL_CRASH = new SoundEffect(o.getJSONObject("sound"));
		}
		if (name.equals("LIGHTNING")) {
			LIGHTNING = new SoundEffect(o.getJSONObject("sound"));
		}
		if (name.equals("BELL")) {
			BELL = new SoundEffect(o.getJSONObject("sound"));
		}
		if (name.equals("FRAGMENT_EXPLOSION")) {
			FRAGMENT_EXPLOSION = new SoundEffect(o.getJSONObject("sound"));
		}
		if (name.equals("SAIL")) {
			SAIL = new SoundEffect(o.getJSONObject("sound"));
		}
		if (name.equals("QUENCH")) {
			QUENCH = new SoundEffect(o.getJSONObject("sound"));
		}
		if (name.equals("FIRE_LOOP")) {
			// FIRE_LOOP reads the "loop" object and passes true, while every other name reads
			// "sound". org.json throws if the named object is missing.
			FIRE_LOOP = new SoundEffect(o.getJSONObject("loop"), true);
		}
		if (name.equals("MODULE_EXPLOSION")) {
			MODULE_EXPLOSION = new SoundEffect(o.getJSONObject("sound"));
		}
		if (name.equals("REPAIR")) {
			REPAIR = new SoundEffect(o.getJSONObject("sound"));
		}
		if (name.equals("SMALL_HIT")) {
			SMALL_HIT = new SoundEffect(o.getJSONObject("sound"));
		}
		if (name.equals("MEDIUM_HIT")) {
			MEDIUM_HIT = new SoundEffect(o.getJSONObject("sound"));
		}
		if (name.equals("LARGE_HIT")) {
			LARGE_HIT = new SoundEffect(o.getJSONObject("sound"));
		}
		if (name.equals("THUNDER")) {
			THUNDER = new SoundEffect(o.getJSONObject("sound"));
		}
		if (name.equals("SHOT_EXPLOSION")) {
			SHOT_EXPLOSION = new SoundEffect(o.getJSONObject("sound"));
		}
		if (name.equals("SMALL_SHOT_EXPLOSION")) {
			SMALL_SHOT_EXPLOSION = new SoundEffect(o.getJSONObject("sound"));
		}
	}	
	
	/**
	 * The defaults are built when the class is first initialised, so they exist before any
	 * constructor runs and are overwritten afterwards. Each takes a sound name and, for all but
	 * CREAK, a number.
	 */
	public static SoundEffect CREAK = new SoundEffect("creak0");
	public static SoundEffect LARGE_CRASH = new SoundEffect("explosion_0", 3.0);
	public static SoundEffect MEDIUM_CRASH = new SoundEffect("explosion_4", 2.0);
	public static SoundEffect SMALL_CRASH = new SoundEffect("small_crash", 1.0);
	public static SoundEffect LIGHTNING = new SoundEffect("lightning0", 3.0);
	public static SoundEffect BELL = new SoundEffect("bell", 1.0);
	public static SoundEffect FRAGMENT_EXPLOSION = new SoundEffect("explosion_2", 0.8);
	public static SoundEffect SAIL = new SoundEffect("sail", 1.3);
	public static SoundEffect QUENCH = new SoundEffect("quench0", 2.0);
	public static SoundEffect FIRE_LOOP = new SoundEffect("fire_2000", 0.7);
	public static SoundEffect MODULE_EXPLOSION = new SoundEffect("explosion_3", 1.2);
	public static SoundEffect REPAIR = new SoundEffect("repair0", 0.2);

	
	public static SoundEffect SMALL_HIT = new SoundEffect("hit0", 0.4);
	public static SoundEffect MEDIUM_HIT = new SoundEffect("hit1", 1.1);
	public static SoundEffect LARGE_HIT = new SoundEffect("hit2", 2.5);

	public static SoundEffect THUNDER = new SoundEffect("thunder0", 2.5);
	public static SoundEffect SHOT_EXPLOSION = new SoundEffect("explosion_1", 1.8);
	public static SoundEffect SMALL_SHOT_EXPLOSION = new SoundEffect("smexplosion", 1.0);
}

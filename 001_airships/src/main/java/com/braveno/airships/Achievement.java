/*
 * Lists the game's achievements, each with a key, a display text and on and off icons, and keeps
 * the unlocked set in a static cache. tick must run before isAchieved is meaningful. Its first
 * successful call fills the cache from SteamBackend when that is enabled, and otherwise from
 * AirshipGame.PREFS. achieve and unAchieve update the cache and write the same change to whichever
 * of those two stores is active. The most recent new unlock stays readable through
 * getRecentAchievement for about four seconds of ticks.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;

import java.util.EnumSet;

public enum Achievement {
	RAMMING("ramming", "Smash the Skies", "Completely destroy an enemy ship by ramming it.",
			new Img("achievements/ramming"), new Img("achievements/ramming_off")),
	
	FORCE_DOWN("force_down", "Forced Landing", "Force down an enemy airship.",
			new Img("achievements/force_down"), new Img("achievements/force_down_off")),
	
	LAND_ROCK("land_rock", "A Convenient Perch", "Land your ship on a floating rock.",
			new Img("achievements/land_rock"), new Img("achievements/land_rock_off")),
	
	COA("coa", "Heraldry", "Register your coat of arms.",
			new Img("achievements/coa"), new Img("achievements/coa_off")),
	BOARDING("boarding", "Mandatory Change of Ownership", "Capture an enemy ship.",
					new Img("achievements/boarding"), new Img("achievements/boarding_off")),
	EVADE_BOARDERS("evade_boarders", "One Giant (Unplanned) Leap", "Cause enemy marines to mis-jump and fall to the ground.",
			new Img("achievements/evade_boarders"), new Img("achievements/evade_boarders_off")),
	BROADSIDE("broadside", "Broadside", "Fire ten heavy cannon at once.",
			new Img("achievements/broadside"), new Img("achievements/broadside_off")),
	WE_HAVE_RESERVES("we_have_reserves", "We Have Reserves", "Win a battle with at least 100 crew lost.",
			new Img("achievements/we_have_reserves"), new Img("achievements/we_have_reserves_off")),
	DUMB_WAYS_TO_DIE("dumb_ways_to_die", "Dumb Ways To Die", "Fight a battle with crew dead for at least 10 different reasons.",
			new Img("achievements/dumb_ways_to_die"), new Img("achievements/dumb_ways_to_die_off")),
	MULTIPLAYER("multiplayer", "Conquer the 'Net", "Win a multiplayer battle.",
			new Img("achievements/multiplayer"), new Img("achievements/multiplayer_off")),
	MULTIPLAYER_200("multiplayer_200", "Dogfight", "Win a multiplayer battle in the $200 fleet limit category.",
			new Img("achievements/multiplayer_200"), new Img("achievements/multiplayer_200_off"));
	
	/**
	 * Key used both with SteamBackend and in the preference name "achievement_" + officialName.
	 */
	public final String officialName;
	public final String displayName;
	public final String desc;
	public final Img logo;
	public final Img offLogo;
	
	Achievement(String officialName, String displayName, String desc, Img logo, Img offLogo) {
		this.officialName = officialName;
		this.displayName = displayName;
		this.desc = desc;
		this.logo = logo;
		this.offLogo = offLogo;
	}
	
	/**
	 * Set only by achieve for a newly unlocked achievement, and cleared by tick after more than
	 * 4000 ms.
	 */
	private static Achievement recentAchievement = null;
	private static int msSinceAchievement;
	
	public static Achievement getRecentAchievement() { return recentAchievement; }
	
	/**
	 * In-memory set of unlocked achievements. All queries read this set, never the backend.
	 */
	private static EnumSet<Achievement> cache = EnumSet.noneOf(Achievement.class);
	
	private static boolean achievementsLoaded = false;

	public static void tick(int ms) {
		// If loading throws, achievementsLoaded stays false, so loading is tried again on the next
		// tick.
		if (!achievementsLoaded) {
			try {
				if (SteamBackend.isEnabled()) {
					for (Achievement a : values()) {
						if (SteamBackend._isAchieved(a.officialName)) {
							cache.add(a);
						}
					}
				} else {
					for (Achievement a : values()) {
						if (AirshipGame.PREFS.getBoolean("achievement_" + a.officialName, false)) {
							cache.add(a);
						}
					}
				}
				achievementsLoaded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (recentAchievement != null) {
			msSinceAchievement += ms;
			// Uses strictly greater than: with 16 ms ticks, the 251st tick reaches 4016 ms and
			// clears it.
			if (msSinceAchievement > 4000) {
				recentAchievement = null;
			}
		}
	}
	
	public static boolean isAchieved(Achievement a) {
		return cache.contains(a);
	}
	
	/**
	 * Repeat calls for an achievement already in the cache do nothing, so the popup and the
	 * backend write happen only once. Before the cache is loaded, an achievement stored earlier
	 * still looks new here.
	 */
	public static void achieve(Achievement a) {
		if (!cache.contains(a)) {
			recentAchievement = a;
			msSinceAchievement = 0;
			cache.add(a);
			if (SteamBackend.isEnabled()) {
				SteamBackend._achieve(a.officialName);
			} else {
				AirshipGame.PREFS.putBoolean("achievement_" + a.officialName, true);
			}
		}
	}
	
	/**
	 * Removes the achievement from the cache and stores it as not achieved. Does nothing if it is
	 * not in the cache.
	 */
	public static void unAchieve(Achievement a) {
		if (cache.contains(a)) {
			cache.remove(a);
			if (SteamBackend.isEnabled()) {
				SteamBackend._unAchieve(a.officialName);
			} else {
				AirshipGame.PREFS.putBoolean("achievement_" + a.officialName, false);
			}
		}
	}
}

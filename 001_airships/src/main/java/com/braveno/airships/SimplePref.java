/*
 * Boolean user preferences, each with a default, read lazily from AirshipGame.PREFS and cached per
 * constant. set changes only the cache. save writes the cache and calls onToggle when the stored
 * value differed. The storage key is the constant's name in lower case, and display strings come
 * from Lang keys built from that name.
 */
package com.braveno.airships;

import java.util.Locale;

public enum SimplePref {
	DYSLEXIC_FONT(false) {
		@Override public void set(boolean value) {
			// Reapplies the current GUI scale immediately on change, before any save.
			super.set(value);
			AirshipGame.instance.currentGUIScale.activate();
		}
	},
	SIDE_BUMP_TO_SCROLL(false),
	SYSTEM_CURSOR(false),
	WINDOW_BORDER(true),
	SCREEN_SHAKE(true),
	VLAMBEER_MODE(false),
	REDUCED_FLASHING(false),
	EDITOR_TOOLS(false),
	SEND_ANALYTICS(true),
	;
	
	public final boolean def;
	
	SimplePref(boolean def) {
		this.def = def;
	}
	
	private boolean cachedValue;
	private boolean valueLoaded;

	public boolean get() {
		if (!valueLoaded) { load(); }
		return cachedValue;
	}
	
	public void set(boolean value) {
		cachedValue = value;
		valueLoaded = true;
	}
	
	public void onToggle() {}
	
	public void save() {
		// Reading the stored value first lets onToggle fire only when the saved value actually
		// changes.
		boolean oldValue = AirshipGame.PREFS.getBoolean(getKey(), def);
		AirshipGame.PREFS.putBoolean(getKey(), cachedValue);
		if (oldValue != cachedValue) { onToggle(); }
	}
	
	public void load() {
		cachedValue = AirshipGame.PREFS.getBoolean(getKey(), def);
		valueLoaded = true;
	}
	
	public String getName() {
		return Lang._t("pref_" + name());
	}

	public String getTooltip() {
		return Lang._t("pref_tooltip_" + name());
	}
	
	public String getKey() {
		// Locale.ENGLISH keeps keys independent of the system locale: SCREEN_SHAKE becomes
		// screen_shake.
		return name().toLowerCase(Locale.ENGLISH);
	}
}

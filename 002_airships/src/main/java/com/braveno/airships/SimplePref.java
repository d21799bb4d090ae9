package com.braveno.airships;

import java.util.Locale;

/**
 * Boolean preferences stored under the lowercased enum name. Each value is loaded lazily and
 * cached.
 */
public enum SimplePref {
	/**
	 * If true, use a font optimised for dyslexics.
	 */
	DYSLEXIC_FONT(false) {
		@Override
		public void set(boolean value) {
			super.set(value);
			// Re-activates the current GUI scale after the font changes.
			AirshipGame.instance.currentGUIScale.activate();
		}
	},
	/**
	 * If true, moving the mouse to the edges of the screen scrolls the view.
	 */
	SIDE_BUMP_TO_SCROLL(false),
	/**
	 * If true, show the system cursor instead of the custom in-game cursor.
	 */
	SYSTEM_CURSOR(false),
	/**
	 * If true, shows a clock.
	 */
	SHOW_CLOCK(false),
	/**
	 * If true, draw a window border.
	 */
	WINDOW_BORDER(true),
	/**
	 * If true, enables screen shake.
	 */
	SCREEN_SHAKE(true),
	VLAMBEER_MODE(false),
	/**
	 * If true, reduces the degree of flashing.
	 */
	REDUCED_FLASHING(false),
	/**
	 * If true, enables extra functionality in the editor and other places.
	 */
	EDITOR_TOOLS(false),
	/**
	 * If true, sends analytics.
	 */
	SEND_ANALYTICS(true),
	/**
	 * If true, enables cheats.
	 */
	CHEATS(false),
	;
	public final boolean def;

	private SimplePref(boolean def) {
		this.def = def;
	}

	private boolean cachedValue;
	private boolean valueLoaded;

	public boolean get() {
		if (!valueLoaded) {
			load();
		}
		return cachedValue;
	}

	/**
	 * Only changes the cache, and save() persists it. It also marks the value as loaded, so a
	 * later get() returns it instead of the stored value.
	 */
	public void set(boolean value) {
		cachedValue = value;
		valueLoaded = true;
	}

	public void onToggle() {
		// Override if necessary
	}

	public void save() {
		// Reads the stored value first, so onToggle fires only when the stored value actually
		// changes. A missing key compares as def.
		boolean oldValue = AirshipGame.PREFS.getBoolean(getKey(), def);
		AirshipGame.PREFS.putBoolean(getKey(), cachedValue);
		if (oldValue != cachedValue) {
			onToggle();
		}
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
		// Locale.ENGLISH keeps keys stable regardless of the default locale.
		return name().toLowerCase(Locale.ENGLISH);
	}
}

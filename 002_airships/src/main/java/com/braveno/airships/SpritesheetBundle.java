package com.braveno.airships;

import org.json.JSONObject;

/**
 * A sprite sheet that appearances refer to by name, with the optional names of its bump map
 * and fragment map images, and the mod it comes from (null for the base data). The image
 * actually drawn is <name><postfix>, see Appearance.switchSpritesheet.
 */
public strictfp class SpritesheetBundle extends Loadable {
	public final String bump;
	public final String fragments;
	public final Mod sourceMod;

	/** Keys: name, bump (optional), fragments (optional). */
	public SpritesheetBundle(JSONObject o) {
		super(o.getString("name"));
		bump = o.optString("bump", null);
		fragments = o.optString("fragments", null);
		sourceMod = Loadable.loadingMod();
	}

	public static SpritesheetBundle ofName(String name) {
		return Loadable.ofName(SpritesheetBundle.class, name);
	}
}

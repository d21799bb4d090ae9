package com.braveno.airships;

import java.util.*;
import org.json.*;

/**
 * The look of a combat background (sky, backdrops, birds), loaded from the data files. Keys: name,
 * backdrops (BackdropType names), birds (BirdType name, optional), landscapeTypes (LandscapeType
 * names, one of which is drawn at random).
 */
public strictfp class CombatBackgroundFlavor extends Loadable {
	public ArrayList<BackdropType> backdrops = new ArrayList<>();
	public BirdType birds;
	private final ArrayList<String> landscapeTypes = new ArrayList<String>();
	/** BackdropTypes and BirdTypes load after this type, so they are looked up in finish(). */
	private final ArrayList<String> backdropNames = new ArrayList<String>();
	private final String birdsName;

	public CombatBackgroundFlavor(JSONObject o) {
		super(o.getString("name"));
		JSONArray a = o.getJSONArray("backdrops");
		for (int i = 0; i < a.length(); i++) {
			backdropNames.add(a.getString(i));
		}
		a = o.getJSONArray("landscapeTypes");
		for (int i = 0; i < a.length(); i++) {
			landscapeTypes.add(LandscapeType.ofName(a.getString(i)).name);
		}
		birdsName = o.optString("birds", null);
	}

	static void finish() {
		for (CombatBackgroundFlavor f : Loadable.all(CombatBackgroundFlavor.class)) {
			f.backdrops.clear();
			for (String n : f.backdropNames) {
				f.backdrops.add(Loadable.ofName(BackdropType.class, n));
			}
			f.birds = f.birdsName == null ? null : BirdType.ofName(f.birdsName);
		}
	}

	public LandscapeType getLandscapeType(Random r) {
		return LandscapeType.ofName(landscapeTypes.get(r.nextInt(landscapeTypes.size())));
	}

	public static CombatBackgroundFlavor ofName(String s) {
		return Loadable.ofName(CombatBackgroundFlavor.class, s);
	}
}

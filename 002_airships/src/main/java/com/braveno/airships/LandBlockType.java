package com.braveno.airships;

import java.util.*;
import org.json.*;

/**
 * A kind of land block that land formations are built from, loaded from the data files. Keys:
 * name, and optional: app, snowApp, topSnowApp (Appearances), externalApp, externalSnowApp,
 * externalTopSnowApp ({appearance, x, y}), externalDrawPriority, solid, opaque, canOverhang,
 * canPlace, canPlaceInMissionEditor, landFormationRemoveStopper (booleans), hp, armour, addCost,
 * removeCost, liftGenerated, weight (ints), destroySound (sound name or SoundEffect),
 * destroyParticle (ParticleType name), oldID and v1_0_10ID (the block's number in saves of those
 * versions; default: its place in load order).
 */
public strictfp class LandBlockType extends Loadable {
	/** Number to type, for land data saved with no mapping of its own. */
	public static final HashMap<Integer,LandBlockType> OLD_MAPPING = new HashMap<>();
	public static final HashMap<Integer,LandBlockType> V_1_0_10_MAPPING = new HashMap<>();
	public int addCost;
	public Appearance app;
	public int armour;
	public boolean canOverhang;
	public boolean canPlace;
	public boolean canPlaceInMissionEditor;
	public SoundEffect destroySound;
	public ParticleType destroyparticle;
	public ExternalApp externalApp;
	public boolean externalDrawPriority;
	public ExternalApp externalSnowApp;
	public ExternalApp externalTopSnowApp;
	public int hp;
	public boolean landFormationRemoveStopper;
	public int liftGenerated;
	public boolean opaque;
	public int removeCost;
	public Appearance snowApp;
	public boolean solid;
	public Appearance topSnowApp;
	public int weight;

	public LandBlockType(JSONObject o) {
		super(o.getString("name"));
		app = o.has("app") ? new Appearance(o.getJSONObject("app")) : null;
		snowApp = o.has("snowApp") ? new Appearance(o.getJSONObject("snowApp")) : app;
		topSnowApp = o.has("topSnowApp") ? new Appearance(o.getJSONObject("topSnowApp")) : null;
		ExternalApp.FromJSON ea = new ExternalApp.FromJSON();
		externalApp = o.has("externalApp") ? ea.construct(o.getJSONObject("externalApp"), BonusSet.empty()) : null;
		externalSnowApp = o.has("externalSnowApp") ? ea.construct(o.getJSONObject("externalSnowApp"), BonusSet.empty()) : externalApp;
		externalTopSnowApp = o.has("externalTopSnowApp") ? ea.construct(o.getJSONObject("externalTopSnowApp"), BonusSet.empty()) : null;
		externalDrawPriority = o.optBoolean("externalDrawPriority", false);
		solid = o.optBoolean("solid", true);
		opaque = o.optBoolean("opaque", solid);
		canOverhang = o.optBoolean("canOverhang", true);
		canPlace = o.optBoolean("canPlace", false);
		canPlaceInMissionEditor = o.optBoolean("canPlaceInMissionEditor", canPlace);
		landFormationRemoveStopper = o.optBoolean("landFormationRemoveStopper", false);
		hp = o.optInt("hp", 0);
		armour = o.optInt("armour", 0);
		addCost = o.optInt("addCost", 0);
		removeCost = o.optInt("removeCost", 0);
		liftGenerated = o.optInt("liftGenerated", 0);
		weight = o.optInt("weight", 0);
		if (o.opt("destroySound") instanceof JSONObject) {
			destroySound = new SoundEffect(o.getJSONObject("destroySound"));
		} else {
			destroySound = o.has("destroySound") ? new SoundEffect(o.getString("destroySound")) : null;
		}
		destroyparticle = o.has("destroyParticle") ? ParticleType.ofName(o.getString("destroyParticle")) : null;
		int index = Loadable.all(LandBlockType.class).size();
		OLD_MAPPING.put(o.optInt("oldID", index), this);
		V_1_0_10_MAPPING.put(o.optInt("v1_0_10ID", index), this);
	}

	/** The numbering of land blocks that a save wrote with writeMapping, or null if it has none. */
	public static HashMap<Integer, LandBlockType> getMapping(JSONObject o) {
		JSONArray a = o.optJSONArray("landBlockTypes");
		if (a == null) {
			return null;
		}
		HashMap<Integer, LandBlockType> m = new HashMap<Integer, LandBlockType>();
		for (int i = 0; i < a.length(); i++) {
			m.put(i, ofName(a.getString(i)));
		}
		return m;
	}

	/** Writes the current numbering of land blocks (their load order) into a save. */
	public static void writeMapping(JSONObject o) {
		JSONArray a = new JSONArray();
		for (LandBlockType t : Loadable.all(LandBlockType.class)) {
			a.put(t.name);
		}
		o.put("landBlockTypes", a);
	}

	/** The name in the current language. */
	public String getName() {
		return Lang._t("lbt_" + name);
	}

	public static LandBlockType ofName(String s) {
		return Loadable.ofName(LandBlockType.class, s);
	}
}

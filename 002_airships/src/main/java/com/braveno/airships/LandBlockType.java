package com.braveno.airships;

import java.util.*;
import org.json.*;

/** A kind of land block that land formations are built from, loaded from the data files. */
public strictfp class LandBlockType extends Loadable {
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
		throw new UnsupportedOperationException("missing: ship");
	}

	public static HashMap getMapping(JSONObject o) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public String getName() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static LandBlockType ofName(String s) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static void writeMapping(JSONObject o) {
		throw new UnsupportedOperationException("missing: ship");
	}
}

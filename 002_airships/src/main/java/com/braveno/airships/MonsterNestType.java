package com.braveno.airships;

import java.util.*;
import org.json.*;

/** A kind of monster nest on the strategic map, loaded from the data files. */
public strictfp class MonsterNestType extends Loadable {
	public ArrayList<Airship> additionalConstructions = new ArrayList<>();
	public AIQuality aiQuality;
	public int attackRadius;
	public ArrayList<Airship> baseConstructions = new ArrayList<>();
	public HeraldicStyle heraldicStyle;
	public int homeFleet;
	public int income;
	public ArrayList<LandscapeType> landscapeTypes = new ArrayList<>();
	public int minAttackFleetStrength;
	public int minTimeBetweenCityRaids;
	public int minTimeBetweenRaids;
	public int msForUpgrade;
	public int msUntilUpgrade;
	public boolean needsRoad;
	public boolean oneOnly;
	public boolean respawns;
	public int spawnWeight;
	public int upgradeMsPerRaidSuccess;
	public boolean upgradeNearingCompletionMessage;

	public MonsterNestType(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String bonusSuffix(Empire e) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public LandscapeType getLandscapeType(Random r) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void giveRewardTo(Empire e, WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static MonsterNestType ofName(String s) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public MonsterNestType upgradeTo() {
		throw new UnsupportedOperationException("missing: campaign");
	}
}

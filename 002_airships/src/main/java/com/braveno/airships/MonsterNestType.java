package com.braveno.airships;

import java.util.*;
import java.io.*;
import org.apache.commons.io.FileUtils;
import org.json.*;

/**
 * A kind of monster nest on the strategic map, loaded from the data files. Keys: name, aiQuality,
 * baseConstructions and additionalConstructions (names of designs in data/monsters or a mod's
 * monsters folder; the first are rebuilt whenever missing, the second built at random once those
 * stand), homeFleet (names of the ships that stay home when the nest raids), heraldicStyle and
 * landscapeTypes (optional), the ints attackRadius, income, minAttackFleetStrength,
 * minTimeBetweenCityRaids, minTimeBetweenRaids, msForUpgrade, msUntilUpgrade, spawnWeight,
 * upgradeMsPerRaidSuccess, rewardMoney and rewardResearch, the booleans needsRoad, oneOnly, respawns,
 * bio (the reward is scaled by BIO_MONSTER_MONEY_MULT and BIO_MONSTER_RESEARCH_MULT) and
 * upgradeNearingCompletionMessage, upgradeTo (a nest type name, optional) and bonusSuffixes
 * ({bonus name: suffix}: empires with that bonus read the nest's texts under keys with the suffix).
 */
public strictfp class MonsterNestType extends Loadable {
	public ArrayList<Airship> additionalConstructions = new ArrayList<>();
	public AIQuality aiQuality;
	public int attackRadius;
	public ArrayList<Airship> baseConstructions = new ArrayList<>();
	public HeraldicStyle heraldicStyle;
	public ArrayList<String> homeFleet = new ArrayList<>();
	public int income;
	public ArrayList<LandscapeType> landscapeTypes;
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
	public int rewardMoney;
	public int rewardResearch;
	public boolean bio;
	private final String upgradeToName;
	private final TreeMap<String, String> bonusSuffixes = new TreeMap<String, String>();

	public MonsterNestType(JSONObject o) throws IOException {
		super(o.getString("name"));
		aiQuality = AIQuality.valueOf(o.getString("aiQuality"));
		attackRadius = o.getInt("attackRadius");
		income = o.getInt("income");
		minAttackFleetStrength = o.getInt("minAttackFleetStrength");
		minTimeBetweenCityRaids = o.getInt("minTimeBetweenCityRaids");
		minTimeBetweenRaids = o.getInt("minTimeBetweenRaids");
		msForUpgrade = o.optInt("msForUpgrade", 0);
		msUntilUpgrade = o.getInt("msUntilUpgrade");
		spawnWeight = o.getInt("spawnWeight");
		upgradeMsPerRaidSuccess = o.optInt("upgradeMsPerRaidSuccess", 0);
		rewardMoney = o.optInt("rewardMoney", 0);
		rewardResearch = o.optInt("rewardResearch", 0);
		needsRoad = o.optBoolean("needsRoad", false);
		oneOnly = o.optBoolean("oneOnly", false);
		respawns = o.optBoolean("respawns", true);
		bio = o.optBoolean("bio", false);
		upgradeNearingCompletionMessage = o.optBoolean("upgradeNearingCompletionMessage", false);
		upgradeToName = o.optString("upgradeTo", null);
		heraldicStyle = o.has("heraldicStyle") ? HeraldicStyle.ofName(o.getString("heraldicStyle")) : null;
		if (o.has("landscapeTypes")) {
			landscapeTypes = new ArrayList<LandscapeType>();
			JSONArray a = o.getJSONArray("landscapeTypes");
			for (int i = 0; i < a.length(); i++) { landscapeTypes.add(LandscapeType.ofName(a.getString(i))); }
		}
		JSONArray a = o.getJSONArray("baseConstructions");
		for (int i = 0; i < a.length(); i++) { baseConstructions.add(design(a.getString(i))); }
		a = o.optJSONArray("additionalConstructions");
		for (int i = 0; a != null && i < a.length(); i++) { additionalConstructions.add(design(a.getString(i))); }
		a = o.optJSONArray("homeFleet");
		for (int i = 0; a != null && i < a.length(); i++) { homeFleet.add(a.getString(i)); }
		JSONObject bs = o.optJSONObject("bonusSuffixes");
		if (bs != null) {
			for (String k : bs.keySet()) { bonusSuffixes.put(Bonus.ofName(k).name, bs.getString(k)); }
		}
	}

	/** A monster design by file name (without .json): from the mod being loaded, the base data, or an enabled mod. */
	static Airship design(String name) throws IOException {
		File f = Loadable.loadingMod() == null ? null : new File(new File(Loadable.loadingMod().dir, "monsters"), name + ".json");
		if (f == null || !f.exists()) {
			f = new MonsterBackend().getFile(Collections.singletonList(name + ".json"));
		}
		if (f == null) { throw new Loadable.NotFoundException("No monster design named " + name); }
		Airship s = new Airship(new JSONObject(FileUtils.readFileToString(f, "UTF-8")), true);
		s.setBaseBonuses(new BonusSet());
		return s;
	}

	/** The suffix of the texts an empire with one of the listed bonuses reads, or "". */
	public String bonusSuffix(Empire e) {
		for (Map.Entry<String, String> en : bonusSuffixes.entrySet()) {
			if (e.hasBonus(Bonus.ofName(en.getKey()))) { return en.getValue(); }
		}
		return "";
	}

	public LandscapeType getLandscapeType(Random r) {
		return landscapeTypes.get(r.nextInt(landscapeTypes.size()));
	}

	/** What clearing a nest of this type brings: money and research points. */
	public void giveRewardTo(Empire e, WorldMap m) {
		double moneyMult = bio ? EmpireStat.BIO_MONSTER_MONEY_MULT.get(e.bonuses) : 1;
		double researchMult = bio ? EmpireStat.BIO_MONSTER_RESEARCH_MULT.get(e.bonuses) : 1;
		e.setMoney(e.getMoney() + (int) (rewardMoney * moneyMult));
		e.researchProgress += rewardResearch * researchMult;
	}

	public static MonsterNestType ofName(String s) {
		return Loadable.ofName(MonsterNestType.class, s);
	}

	/** The type a nest of this type grows into, or null. */
	public MonsterNestType upgradeTo() {
		return upgradeToName == null ? null : ofName(upgradeToName);
	}
}

package com.braveno.airships;

import org.json.*;

/**
 * A difficulty level of the strategic campaign, loaded from the data files. Keys: name, enemyAI
 * (AIQuality), the ints aiExtraMoney, attackInterval, playerAttackInterval (ms), extraAIStartingTechs,
 * maxAIBonusConstructions, mergeUrgency, minimalNestUpgradeTimeDivider, playerExtraMoney,
 * playerFinalCash, playerIncome, playerShipyardLevel, the boolean startingShip, and the doubles
 * monsterNestDensity and monsterNestIncomeMult (scaled by the MonsterSetting).
 */
public strictfp class DifficultyLevel extends Loadable {
	public int aiExtraMoney;
	public int attackInterval;
	public AIQuality enemyAI;
	public int extraAIStartingTechs;
	public int maxAIBonusConstructions;
	public int mergeUrgency;
	public int minimalNestUpgradeTimeDivider;
	public int playerAttackInterval;
	public int playerExtraMoney;
	public int playerFinalCash;
	public int playerIncome;
	public int playerShipyardLevel;
	public boolean startingShip;
	public double nestDensity;
	public double nestIncomeMult;

	public DifficultyLevel(JSONObject o) {
		super(o.getString("name"));
		aiExtraMoney = o.getInt("aiExtraMoney");
		attackInterval = o.getInt("attackInterval");
		enemyAI = AIQuality.valueOf(o.getString("enemyAI"));
		extraAIStartingTechs = o.getInt("extraAIStartingTechs");
		maxAIBonusConstructions = o.getInt("maxAIBonusConstructions");
		mergeUrgency = o.getInt("mergeUrgency");
		minimalNestUpgradeTimeDivider = o.getInt("minimalNestUpgradeTimeDivider");
		playerAttackInterval = o.getInt("playerAttackInterval");
		playerExtraMoney = o.getInt("playerExtraMoney");
		playerFinalCash = o.getInt("playerFinalCash");
		playerIncome = o.getInt("playerIncome");
		playerShipyardLevel = o.getInt("playerShipyardLevel");
		startingShip = o.getBoolean("startingShip");
		nestDensity = o.getDouble("monsterNestDensity");
		nestIncomeMult = o.getDouble("monsterNestIncomeMult");
	}

	public String getDesc() {
		return Lang._t("difficulty_" + name + "_desc");
	}

	public String getName() {
		return Lang._t("difficulty_" + name);
	}

	/** The share of nests that are occupied. */
	public double monsterNestDensity(MonsterSetting ms) {
		return nestDensity * ms.nestDensityMult;
	}

	public double monsterNestIncomeMult(MonsterSetting ms) {
		return nestIncomeMult * ms.nestIncomeMult;
	}

	public static DifficultyLevel ofName(String s) {
		return Loadable.ofName(DifficultyLevel.class, s);
	}
}

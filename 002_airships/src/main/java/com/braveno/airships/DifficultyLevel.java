package com.braveno.airships;

import org.json.*;

/** A difficulty level of the strategic campaign, loaded from the data files. */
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

	public DifficultyLevel(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String getDesc() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String getName() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public double monsterNestDensity(MonsterSetting monsterSetting) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int monsterNestIncomeMult(MonsterSetting monsterSetting) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static DifficultyLevel ofName(String s) {
		throw new UnsupportedOperationException("missing: campaign");
	}
}

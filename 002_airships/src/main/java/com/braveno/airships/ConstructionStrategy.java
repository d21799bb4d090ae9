package com.braveno.airships;

import java.util.*;

/** How an empire chooses what to build in the strategic campaign. */
public strictfp class ConstructionStrategy {
	public ArrayList<ArrayList<String>> buildingUpgradeSequences = new ArrayList<>();
	public ArrayList<ArrayList<String>> landshipUpgradeSequences = new ArrayList<>();
	public ArrayList<ArrayList<String>> shipUpgradeSequences = new ArrayList<>();
	public ArrayList<Tech.Choice> techs = new ArrayList<>();

	public static ArrayList<ConstructionStrategy> forCharge(Charge charge, DifficultyLevel difficultyLevel) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public ArrayList<Airship> getBestAvailableDesignTier(ShipType shipType, BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static void reload() {
		throw new UnsupportedOperationException("missing: campaign");
	}
}

package com.braveno.airships;

import java.util.*;

/** A city on the strategic map. */
public strictfp class City extends MapLocation {
	public static int[] SHIPYARD_SIZES;
	public int alertAmount;
	public ArrayList<MapLocation.ConstructionEntry> constructing = new ArrayList<>();
	public int constructionEntryIDCounter;
	public int constructionProgress;
	public Airship constructionTarget;
	public int constructionTargetCost;
	public boolean constructionTargetForcedToBeShip;
	public boolean constructionTargetOutOfCostGamut;
	public int economicDamage;
	public ArrayList<LandFormation> floaters = new ArrayList<>();
	public LandFormation ground;
	public boolean hasSeaRoute;
	public int id;
	public int income;
	public boolean isTown;
	public int landscapeVersion;
	public String name;
	public WorldMap.NavNode navNode;
	public Object nestsInTerritory;
	public Empire originalEmpire;
	public boolean probablyCoastal;
	public int roadDistanceToEnemy;
	public int shipyardLevel;
	public int takeoverAmount;
	public TakeoverMethod takeoverMethod;
	public boolean takeoverNeeded;
	public int x;
	public int y;

	public City(int id, int x, int y, String name, boolean b, int i1, int i2, CoatOfArms arms, int i3) {
		super(id, x, y);
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void addMessage(Object obj1, Object obj2, Object obj3) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean canBuild(ShipType shipType) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean canPlace(Airship ship, int i1, int i2, int i3, Fleet fleet, LandFormationTool.LFTarget lFTarget) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int constructionTimeCost() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static int constructionUnitCost(int i) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public Airship getConstructionTarget() {
		return constructionTarget;
	}

	public ArrayList<Airship> getDefences() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String getDisplayName() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String getName() {
		return name;
	}

	public Object name() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int refund(MapLocation.ConstructionEntry constructionEntry) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void removeDefence(Airship ship) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public ShipArrayList shipList(WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public ArrayList<Fleet> getFleets() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String getNameOrTranslationKey() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean nameIsTranslationKey() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public BonusSet bonuses() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public CoatOfArms getArms() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public AIQuality getAIQuality(WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String getNextShipID() {
		throw new UnsupportedOperationException("missing: campaign");
	}
}

package com.braveno.airships;

import java.util.*;
import org.json.*;

/** A kind of armour plate (e.g. wood or steel), loaded from the data files. */
public strictfp class ArmourType extends Loadable {
	public BonusableValue<ArrayList<Appearance>> damagedApps;
	public BonusableValue<ArrayList<ModuleType.FragmentImg>[][]> fragments;
	public boolean hidden;
	public double placePitch;
	public String placeSound;
	public Bonus required;
	public BonusableValue<Appearance> windowApp;

	public ArmourType(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList<BonusSet> getAppBonuses() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getBlastDmgAbsorb(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getCost(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getHP(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public String getName() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getPenDmgAbsorb(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArmourType getVariantGroupHeadOrThis() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList<ArmourType> getVariants() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public int getWeight(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean isVariantGroupMember() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static ArmourType ofName(String s) {
		throw new UnsupportedOperationException("missing: ship");
	}
}

package com.braveno.airships;

import java.util.*;
import org.json.*;

/**
 * A kind of armour plate (e.g. wood or steel), loaded from the data files. Keys: name, hp, cost,
 * weight, penDmgAbsorb, blastDmgAbsorb (BonusableValues), damagedApps (Appearances from intact to
 * most damaged, each a BonusableValue list), windowApp (Appearance, optional), placeSound,
 * placePitch (default 1), hidden, required (Bonus name), variantOf (name of the head of its
 * variant group, loaded before it).
 */
public strictfp class ArmourType extends Loadable {
	public BonusableValue<ArrayList<Appearance>> damagedApps;
	/** For each pair of damage stages (before, after), the fragments that break off between them. */
	public BonusableValue<ArrayList<ModuleType.FragmentImg>[][]> fragments;
	public boolean hidden;
	public double placePitch;
	public String placeSound;
	public Bonus required;
	public BonusableValue<Appearance> windowApp;
	private final BonusableValue<Integer> hp, cost, weight, penDmgAbsorb, blastDmgAbsorb;
	private final ArmourType variantHead;
	private final ArrayList<ArmourType> variants = new ArrayList<ArmourType>();

	public ArmourType(JSONObject o) {
		super(o.getString("name"));
		hp = BonusableValue.intFromJSON(o, "hp", 0);
		cost = BonusableValue.intFromJSON(o, "cost", 0);
		weight = BonusableValue.intFromJSON(o, "weight", 0);
		penDmgAbsorb = BonusableValue.intFromJSON(o, "penDmgAbsorb", 0);
		blastDmgAbsorb = BonusableValue.intFromJSON(o, "blastDmgAbsorb", 0);
		damagedApps = BonusableValue.listFromJSON(o, "damagedApps", new ArrayList<Appearance>(), (x, b) -> new Appearance(x));
		windowApp = BonusableValue.fromJSON(o, "windowApp", null, (x, b) -> new Appearance(x));
		placeSound = o.optString("placeSound", null);
		placePitch = o.optDouble("placePitch", 1);
		hidden = o.optBoolean("hidden", false);
		required = o.has("required") ? Bonus.ofName(o.getString("required")) : null;
		fragments = damagedApps.map((apps, bonus) -> {
			ArrayList<ModuleType.FragmentImg>[][] f = new ArrayList[apps.size()][apps.size()];
			for (int before = 0; before < apps.size(); before++) {
				for (int after = 0; after < apps.size(); after++) {
					f[before][after] = ModuleType.FragmentImg.get(mod, "arm " + name + " " + before + " " + after + (bonus == null ? "" : " " + bonus.name));
				}
			}
			return f;
		});
		variantHead = o.has("variantOf") ? ofName(o.getString("variantOf")) : null;
		if (variantHead != null) {
			variantHead.variants.add(this);
		} else {
			variants.add(this);
		}
	}

	/** The bonus sets under which the appearances differ from the plain ones. */
	public ArrayList<BonusSet> getAppBonuses() {
		ArrayList<BonusSet> l = damagedApps.bonusSets();
		l.remove(0);
		return l;
	}

	public int getBlastDmgAbsorb(BonusSet bonuses) {
		return blastDmgAbsorb.get(bonuses);
	}

	public int getCost(BonusSet bonuses) {
		return cost.get(bonuses);
	}

	public int getHP(BonusSet bonuses) {
		return hp.get(bonuses);
	}

	/** The name in the current language. */
	public String getName() {
		return Lang._t("armour_" + name);
	}

	public int getPenDmgAbsorb(BonusSet bonuses) {
		return penDmgAbsorb.get(bonuses);
	}

	public ArmourType getVariantGroupHeadOrThis() {
		return variantHead == null ? this : variantHead;
	}

	/** For the head of a variant group: itself and its variants, in load order. */
	public ArrayList<ArmourType> getVariants() {
		return variants;
	}

	public int getWeight(BonusSet bonuses) {
		return weight.get(bonuses);
	}

	/** Whether the type belongs to a group of more than one variant. */
	public boolean isVariantGroupMember() {
		return getVariantGroupHeadOrThis().variants.size() > 1;
	}

	public static ArmourType ofName(String s) {
		return Loadable.ofName(ArmourType.class, s);
	}
}

/*
 * Loads a named affinity from JSON and decides whether a ship suits it. accept first tries the
 * optional ceiling and speed thresholds, then the affinity's own module and armour lists. Last it
 * tries a fallback built from the parts the empire's bonuses favour. hasM and hasA do the
 * membership tests over a ship's modules and tile armour.
 */
package com.braveno.airships;

import java.util.ArrayList;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConstructionAffinity extends Loadable {
	public final ArrayList<ModuleType> modules = new ArrayList<>();
	public final ArrayList<ArmourType> armours = new ArrayList<>();
	public final int minServiceCeiling;
	public final int minAirshipSpeed;
	public final int minLandshipSpeed;
	
	/**
	 * Names are resolved through ofName as they are read. Absent lists stay empty and absent
	 * thresholds become 0, which accept treats as unset.
	 */
	public ConstructionAffinity(JSONObject o) {
		super(o.getString("name"));
		if (o.has("modules")) {
			JSONArray a = o.getJSONArray("modules");
			for (int i = 0; i < a.length(); i++) {
				modules.add(ModuleType.ofName(a.getString(i)));
			}
		}
		if (o.has("armours")) {
			JSONArray a = o.getJSONArray("armours");
			for (int i = 0; i < a.length(); i++) {
				armours.add(ArmourType.ofName(a.getString(i)));
			}
		}
		minServiceCeiling = o.optInt("minServiceCeiling", 0);
		minAirshipSpeed = o.optInt("minAirshipSpeed", 0);
		minLandshipSpeed = o.optInt("minLandshipSpeed", 0);
	}
	
	public static strictfp ConstructionAffinity ofName(String name) { return Loadable.ofName(ConstructionAffinity.class, name); }
	
	/**
	 * A module counts if the empire holds its required bonus, or a bonus that suits it: explosives
	 * for blast damage, gunnery or cheap guns for guns, armoured tanks for wheels. An armour
	 * counts if its required bonus is held, or if any stat is better under the empire's bonuses
	 * than under an empty BonusSet, such as lower cost or higher HP.
	 */
	private static strictfp boolean acceptDefault(Empire e, Airship ship) {
		ArrayList<ModuleType> interestingM = new ArrayList<>();
		ArrayList<ArmourType> interestingA = new ArrayList<>();
		for (ModuleType mt : Loadable.all(ModuleType.class)) {
			if (mt.getRequired() != null && e.hasBonus(mt.getRequired())) {
				interestingM.add(mt);
			} else if (e.hasBonus(Bonus.POWERFUL_EXPLOSIVES) && mt.getBlastDmg(e.bonuses()) > 0) {
				interestingM.add(mt);
			} else if ((e.hasBonus(Bonus.PRECISE_GUNNERY) || e.hasBonus(Bonus.CHEAP_GUNS)) && mt.isGun()) {
				interestingM.add(mt);
			} else if (e.hasBonus(Bonus.ARMOURED_TANKS) && !mt.getWheelSpecs().isEmpty()) {
				interestingM.add(mt);
			}			
		}
		BonusSet NONE = new BonusSet();
		for (ArmourType at : Loadable.all(ArmourType.class)) {
			if (at.required != null && e.hasBonus(at.required)) {
				interestingA.add(at);
			} else if (at.getBlastDmgAbsorb(e.bonuses()) > at.getBlastDmgAbsorb(NONE) ||
					at.getCost(e.bonuses()) < at.getCost(NONE) ||
					at.getHP(e.bonuses()) > at.getHP(NONE) ||
					at.getPenDmgAbsorb(e.bonuses()) > at.getPenDmgAbsorb(NONE) ||
					at.getWeight(e.bonuses()) < at.getWeight(NONE)) {
				interestingA.add(at);
			}
		}
		return hasM(ship, interestingM) || hasA(ship, interestingA);
	}
	
	public strictfp boolean accept(Empire e, Airship ship) {
		if (minServiceCeiling != 0 && ship.serviceCeiling() >= minServiceCeiling) {
			return true;
		}
		// Speed is multiplied by 100 before the comparison, so a minAirshipSpeed of 150 is met by
		// a speed of 1.5 or more. The ship's type picks which of the two thresholds applies.
		if (minAirshipSpeed != 0 && ship.type == ShipType.AIRSHIP && ship.getSpeed() * 100 >= minAirshipSpeed) {
			return true;
		}
		if (minLandshipSpeed != 0 && ship.type == ShipType.LANDSHIP && ship.getSpeed() * 100 >= minLandshipSpeed) {
			return true;
		}
		
		// The cheap list checks run before the fallback, which scans every loaded module and
		// armour type.
		return hasM(ship, modules) || hasA(ship, armours) || acceptDefault(e, ship);
	}
	
	/**
	 * Returns true on the first module whose type is in the list. An empty list gives false.
	 */
	public static strictfp boolean hasM(Airship ship, ArrayList<ModuleType> types) {
		for (Module m : ship.modules) {
			for (ModuleType mt : types) {
				if (m.type == mt) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same test as hasM, applied to the armour of each tile.
	 */
	public static strictfp boolean hasA(Airship ship, ArrayList<ArmourType> types) {
		for (Tile t : ship.tiles) {
			for (ArmourType at : types) {
				if (t.armour.type == at) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	public static final EnumSet<Bonus> GIVE_NONE_TO_THESE = EnumSet.of(Bonus.CHEAP_STEEL, Bonus.CHEAP_WOOD,
			Bonus.POWERFUL_EXPLOSIVES, Bonus.CHEAP_GUNS, Bonus.ROCKETS, Bonus.GATLING_GUNS,
			Bonus.HEAVY_CANNON, Bonus.HEAVY_WOODEN_ARMOUR, Bonus.HEAVY_STEEL_ARMOUR,
			Bonus.MASSIVE_STONE_WALLS, Bonus.FLAMETHROWERS, Bonus.SUSPENDIUM_CANNON,
			Bonus.GRAPPLING_HOOKS);
}

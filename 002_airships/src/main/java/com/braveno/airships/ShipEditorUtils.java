package com.braveno.airships;

import java.io.File;
import java.util.*;
import com.braveno.catengine.util.Utils;

/** Helpers of the ship editor: the design lists, what keeps a design from being used (errors) or hampers it (warnings), and its stats. */
public strictfp class ShipEditorUtils {
	/** The stats of a ship as (label key, value) pairs: cost (or rebuild cost from refitFrom, against a budget > 0), crew, lift, speed, stores. */
	public static ArrayList<Utils.Pair<String,String>> getStats(Airship ship, int budget, Airship refitFrom) {
		ArrayList<Utils.Pair<String, String>> l = new ArrayList<>();
		int cost = refitFrom == null ? ship.getCost() : ship.getRefitCostFrom(refitFrom);
		l.add(new Utils.Pair<>(refitFrom == null ? "Cost_" : "Rebuild_cost_", budget > 0 ? cost + " / " + budget : "" + cost));
		l.add(new Utils.Pair<>("Crew_", crewNeeded(ship) + " / " + workingBerths(ship)));
		l.add(new Utils.Pair<>("Troops_", "" + (ship.getOriginalAllQuartered() - workingBerths(ship))));
		l.add(new Utils.Pair<>("Service_ceiling_", ship.type.onGround ? "-" : "" + (int) ship.serviceCeiling()));
		l.add(new Utils.Pair<>("Speed_", ship.type.mobile ? "" + (int) StrictMath.round(ship.getSpeed() * 100) : "-"));
		l.add(new Utils.Pair<>("Weight_", "" + ship.getMass()));
		l.add(new Utils.Pair<>("Coal_", "" + ship.getOriginalCoalCapacity()));
		l.add(new Utils.Pair<>("Ammo_", "" + ship.getOriginalAmmoCapacity()));
		l.add(new Utils.Pair<>("Water_", "" + ship.getOriginalWaterCapacity()));
		l.add(new Utils.Pair<>("Repair_supplies_", "" + ship.getOriginalRepairCapacity()));
		return l;
	}

	/** The crew the modules need to run. */
	private static int crewNeeded(Airship ship) {
		int n = 0;
		for (Module m : ship.modules) { n += m.type.getCrew(ship.currentBonuses); }
		return n;
	}

	/** Berths for crew that work the modules. */
	private static int workingBerths(Airship ship) {
		int n = 0;
		for (Module m : ship.modules) {
			CrewType ct = m.type.getQuartersType(ship.currentBonuses);
			if (ct == null || ct.doesWork) { n += m.type.getQuarters(ship.currentBonuses); }
		}
		return n;
	}

	/**
	 * What keeps the design from being used, one line each (empty when none): no modules, parts not joined, modules the
	 * crew cannot reach, no command, too few berths, too little lift, no propulsion; with checkCost a cost (or refit cost
	 * from original) over money; with checkTech parts whose bonus is not in bonuses.
	 */
	public static ArrayList<String> shipErrors(Airship ship, boolean checkCost, boolean checkTech, int money, BonusSet bonuses, Airship original, UniScreen us) {
		ArrayList<String> l = new ArrayList<>();
		if (ship.modules.isEmpty()) {
			l.add(Lang._t("error_no_modules"));
			return l;
		}
		if (!ship.isFullyConnected()) { l.add(Lang._t("error_not_connected")); }
		if (!ship.isPathingFullyConnected()) { l.add(Lang._t("error_unreachable")); }
		if (ship.isPermanentlyNotUnderCommand()) { l.add(Lang._t("error_no_command")); }
		int crew = crewNeeded(ship), berths = workingBerths(ship);
		if (crew > berths) { l.add(Lang._t("error_crew", crew, berths)); }
		if (!ship.type.onGround && ship.serviceCeiling() <= 0) { l.add(Lang._t("error_no_lift")); }
		if (ship.type.mobile && ship.getPropulsion() <= 0) { l.add(Lang._t("error_no_propulsion")); }
		if (checkCost) {
			int cost = original == null ? ship.getCost() : ship.getRefitCostFrom(original);
			if (cost > money) { l.add(Lang._t("error_cost", cost, money)); }
		}
		if (checkTech && bonuses != null) {
			for (Bonus b : ship.getRequiredBonuses().list()) {
				if (!bonuses.contains[b.ordinal()]) {
					Tech.Choice c = Tech.findProvider(b);
					l.add(Lang._t("error_tech", c == null ? b.getName() : c.name));
				}
			}
		}
		return l;
	}

	/** What hampers a working design: no weapons or boarders, guns without an ammunition store, engines without coal. */
	public static ArrayList<String> shipWarnings(Airship ship) {
		ArrayList<String> l = new ArrayList<>();
		if (ship.modules.isEmpty()) { return l; }
		if (ship.harmlessReason() != null) { l.add(ship.harmlessReason()); }
		boolean guns = false, coal = false;
		for (Module m : ship.modules) {
			guns |= m.type.isGun();
			coal |= m.type.getCoalReload(ship.currentBonuses) > 0;
		}
		if (guns && ship.getOriginalAmmoCapacity() == 0) { l.add(Lang._t("warning_no_ammo")); }
		if (coal && ship.getOriginalCoalCapacity() == 0) { l.add(Lang._t("warning_no_coal")); }
		return l;
	}

	/** The saved designs of a type, in <gameDir>/<type's folder> (made if missing), shown with the helper widget shw. */
	public static ConstructionBackend shipsList(ShipType shipType, ShipHelperWidget shw) {
		new File(AGame.getGameDirectory(), shipType.dirName).mkdirs();
		return new ConstructionBackend(shipType, shw);
	}
}

/*
 * Shows a repair button under a DefencesIntent for ships whose module count differs from their
 * original design, except mobile ships in a town. The price is the refit cost plus, for buildings,
 * the landscape cost of placing the design where the building stands.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class RepairShipButton extends UniScreen.ShipButton {
	@Override public boolean visible(Airship ship, Combat.Side side, UniScreen us) {
		return 
			us.intent instanceof DefencesIntent
			&& ship.getOriginalDesign() != null
			&& ship.getOriginalDesign().modules.size() != ship.modules.size()
			&& (!us.city.isTown || !ship.type.mobile)
		;
	}

	/**
	 * Buildings must also pass the placement check with the ship removed from the list; e.g. a
	 * refit cost of 100 plus a landscape cost of 20 needs at least 120 money.
	 */
	@Override public boolean enabled(Airship ship, Combat.Side side, UniScreen us) {
		DefencesIntent di = (DefencesIntent) us.intent;
		int cost = ship.getOriginalDesign().getRefitCostFrom(ship);
		if (ship.type == ShipType.BUILDING) {
			ShipArrayList sl = (ShipArrayList) us.city.shipList(di.ss.w.map);
			sl.remove(ship);
			PlaceShipTool.Placement p = PlaceShipTool.getPlacement(ship.getOriginalDesign(), ship.getX(), ship.getY(), ship.flipped, us.city.ground, sl, true, 1);
			if (!p.succeeded) { return false; }
			cost += p.landscapeCost;
		}
		return cost <= di.ss.w.player.money;
	}

	@Override public String text(Airship ship, Combat.Side side, UniScreen us) {
		DefencesIntent di = (DefencesIntent) us.intent;
		int cost = ship.getOriginalDesign().getRefitCostFrom(ship);
		if (ship.type == ShipType.BUILDING) {
			ShipArrayList sl = (ShipArrayList) us.city.shipList(di.ss.w.map);
			sl.remove(ship);
			PlaceShipTool.Placement p = PlaceShipTool.getPlacement(ship.getOriginalDesign(), ship.getX(), ship.getY(), ship.flipped, us.city.ground, sl, true, 1);
			cost += p.landscapeCost;
		}
		return Lang._t("Repair_Sx", cost);
	}

	@Override public void click(Input in, Airship ship, Combat.Side side, UniScreen us) {
		DefencesIntent di = (DefencesIntent) us.intent;
		di.ss.repairShip(us.city, ship);
	}
}

/*
 * Spreads combat setup over several ticks so that progress can be shown. The first call
 * precomputes AI values for every ship on both sides. Each later call initialises one ship's AI,
 * walking side 0's ships and then side 1's as one sequence. Each result reports done, position,
 * total and a label naming the next ship.
 */
package com.braveno.airships;

public strictfp class InitCombatProcess implements GenericProcess {
	public final Combat combat;
	/**
	 * -1 means the precalc pass hasn't run; after that it indexes both sides as one list, side 0
	 * first.
	 */
	private int shipIndex = -1;
	
	public InitCombatProcess(Combat combat) {
		this.combat = combat;
	}

	@Override
	public GenericProgress tick() {
		int ships0 = combat.sides.get(0).ships.size();
		int ships1 = combat.sides.get(1).ships.size();
		int nShips = ships0 + ships1;
		// Maps the combined index to a side; with 3 and 2 ships, index 4 is side 1's ship 1.
		Airship nextShip = shipIndex + 1 < ships0 ? combat.sides.get(0).ships.get(shipIndex + 1) : shipIndex + 1 - ships0 < ships1 ? combat.sides.get(1).ships.get(shipIndex + 1 - ships0) : null;
		if (shipIndex == -1) {
			for (Combat.Side s : combat.sides) {
				for (Airship ship : s.ships) {
					ship.precalcAIValues(combat);
				}
			}
			
			shipIndex++;
			return new GenericProgress(nextShip == null, shipIndex, nShips, nextShip == null ? Lang._t("Done") : Lang._t("Preparing_x", nextShip.getName()));
		}
		Airship ship = shipIndex < ships0 ? combat.sides.get(0).ships.get(shipIndex) : shipIndex - ships0 < ships1 ? combat.sides.get(1).ships.get(shipIndex - ships0) : null;
		if (ship == null) {
			return new GenericProgress(true, nShips, nShips, Lang._t("Done"));
		}
		if (ship.ai != null) {
			ship.ai.init();
		}
		// Post-increment reports the index just handled, then advances to the next ship.
		return new GenericProgress(nextShip == null, shipIndex++, nShips, nextShip == null ? Lang._t("Done") : Lang._t("Preparing_x", nextShip.getName()));
	}
	
	
	
}

/*
 * Adds a Scrap button to ships on defence screens, except for mobile ships in a town. Clicking it
 * raises a confirmation dialog. Confirming sends a scrapShip command carrying the player's empire
 * id, then clears the dialog.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class ScrapShipButton extends UniScreen.ShipButton {
	@Override
	public boolean visible(Airship ship, Combat.Side side, UniScreen us) {
		return us.intent instanceof DefencesIntent && (!us.city.isTown || !ship.type.mobile);
	}
	
	@Override
	public String text(Airship ship, Combat.Side side, UniScreen us) {
		return Lang._t("Scrap");
	}

	@Override
	public void click(Input in, Airship ship, Combat.Side side, UniScreen us) {
		us.confirmDialog = new ScrapConfirmDialog(ship);
	}
	
	public static strictfp class ScrapConfirmDialog implements ConfirmDialog {
		public Airship ship;
		
		public ScrapConfirmDialog(Airship ship) {
			this.ship = ship;
		}
		
		public int getValue() {
			// The refund is an eighth of the cost with integer division, so a ship costing 100
			// gives 12 gold.
			return ship.getCost() / 8;
		}
		
		public String text() {
			return Lang._t("Scrap_x_for_y_gold", ship.getName(), getValue());
		}
		
		public String okText() {
			return Lang._t("OK");
		}
		
		public String cancelText() {
			return Lang._t("Cancel");
		}
		
		public void ok(UniScreen us) {
			us.cw.giveCommand(us.cw.shipMsg("scrapShip", ship).put("empire", us.cw.player.id));
			us.confirmDialog = null;
		}
		
		public void cancel(UniScreen us) {
			us.confirmDialog = null;
		}
	}
}

/*
 * Build button for a design made from the defences screen. It is enabled while the design has no
 * errors against the city owner's money and bonuses. A click sends a compressed build order for
 * the city and returns to the defences intent.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class DoBuildFromDefencesButton extends UniScreen.Button {
	@Override public boolean visible(UniScreen us) {
		return us.intent instanceof DesignFromDefencesIntent;
	}
	
	@Override
	public boolean enabled(UniScreen us) {
		DesignFromDefencesIntent dfdi = (DesignFromDefencesIntent) us.intent;
		return ShipEditorUtils.shipErrors(dfdi.getShip(us), true, true, us.wm.owner(us.city).getMoney(), us.wm.owner(us.city).bonuses(), null, us).isEmpty();
	}

	@Override
	public String text(UniScreen us) {
		return Lang._t("Build");
	}

	@Override
	public void click(Input in, UniScreen us) {
		DesignFromDefencesIntent dfdi = (DesignFromDefencesIntent) us.intent;
		Airship ship = dfdi.getShip(us);
		// The bonuses are set and the ship repaired before it is serialized, so the order carries
		// both.
		ship.setBaseBonuses(us.wm.owner(us.city).bonuses());
		ship.repair();
		// If the command is rejected as too large, the error is shown and the designer stays open
		// with the ship intact.
		if (!us.cw.giveCommandWithSizeCheck(Client.msg("buildShip").put("ship", Compression.compressToString(ship.toJSON(null).toString())).put("city", us.city.id))) {
			us.g.showError(Lang._t("sent_construction_too_large"));
			return;
		}
		// The ship and the standalone edit ship are cleared as the screen goes back to the
		// DefencesIntent held in di.
		dfdi.setShip(us, null);
		us.intent = ((DesignFromDefencesIntent) us.intent).di;
		us.tool = UniScreen.NAVIGATE;
		us.standaloneEditShip = null;
	}

	@Override public String hotkey(UniScreen us) {
		return "B";
	}

	@Override public String translatedHotkey(UniScreen us) {
		// Uses the strategic build button's key entry.
		return Keys.get("DoBuildFromStrategicButton_B", "B");
	}
}

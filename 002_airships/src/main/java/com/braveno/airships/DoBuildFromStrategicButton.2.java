/*
 * Build button for a design started from the strategic map. It is enabled when the ship has no
 * errors against the player's money and bonuses. A click hands the ship to buildWithoutNaming and
 * shows the strategic screen again.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class DoBuildFromStrategicButton extends UniScreen.Button {
	@Override public boolean visible(UniScreen us) {
		return us.intent instanceof DesignFromStrategicIntent;
	}
	
	@Override
	public boolean enabled(UniScreen us) {
		DesignFromStrategicIntent dtbi = (DesignFromStrategicIntent) us.intent;
		StrategicScreen ss = dtbi.ss;
		// Passes null both for the ignored ship and for the screen, unlike the defences variant.
		return ShipEditorUtils.shipErrors(dtbi.getShip(us), true, true, ss.w.player.getMoney(), ss.w.player.bonuses(), null, null).isEmpty();
	}

	@Override
	public String text(UniScreen us) {
		return Lang._t("Build");
	}
	
	@Override
	public String hotkey(UniScreen us) {
		return "B";
	}

	@Override
	public void click(Input in, UniScreen us) {
		DesignFromStrategicIntent dtbi = (DesignFromStrategicIntent) us.intent;
		StrategicScreen ss = dtbi.ss;
		ss.buildWithoutNaming(dtbi.getShip(us));
		us.g.s = ss;
	}
}

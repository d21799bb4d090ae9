/*
 * A toolbar toggle on hotkey T, shown for ship-edit intents other than challenge editing, that
 * flips TechFilterPanel's active flag and shows that flag as its selected state.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import static com.braveno.airships.Lang._t;

public strictfp class TechFilterToggle extends UniScreen.Button {

	@Override public boolean visible(UniScreen us) { return (us.intent instanceof EditShipIntent) && !(us.intent instanceof ChallengeEditShipIntent); }

	@Override public String text(UniScreen us) { return _t("Filter_Techs"); }

	/**
	 * The panel is looked up on each click, so the toggle keeps no state of its own.
	 */
	@Override public void click(Input in, UniScreen us) {
		TechFilterPanel tfp = us.panel(TechFilterPanel.class);
		tfp.active = !tfp.active;
	}

	@Override public boolean isToggle() { return true; }

	@Override public boolean selected(UniScreen us) { return us.panel(TechFilterPanel.class).active; }

	@Override public String hotkey(UniScreen us) { return "T"; }
	
}

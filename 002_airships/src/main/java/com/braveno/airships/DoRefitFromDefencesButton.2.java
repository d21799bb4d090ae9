/*
 * Refit button on the defences screen. It checks the edited design against the city owner's money
 * and bonuses, passing the ship being refitted as the ignored original. A click asks the strategic
 * screen to rebuild that ship as the new design in this city, then returns to the defences intent.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class DoRefitFromDefencesButton extends UniScreen.Button {
	@Override public boolean visible(UniScreen us) {
		return us.intent instanceof RefitFromDefencesIntent;
	}
	
	@Override
	public boolean enabled(UniScreen us) {
		RefitFromDefencesIntent rfdi = (RefitFromDefencesIntent) us.intent;
		return ShipEditorUtils.shipErrors(rfdi.getShip(us), true, true, us.wm.owner(us.city).getMoney(), us.wm.owner(us.city).bonuses(), ((RefitFromDefencesIntent) us.intent).getIgnoredOriginalShip(us), us).isEmpty();
	}

	@Override
	public String text(UniScreen us) {
		return Lang._t("Refit");
	}

	@Override
	public void click(Input in, UniScreen us) {
		RefitFromDefencesIntent rfdi = (RefitFromDefencesIntent) us.intent;
		// getIgnoredOriginalShip names the ship that the edited design replaces.
		rfdi.di.ss.rebuild(us.city, rfdi.getIgnoredOriginalShip(us), rfdi.getShip(us), false);
		us.intent = ((RefitFromDefencesIntent) us.intent).di;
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

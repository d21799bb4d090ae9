/*
 * A UniScreen button that appears only while the intent is a RefitFromStrategicIntent. It is
 * enabled only when ShipEditorUtils.shipErrors finds nothing wrong with the edited ship, checked
 * against the player's money and bonuses and the original ship. A click asks the strategic screen
 * to rebuild the city's original as the edited ship, then makes that screen current.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class DoRefitFromStrategicButton extends UniScreen.Button {
    @Override public boolean visible(UniScreen us) { return us.intent instanceof RefitFromStrategicIntent; }
    @Override public boolean enabled(UniScreen us) {
        RefitFromStrategicIntent rfsi = (RefitFromStrategicIntent) us.intent;
        StrategicScreen ss = rfsi.ss;
        return ShipEditorUtils.shipErrors(rfsi.getShip(us), true, true, ss.w.player.money, ss.w.player.bonuses(), rfsi.getOriginal(us), us).isEmpty();
    }
    @Override public String text(UniScreen us) { return Lang._t("Refit"); }
    @Override public String hotkey(UniScreen us) { return "B"; }
    /**
     * The translation is looked up under the build button's key, so refit and build share one
     * translated binding.
     */
    @Override public String translatedHotkey(UniScreen us) { return Keys.get("DoBuildFromStrategicButton_B", "B"); }
    @Override public void click(Input in, UniScreen us) {
        RefitFromStrategicIntent rfsi = (RefitFromStrategicIntent) us.intent;
        StrategicScreen ss = rfsi.ss;
        ss.rebuild(rfsi.city, rfsi.getOriginal(us), rfsi.getShip(us));
        us.g.s = ss;
    }    
}

/*
 * Toolbar button shown while a ship is designed from the defences view. It is enabled only when
 * the design has no errors against the city owner's money and bonuses. Clicking sends a buildShip
 * command with the compressed ship JSON and the city id, then clears the design and returns to the
 * defences intent with the navigate tool.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class DoBuildFromDefencesButton extends UniScreen.Button {
    @Override public boolean visible(UniScreen us) {
        return us.intent instanceof DesignFromDefencesIntent;
    }
    
    @Override public boolean enabled(UniScreen us) {
        // The cast relies on the intent type that visible checks.
        DesignFromDefencesIntent dfdi = (DesignFromDefencesIntent) us.intent;
        return ShipEditorUtils.shipErrors(dfdi.getShip(us), true, true,
            us.wm.owner(us.city).money, us.wm.owner(us.city).bonuses(), null, us).isEmpty();
    }
    
    @Override public String text(UniScreen us) { return Lang._t("Build"); }
    
    @Override public void click(Input in, UniScreen us) {
        DesignFromDefencesIntent dfdi = (DesignFromDefencesIntent) us.intent;
        
        Airship ship = dfdi.getShip(us);
        ship.constructionBonuses = us.wm.owner(us.city).bonuses();
        ship.currentBonuses = us.wm.owner(us.city).bonuses();
        // If the command is too large, an error is shown and both the design and the intent stay
        // as they are.
        if (!us.cw.giveCommandWithSizeCheck(Client.msg("buildShip")
                .put("ship", Compression.compressToString(ship.toJSON(null).toString()))
                .put("city", us.city.id))) {
            us.g.showError(Lang._t("sent_construction_too_large"));
            return;
        }
        dfdi.setShip(us, null);
        us.intent = ((DesignFromDefencesIntent) us.intent).di;
        us.tool = UniScreen.NAVIGATE;
    }
    
    @Override public String hotkey(UniScreen us) { return "B"; }
    @Override public String translatedHotkey(UniScreen us) { return Keys.get("DoBuildFromStrategicButton_B", "B"); }
}

/*
 * Button shown while a ship is refitted from the defences view. It is enabled when the new design
 * has no errors given the owner's money and bonuses, judged against the original ship. Clicking
 * applies the refit locally: it carries the network ID over, sets the bonuses, charges the refit
 * cost, removes the ship from the owner and queues a REFIT construction entry in the city, then
 * returns to the defences intent. No command is sent from here.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class DoRefitFromDefencesButton extends UniScreen.Button {
    @Override public boolean visible(UniScreen us) {
        return us.intent instanceof RefitFromDefencesIntent;
    }
    
    @Override public boolean enabled(UniScreen us) {
        RefitFromDefencesIntent rfdi = (RefitFromDefencesIntent) us.intent;
        return ShipEditorUtils.shipErrors(rfdi.getShip(us), true, true,
            us.wm.owner(us.city).money, us.wm.owner(us.city).bonuses(), ((RefitFromDefencesIntent) us.intent).original, us).isEmpty();
    }
    
    @Override public String text(UniScreen us) { return Lang._t("Refit"); }
    
    @Override public void click(Input in, UniScreen us) {
        RefitFromDefencesIntent rfdi = (RefitFromDefencesIntent) us.intent;
        
        Airship original = rfdi.getOriginal(us);
        
        Airship ship = rfdi.getShip(us);
        // The refitted design keeps the original's networkID.
        ship.networkID = original.networkID;
        ship.constructionBonuses = us.wm.owner(us.city).bonuses();
        ship.currentBonuses = us.wm.owner(us.city).bonuses();
        
        // The cost is worked out against the original and deducted at once; enabled has already
        // checked the design against the owner's money.
        int cost = ship.getRefitCostFrom(original);
        
        Empire owner = us.wm.owner(us.city);
        owner.money -= cost;
        owner.remove(ship, us.wm);
        
        ship.updateOriginalDesign();
        us.city.constructing.add(new MapLocation.ConstructionEntry(
            ship,
            original,
            cost,
            MapLocation.ConstructionEntry.Type.REFIT,
            us.city.constructionEntryIDCounter++
        ));
        
        us.intent = ((RefitFromDefencesIntent) us.intent).di;
        us.tool = UniScreen.NAVIGATE;
    }
    
    @Override public String hotkey(UniScreen us) { return "B"; }
    @Override public String translatedHotkey(UniScreen us) { return Keys.get("DoBuildFromStrategicButton_B", "B"); }
}

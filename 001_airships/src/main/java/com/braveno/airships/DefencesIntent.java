/*
 * Screen intent for viewing a city's defences from the strategic screen. The first tick zooms out
 * to fit the defences. In multiplayer, each tick advances the strategic screen in the background
 * and switches to its combat screen when the combat info names this city as the defender. It also
 * does an emergency save and returns to the multiplayer menu once the connection drops. Ship
 * placement is limited to SingleCombatSetupIntent.RIGHT_RECT whatever the side.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class DefencesIntent implements UniScreen.Intent, RestrictsShipPlacement, HasStrategicScreen {
    public StrategicScreen ss;
    public boolean first = true;
    
    @Override public StrategicScreen getStrategicScreen() { return ss; }

    public DefencesIntent(StrategicScreen ss) {
        this.ss = ss;
    }

    @Override
    public void tick(Input in, int ms, UniScreen us) {
        // The flag makes the zoom happen only once per intent instance.
        if (first) {
            ZoomToFitButton.zoomOutToDefences(in, us);
            first = false;
        }
        
        if (ss.w.isMultiplayer()) {
            ss.backgroundTick(ms);
            // The defending location is compared with us.city by reference.
            if (ss.w.combatInfo != null && ss.w.combatInfo.defendingLoc == us.city && ss.combatUniScreen != null) {
                ss.g.s = ss.combatUniScreen;
            }
        }
        
        // The check runs even on a tick that just switched screens, so a lost connection still
        // wins.
        if (ss.w.isMultiplayer() && !ss.g.isConnected()) {
            ss.emergencySave("disconnected");
            ss.g.showError(Lang._t("Connection_lost"));
            ss.g.s = new MainMenu(ss.g, MainMenu.Submenu.MULTIPLAYER);
        }
    }

    @Override public boolean showOutside() { return false; }

    @Override public boolean showDecals() { return true; }
    
    @Override public Rect2D placementLimits(int sideIndex, UniScreen us) {
        return SingleCombatSetupIntent.RIGHT_RECT;
    }

    @Override public boolean drawAsBlueprint() { return false; }
    @Override public boolean allowMultiSelect() { return false; }
}

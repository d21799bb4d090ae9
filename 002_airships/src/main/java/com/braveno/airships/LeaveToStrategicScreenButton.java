/*
 * Provides the Leave button, with hotkey L, that returns to the strategic screen (ss) stored in
 * the current intent. It shows for defences, espionage and city view. For the multiplayer campaign
 * combat setup and combat intents, it shows only when spectating. Escape clicks it unless text is
 * being typed or a multi-place ship tool is active.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import static com.braveno.airships.Lang._t;

public strictfp class LeaveToStrategicScreenButton extends UniScreen.Button {
    @Override public boolean visible(UniScreen us) {
        // For the two multiplayer campaign intents, the spectate flag alone decides visibility.
        if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) {
            return ((MultiplayerCampaignCombatSetupIntent) us.intent).spectate;
        } else if (us.intent instanceof MultiplayerCampaignCombatIntent) {
            return ((MultiplayerCampaignCombatIntent) us.intent).spectate;
        }
        return (
            us.intent instanceof DefencesIntent ||
            us.intent instanceof EspionageIntent ||
            us.intent instanceof ViewCityIntent
        );
    }

    @Override public String text(UniScreen us) { return _t("Leave"); }
    
    /**
     * Each intent type copies its own stored strategic screen into the game's current screen.
     */
    @Override public void click(Input in, UniScreen us) {
        if (us.intent instanceof DefencesIntent) {
            us.g.s = ((DefencesIntent) us.intent).ss;
        }
        if (us.intent instanceof EspionageIntent) {
            us.g.s = ((EspionageIntent) us.intent).ss;
        }
        if (us.intent instanceof ViewCityIntent) {
            us.g.s = ((ViewCityIntent) us.intent).ss;
        }
        if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) {
            us.g.s = ((MultiplayerCampaignCombatSetupIntent) us.intent).ss;
        }
        if (us.intent instanceof MultiplayerCampaignCombatIntent) {
            us.g.s = ((MultiplayerCampaignCombatIntent) us.intent).ss;
        }
    }
    
    @Override public void tick(Input in, UniScreen us) {
        if (us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).multiPlace) { return; }
        if (!us.textInputOccurring() && in.keyPressed("ESCAPE")) {
            click(in, us);
        }
    }
    
    @Override public String hotkey(UniScreen us) { return "L"; }
}

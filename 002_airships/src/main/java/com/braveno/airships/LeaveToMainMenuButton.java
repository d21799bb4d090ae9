/*
 * Provides the Leave button, with hotkey L, for single combat, mission editing, mission combat,
 * mission setup, single combat setup and playback. Running combats and mission editing hand off to
 * their intent's own leave method. The remaining intents first show a confirmation dialog. Once
 * confirmed, the game's screen becomes the missions screen for mission setup, the replay submenu
 * for playback, or the design-and-fight submenu otherwise.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import com.braveno.airships.MainMenu.Submenu;

import static com.braveno.airships.Lang._t;
import static com.braveno.airships.UniScreen.NAVIGATE;

public strictfp class LeaveToMainMenuButton extends UniScreen.Button {
    @Override public boolean visible(UniScreen us) {
        return (
            us.intent instanceof SingleCombatSetupIntent ||
            us.intent instanceof SingleCombatIntent ||
            us.intent instanceof EditMissionIntent ||
            us.intent instanceof MissionCombatIntent ||
            us.intent instanceof MissionSetupIntent ||
            us.intent instanceof PlaybackIntent
        );
    }

    @Override public String text(UniScreen us) { return _t("Leave"); }
    
    @Override public void click(Input in, UniScreen us) {
        if (us.intent instanceof SingleCombatIntent) {
            ((SingleCombatIntent) us.intent).leave(us);
        } else if (us.intent instanceof EditMissionIntent) {
            ((EditMissionIntent) us.intent).leave(us);
        } else if (us.intent instanceof MissionCombatIntent) {
            ((MissionCombatIntent) us.intent).leave(us);
        } else {
            // Among the visible intents, this branch is reached only for single combat setup,
            // mission setup and playback.
            us.confirmDialog = new ConfirmDialog() {
                public String text() { return _t("Exit_combat_"); }
                public String okText() { return _t("OK"); }
                public String cancelText() { return _t("Cancel"); }
                public void ok(UniScreen us) {
                    if (us.intent instanceof MissionSetupIntent) {
                        us.g.s = new MissionsScreen(us.g);
                    } else if (us.intent instanceof PlaybackIntent) {
                        us.g.s = new MainMenu(us.g, Submenu.REPLAY);
                    } else {
                        // Of the visible intents, this fallback serves single combat setup.
                        us.g.s = new MainMenu(us.g, Submenu.DESIGN_AND_FIGHT);
                    }
                }
                public void cancel(UniScreen us) {
                    us.confirmDialog = null;
                }
            };
        }
    }
    
    /**
     * Escape acts only with the navigate tool. It is ignored during multi-place ship placement and
     * while a playback GIF capture is running (takeGifUntil is not -1).
     */
    @Override public void tick(Input in, UniScreen us) {
        if (us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).multiPlace) { return; }
        if (us.intent instanceof PlaybackIntent && ((PlaybackIntent) us.intent).takeGifUntil != -1) { return; }
        if ((us.tool == NAVIGATE) && in.keyPressed("ESCAPE")) {
            click(in, us);
        }
    }
    
    @Override public String hotkey(UniScreen us) { return "L"; }
}

/*
 * Provides the Leave button for multiplayer setup, which calls the intent's leave with false.
 * Escape does the same, except while a multi-place ship tool is active.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import static com.braveno.airships.Lang._t;

public strictfp class LeaveMPSetupButton extends UniScreen.Button {
    @Override public boolean visible(UniScreen us) { return us.intent instanceof MultiplayerSetupIntent; }

    @Override public String text(UniScreen us) { return _t("Leave"); }
    
    @Override public void click(Input in, UniScreen us) {
        ((MultiplayerSetupIntent) us.intent).leave(us, false);
    }
    
    @Override public void tick(Input in, UniScreen us) {
        if (us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).multiPlace) { return; }
        if (in.keyPressed("ESCAPE")) {
            ((MultiplayerSetupIntent) us.intent).leave(us, false);
        }
    }
}

/*
 * Provides the top-bar toggle, with hotkey E, that opens and closes LandscapeEditorPanel. It is
 * visible in non-multiplayer defences, in single combat setup and in mission editing. Its selected
 * state mirrors the panel's enabled flag.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import static com.braveno.airships.Lang._t;
import static com.braveno.airships.UniScreen.NAVIGATE;

public strictfp class LandscapeEditorToggle extends UniScreen.Button {
    @Override public boolean visible(UniScreen us) {
        return (
            (us.intent instanceof DefencesIntent && !((DefencesIntent) us.intent).ss.w.isMultiplayer()) ||
            us.intent instanceof SingleCombatSetupIntent ||
            us.intent instanceof EditMissionIntent
        );
    }

    @Override public String text(UniScreen us) { return _t("Edit_Landscape"); }
    
    /**
     * Opening only swaps navigate for a SOIL placement tool and leaves other tools alone; closing
     * resets the tool only when it is a PlaceLandBlockTool.
     */
    @Override public void click(Input in, UniScreen us) {
        LandscapeEditorPanel lep = us.panel(LandscapeEditorPanel.class);
        if (lep.enabled) {
            if (us.tool instanceof PlaceLandBlockTool) {
                us.tool = NAVIGATE;
            }
            lep.enabled = false;
        } else {
            if (us.tool == NAVIGATE) {
                us.tool = new PlaceLandBlockTool(LandBlockType.ofName("SOIL"));
            }
            lep.enabled = true;
        }
    }
    
    @Override public boolean isToggle() { return true; }
    
    @Override public boolean selected(UniScreen us) {
        return us.panel(LandscapeEditorPanel.class).enabled;
    }
    
    @Override public String hotkey(UniScreen us) { return "E"; }
}

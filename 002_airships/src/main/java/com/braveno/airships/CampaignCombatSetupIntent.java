/*
 * Setup-phase intent for a campaign battle. It carries the strategic screen and combat info,
 * allows multi-selection, and confines ship placement to the left rectangle for side 0 and the
 * right rectangle for side 1. On its first tick it zooms to fit. Leaving returns to the strategic
 * screen after running the world's immediatePostCombat and then the screen's postCombat.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class CampaignCombatSetupIntent implements UniScreen.Intent, RestrictsShipPlacement, HasCombatInfo {
    public StrategicScreen ss;
    public CombatInfo ci;

    public CampaignCombatSetupIntent(StrategicScreen ss, CombatInfo ci) {
        this.ss = ss;
        this.ci = ci;
    }

    @Override public boolean showOutside() { return false; }
    @Override public boolean showDecals() { return true; }
    @Override public boolean drawAsBlueprint() { return false; }
    @Override public boolean allowMultiSelect() { return true; }
    /**
     * Any side index other than 0 or 1 gets null instead of a rectangle.
     */
    @Override public Rect2D placementLimits(int sidei, UniScreen us) {
        switch (sidei) {
            case 0: return SingleCombatSetupIntent.LEFT_RECT;
            case 1: return SingleCombatSetupIntent.RIGHT_RECT;
        }
        return null;
    }
    @Override public CombatInfo getCombatInfo() { return ci; }

    @Override public StrategicScreen getStrategicScreen() { return ss; }
    
    public void leave(UniScreen us) {
        us.g.s = ss;
        ss.w.immediatePostCombat();
        ss.postCombat();
    }
    /**
     * Cleared after the first tick, so zoomToFit runs once per intent.
     */
    public boolean first = true;
    @Override public void tick(Input in, int ms, UniScreen us) {
        if (first) {
            ZoomToFitButton.zoomToFit(in, us, 1);
            first = false;
        }
    }

    
}

/*
 * A toggle button that shows or hides ReservePanel by flipping its visible flag, and shows as
 * selected while the panel is open. The button is always offered while the panel is open.
 * Otherwise it appears for multiplayer campaign combat and its setup unless spectating, and for
 * defences, campaign combat and campaign combat setup.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class ReservePanelToggle extends UniScreen.Button {

    public boolean visible(UniScreen us) {
        if (us.panel(ReservePanel.class).visible) { return true; }
        if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) {
            return !((MultiplayerCampaignCombatSetupIntent) us.intent).spectate;
        }
        if (us.intent instanceof MultiplayerCampaignCombatIntent) {
            return !((MultiplayerCampaignCombatIntent) us.intent).spectate;
        }
        return us.intent instanceof DefencesIntent || us.intent instanceof CampaignCombatIntent || us.intent instanceof CampaignCombatSetupIntent;
    }

    public boolean isToggle() { return true; }

    public boolean selected(UniScreen us) {
        return us.panel(ReservePanel.class).visible;
    }

    public String text(UniScreen us) {
        return Lang._t("Reserve_noun");
    }

    public void click(Input in, UniScreen us) {
        us.panel(ReservePanel.class).visible = !us.panel(ReservePanel.class).visible;
    }

    public String hotkey(UniScreen us) {
        return null;
    }
}

/*
 * Provides the ship editor's Leave button, with hotkey L. It leaves at once when the ship was just
 * saved; otherwise it opens a confirmation Dialog. Escape runs the same click unless text is being
 * typed. doLeave resets the tool and chooses the destination from the intent's subtype.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import com.braveno.airships.MainMenu.Submenu;

import static com.braveno.airships.Lang._t;
import static com.braveno.airships.UniScreen.NAVIGATE;

public strictfp class LeaveShipEditorButton extends UniScreen.Button {
    @Override public boolean visible(UniScreen us) { return us.intent instanceof EditShipIntent; }

    @Override public String text(UniScreen us) { return _t("Leave"); }
    
    @Override public void click(Input in, UniScreen us) {
        if (((EditShipIntent) us.intent).justSaved) {
            doLeave(us);
        } else {
            us.confirmDialog = new Dialog();
        }
    }
    
    @Override public void tick(Input in, UniScreen us) {
        if (!us.textInputOccurring() && in.keyPressed("ESCAPE")) {
            click(in, us);
        }
    }
    
    /**
     * Intents that match none of the branches only get the tool reset to navigate.
     */
    public static void doLeave(UniScreen us) {
        us.tool = NAVIGATE;
        if (us.intent instanceof EditFromDefencesIntent) {
            ((EditFromDefencesIntent) us.intent).setShip(us, null);
            // The cast reads the defences intent from the current intent before replacing it; the
            // screen stays the same and only the intent changes.
            us.intent = ((EditFromDefencesIntent) us.intent).di;
            us.standaloneEditShip = null;
        } else if (us.intent instanceof StrategicEditShipIntent) {
            ((StrategicEditShipIntent) us.intent).autosave(us);
            us.g.s = ((StrategicEditShipIntent) us.intent).ss;
        } else if (us.intent instanceof StandaloneEditShipIntent) {
            us.g.s = new MainMenu(us.g, Submenu.DESIGN_AND_FIGHT);
        } else if (us.intent instanceof ChallengeEditShipIntent) {
            us.g.s = new MainMenu(us.g, Submenu.AIRSHIP_ACADEMY);
        }   
    }
    
    @Override public String hotkey(UniScreen us) { return "L"; }
    
    public static strictfp class Dialog implements ConfirmDialog {
        public String text() { return _t("Leave_without_saving"); }
        public String okText() { return _t("Leave"); }
        public String cancelText() { return _t("Cancel"); }
        /**
         * The dialog is cleared before leaving; the abandoned ship's type is reported through
         * Analytics before doLeave runs.
         */
        public void ok(UniScreen us) { 
            us.confirmDialog = null;
            Analytics.shipAbandonUnsaved(((EditShipIntent) us.intent).getShip(us).type);
            doLeave(us);
        }
        public void cancel(UniScreen us) {
            us.confirmDialog = null;
        }
    }
}

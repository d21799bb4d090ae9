/*
 * Lists the edited ship's errors and warnings in a right-aligned column on the screen. The column
 * sits below the ChallengeInfoFloat and the OverlayChooserPanel, and its last y is stored in
 * bottom. How errors are checked depends on the intent: edits from defences use the city owner's
 * money and bonuses, strategic edits use the player's, challenges use the challenge budget, and
 * any other intent gets no money checks. Refit intents also pass their original ship.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

import static com.braveno.airships.AGame.FOUNT;
import static com.braveno.airships.MyDraw.BUTTON_SPACING;
import static com.braveno.airships.MyDraw.SIDE_CLEARANCE;
import static com.braveno.airships.MyDraw.UI_SPACING;
import static java.lang.StrictMath.max;
import static java.lang.StrictMath.min;

public strictfp class EditErrorsPanel implements UniScreen.InfoPanel {
    /**
     * Both are 16x16 icons from the "ui" sheet. Error rows get the background tinted red under the
     * icon; warning rows show the icon alone.
     */
    public final Img FIXER = new Img("ui", 480, 416, 16, 16, false);
    public final Img FIXER_BG = new Img("ui", 496, 416, 16, 16, false);
    
    public int bottom;
    
    @Override
    public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
        if (us.hideUI) { return; }
        if (!(us.intent instanceof EditShipIntent)) { return; }
        Airship ship = ((SingleShipIntent) us.intent).getShip(us);
        ArrayList<String> errList;
        if (us.intent instanceof EditFromDefencesIntent) {
            Empire owner = us.wm.owner(us.city);
            Airship original = us.intent instanceof RefitFromDefencesIntent ? ((RefitFromDefencesIntent) us.intent).original : null;
            errList = ShipEditorUtils.shipErrors(ship, true, true, owner.money, owner.bonuses(), original, us);
        } else if (us.intent instanceof EditFromStrategicIntent) {
            Empire owner = ((EditFromStrategicIntent) us.intent).ss.w.player;
            Airship original = us.intent instanceof RefitFromStrategicIntent ? ((RefitFromStrategicIntent) us.intent).original : null;
            errList = ShipEditorUtils.shipErrors(ship, true, true, owner.money, owner.bonuses(), original, us);
        } else if (us.intent instanceof ChallengeEditShipIntent) {
            Challenge challenge = ((ChallengeEditShipIntent) us.intent).challenge;
            // Cost is checked only when the challenge has a nonzero budget, and bonuses are not
            // applied.
            errList = ShipEditorUtils.shipErrors(ship, challenge.budget != 0, false, challenge.budget, null, null, us);
        } else {
            errList = ShipEditorUtils.shipErrors(ship, false, false, 0, null, null, us);
        }
        ArrayList<String> warnList = ShipEditorUtils.shipWarnings(ship);
        // More than 7 lines are cut to 6 plus a "..." row, with warnings removed from the end
        // first. For example, 5 errors and 4 warnings make 9 lines, so 3 warnings are dropped,
        // leaving 5 errors, 1 warning and "...".
        boolean dotDotDot = errList.size() + warnList.size() > 7;
        if (dotDotDot) {
            while (errList.size() + warnList.size() > 6) {
                if (warnList.isEmpty()) {
                    errList.remove(errList.size() - 1);
                } else {
                    warnList.remove(warnList.size() - 1);
                }
            }
        }
        // The column starts below whichever is lower, the challenge float (plus spacing) or the
        // overlay chooser.
        int y = max(us.findFloat(ChallengeInfoFloat.class).maxY + UI_SPACING, us.panel(OverlayChooserPanel.class).bottom);
        int w = 0;
        for (String s : errList) {
            w = max(w, (int) d.textSize(s, FOUNT).x);
        }
        for (String s : warnList) {
            w = max(w, (int) d.textSize(s, FOUNT).x);
        }
        // Text wider than 400 wraps within w, and each row advances by its wrapped height but
        // never less than the 16-pixel icon.
        w = min(400, w);
        // The icon, a gap and the text are placed so the text ends SIDE_CLEARANCE from the right
        // edge.
        int x = sm.width - SIDE_CLEARANCE - w - BUTTON_SPACING - 16;
        for (String s : errList) {
            d.blit(FIXER_BG, new Clr(187, 66, 29), x, y);
            d.blit(FIXER, x, y);
            d.text(s, FOUNT, x + 16 + BUTTON_SPACING, y, w);
            y += max(16, (int) d.textSize(s, FOUNT, 0, 0, w).height) + BUTTON_SPACING;
        }
        for (String s : warnList) {
            d.blit(FIXER, x, y);
            d.text(s, FOUNT, x + 16 + BUTTON_SPACING, y, w);
            y += max(16, (int) d.textSize(s, FOUNT, 0, 0, w).height) + BUTTON_SPACING;
        }
        if (dotDotDot) {
            d.text("...", FOUNT, x + 16 + BUTTON_SPACING, y, w);
            y += max(16, FOUNT.lineHeight) + BUTTON_SPACING;
        }
        // The trailing spacing is left out. With no rows at all, bottom ends up BUTTON_SPACING
        // above the starting y.
        bottom = y - BUTTON_SPACING;
    }

    @Override public void tick(Input in, int ms, UniScreen us) {}
    @Override public boolean chatEnabled(UniScreen us) { return false; }
    @Override public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }
    @Override public boolean arrowKeysInUse(UniScreen us) { return false; }
    
}

/*
 * Draws the left-side stats window for the ship being edited. The window shows
 * ShipEditorUtils.getStats pairs in two label/value column pairs, and the budget passed in is
 * chosen by the intent. Each draw recomputes myHeight and myWidth from the stats and the screen.
 * It also writes the screen rectangles of certain stats into ChallengeInfoFloat's rect fields, so
 * findFloat must return that float.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;
import com.braveno.catengine.util.Utils.Pair;

import java.util.ArrayList;

import static com.braveno.airships.AGame.FOUNT;
import static com.braveno.airships.MyDraw.BUTTON_SPACING;
import static com.braveno.airships.MyDraw.TOP_BAR_H;
import static com.braveno.airships.MyDraw.UI_SPACING;
import static com.braveno.airships.MyDraw.WINDOW_INSET;
import static java.lang.Math.ceil;
import static java.lang.StrictMath.max;

public strictfp class EditInfoPanel implements UniScreen.InfoPanel {
    public int myHeight = 200;
    public int myWidth = 320;
    
    @Override
    public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
        if (us.hideUI) { return; }
        if (!(us.intent instanceof EditShipIntent)) { return; }
        Airship ship = ((SingleShipIntent) us.intent).getShip(us);
        // Budget defaults to 0. The checks run in order and later ones override earlier ones, so a
        // challenge intent uses its challenge budget even when a city is set.
        int budget = 0;
        if (us.city != null) {
            budget = us.wm.owner(us.city).money;
        }
        if (us.intent instanceof RefitFromStrategicIntent) {
            budget = ((RefitFromStrategicIntent) us.intent).ss.w.player.money;
        }
        if (us.intent instanceof DesignFromStrategicIntent) {
            budget = ((DesignFromStrategicIntent) us.intent).ss.w.player.money;
        }
        if (us.intent instanceof ChallengeEditShipIntent) {
            budget = ((ChallengeEditShipIntent) us.intent).challenge.budget;
        }
        
        ArrayList<Pair<String, String>> l = ShipEditorUtils.getStats(ship, budget, us.intent instanceof EditShipIntent ? ((EditShipIntent) us.intent).getOriginal(us) : null);
        // Rows = ceil(n/2), and each row is 1.5 line heights tall. For example, with lineHeight 16
        // and 9 stats: 16*2*5*3/4 = 120, then half a line is subtracted and the spacings and inset
        // are added.
        myHeight = FOUNT.lineHeight * 2 * (int) ceil(l.size() * 0.5) * 3 / 4 - FOUNT.lineHeight / 2 + UI_SPACING - BUTTON_SPACING + WINDOW_INSET;
        int x = WINDOW_INSET;
        int y = TOP_BAR_H;
        // Each column is at least three characters of displayWidth wide, even with short or no
        // text.
        int maxCol1W = FOUNT.displayWidth * 3, maxCol2W = FOUNT.displayWidth * 3, maxCol3W = FOUNT.displayWidth * 3, maxCol4W = FOUNT.displayWidth * 3;
        for (int i = 0; i < l.size(); i++) {
            Pair<String, String> t = l.get(i);
            // The left half takes the first n/2 stats, and integer division gives any odd extra to
            // the right half. For example, 9 stats put 4 on the left and 5 on the right, which
            // matches the 5 rows allowed for in myHeight.
            if (i < l.size() / 2) {
                maxCol1W = max(maxCol1W, (int) d.textSize(Lang._t(t.a), FOUNT).x);
                maxCol2W = max(maxCol2W, (int) d.textSize(t.b, FOUNT).x);
            } else {
                maxCol3W = max(maxCol3W, (int) d.textSize(Lang._t(t.a), FOUNT).x);
                maxCol4W = max(maxCol4W, (int) d.textSize(t.b, FOUNT).x);
            }
        }
        
        // The width is the four columns plus four character gaps and three insets, but never less
        // than 320 or 30% of the screen width. A 1920-wide screen gives at least 576.
        myWidth = max(maxCol1W + maxCol2W + maxCol3W + maxCol4W + FOUNT.displayWidth * 4 + WINDOW_INSET * 3, max(320, (int) (sm.width * 0.3)));
        int w = myWidth;
        d.drawLeftSideWindow(sm, w, y);
        // Glow rectangles under the panel are removed. A left-click hook that does nothing is
        // registered over the panel's full-height strip.
        d.state.removeIntersectingGlowRects(0, 0, w, sm.height);
        d.hook(0, 0, w, sm.height, new Hook(new Hook.Type[]{Hook.Type.MOUSE_1_CLICKED}) { @Override public void run(Input in, Pt cursor, Hook.Type type) {} });
        y += WINDOW_INSET;
        // The narrowed w is the inner width that right-column positions and value wrapping measure
        // against.
        w -= WINDOW_INSET * 3;
        ChallengeInfoFloat cif = us.findFloat(ChallengeInfoFloat.class);
        for (int i = 0; i < l.size(); i++) {
            Pair<String, String> t = l.get(i);
            if (i < l.size() / 2) {
                d.text(Lang._t(t.a), FOUNT, x, y + FOUNT.lineHeight * 3 / 2 * i);
                // The value is right-aligned so that it ends maxCol1W + maxCol2W + one character
                // to the right of x.
                d.text(t.b, FOUNT, x + maxCol1W + maxCol2W + FOUNT.displayWidth - (int) d.textSize(t.b, FOUNT, 0, 0, w).width, y + FOUNT.lineHeight * 3 / 2 * i);
                // The tooltip text comes from the stat key plus "tooltip". The box is one row (1.5
                // lines) tall and shifted up a quarter line so it is centred on the text.
                d.tooltip(x, y + FOUNT.lineHeight * 3 / 2 * i - FOUNT.lineHeight / 4, maxCol1W + FOUNT.displayWidth + maxCol2W, FOUNT.lineHeight * 3 / 2, Lang._t(t.a + "tooltip"));
                // Both cost keys feed the same budgetRect, so whichever one getStats returns is
                // what gets marked.
                if (t.a.equals("Cost_") || t.a.equals("Rebuild_cost_")) {
                    cif.budgetRect.x = x;
                    cif.budgetRect.y = y + FOUNT.lineHeight * 3 / 2 * i;
                    cif.budgetRect.w = maxCol1W + FOUNT.displayWidth + maxCol2W;
                    cif.budgetRect.h = FOUNT.lineHeight;
                }
                if (t.a.equals("Crew_")) {
                    cif.crewInfoRect.x = x;
                    cif.crewInfoRect.y = y + FOUNT.lineHeight * 3 / 2 * i;
                    cif.crewInfoRect.w = maxCol1W + FOUNT.displayWidth + maxCol2W;
                    // Unlike the other rectangles, the crew rectangle is 2.5 line heights tall.
                    cif.crewInfoRect.h = FOUNT.lineHeight * 5 / 2;
                }
                if (t.a.equals("Service_ceiling_")) {
                    cif.serviceCeilingRect.x = x;
                    cif.serviceCeilingRect.y = y + FOUNT.lineHeight * 3 / 2 * i;
                    cif.serviceCeilingRect.w = maxCol1W + FOUNT.displayWidth + maxCol2W;
                    cif.serviceCeilingRect.h = FOUNT.lineHeight;
                }
                if (t.a.equals("Speed_")) {
                    cif.speedRect.x = x;
                    cif.speedRect.y = y + FOUNT.lineHeight * 3 / 2 * i;
                    cif.speedRect.w = maxCol1W + FOUNT.displayWidth + maxCol2W;
                    cif.speedRect.h = FOUNT.lineHeight;
                }
            } else {
                // Right-half rows count from i - n/2, so they start at the top. The label begins
                // where both right columns plus a gap fit before x + w, and the value is
                // right-aligned to x + w.
                d.text(Lang._t(t.a), FOUNT, x + w - maxCol4W - maxCol3W - FOUNT.displayWidth, y + FOUNT.lineHeight * 3 / 2 * (i - l.size() / 2));
                d.text(t.b, FOUNT, x + w - (int) d.textSize(t.b, FOUNT, 0, 0, w).width, y + FOUNT.lineHeight * 3 / 2 * (i - l.size() / 2));
                d.tooltip(x + w - maxCol4W - maxCol3W - FOUNT.displayWidth, y + FOUNT.lineHeight * 3 / 2 * (i - l.size() / 2) - FOUNT.lineHeight / 4, maxCol3W + FOUNT.displayWidth + maxCol4W, FOUNT.lineHeight * 3 / 2, Lang._t(t.a + "tooltip"));
                // Right-column rectangles span the label, the gap and the value, starting at the
                // label's x.
                if (t.a.equals("Coal_")) {
                    cif.coalRect.x = x + w - maxCol4W - maxCol3W - FOUNT.displayWidth;
                    cif.coalRect.y = y + FOUNT.lineHeight * 3 / 2 * (i - l.size() / 2);
                    cif.coalRect.w = maxCol3W + FOUNT.displayWidth + maxCol4W;
                    cif.coalRect.h = FOUNT.lineHeight;
                }
                if (t.a.equals("Ammo_")) {
                    cif.ammoRect.x = x + w - maxCol4W - maxCol3W - FOUNT.displayWidth;
                    cif.ammoRect.y = y + FOUNT.lineHeight * 3 / 2 * (i - l.size() / 2);
                    cif.ammoRect.w = maxCol3W + FOUNT.displayWidth + maxCol4W;
                    cif.ammoRect.h = FOUNT.lineHeight;
                }
                if (t.a.equals("Water_")) {
                    cif.waterRect.x = x + w - maxCol4W - maxCol3W - FOUNT.displayWidth;
                    cif.waterRect.y = y + FOUNT.lineHeight * 3 / 2 * (i - l.size() / 2);
                    cif.waterRect.w = maxCol3W + FOUNT.displayWidth + maxCol4W;
                    cif.waterRect.h = FOUNT.lineHeight;
                }
                if (t.a.equals("Repair_supplies_")) {
                    cif.repairSuppliesRect.x = x + w - maxCol4W - maxCol3W - FOUNT.displayWidth;
                    cif.repairSuppliesRect.y = y + FOUNT.lineHeight * 3 / 2 * (i - l.size() / 2);
                    cif.repairSuppliesRect.w = maxCol3W + FOUNT.displayWidth + maxCol4W;
                    cif.repairSuppliesRect.h = FOUNT.lineHeight;
                }
            }
        }
    }
    
    @Override public void tick(Input in, int ms, UniScreen us) {}
    @Override public boolean chatEnabled(UniScreen us) { return false; }
    @Override public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }
    @Override public boolean arrowKeysInUse(UniScreen us) { return false; }
}

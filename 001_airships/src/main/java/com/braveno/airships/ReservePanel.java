/*
 * Side panel in combat, combat setup and defence screens that lists ships held in reserve and lets
 * the player bring one into play. draw takes the reserve list and coat of arms from the player's
 * combat side or, with no side, from the garrison of the current city. It draws the list through a
 * ScrollBar, with ReserveAdapter supplying element heights and painting. tick and doScroll repeat
 * draw's geometry so that scroll input matches what was drawn. The panel opens itself once, when a
 * non-empty reserve is first seen.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

public class ReservePanel implements UniScreen.InfoPanel {
    public boolean visible = false;
    /**
     * Marks an automatic opening that is still pending. It is cleared on the first draw in which
     * the panel is visible, whether it was opened by hand or automatically, so the panel does not
     * reopen itself after being closed.
     */
    public boolean snapOpen = true;
    /**
     * True when the player's side is the first side of the combat; the panel then sits on the left
     * edge.
     */
    public boolean leftSide = false;
    public int width = 0;
    private final ScrollBar reserveScrollBar = new ScrollBar();
    private UniScreen us;
    private CoatOfArms coa;
    
    private class ReserveAdapter implements ScrollBar.ScrollElementAdapter<Airship> {

        @Override
        public strictfp int getHeight(Airship t, MyDraw d, int availableWidth) {
            // Each element is a square ship preview as wide as the column, followed by the name
            // line. Outside espionage a row for the Activate button is added, so this height must
            // match what draw paints.
            if (us.intent instanceof EspionageIntent) {
                return availableWidth + MyDraw.UI_SPACING + AGame.FOUNT.lineHeight + MyDraw.SCROLL_EL_SPACING;
            } else {
                return availableWidth + MyDraw.UI_SPACING + AGame.FOUNT.lineHeight + MyDraw.BUTTON_SPACING + MyDraw.BUTTON_H + MyDraw.SCROLL_EL_SPACING;
            }
        }

        @Override
        public strictfp void draw(final Airship ship, MyDraw d, int x, int y, int width) {
            // Ship size is counted in 16-pixel tiles, and the smaller of the two ratios fits the
            // ship inside the square. For example, a width of 200 and a 10 by 5 ship give
            // min(1.25, 2.5) = 1.25.
            final double scale = StrictMath.min(width * 1.0 / ship.getWidth() / 16.0, width * 1.0 / ship.getHeight() / 16.0);

            d.shift(x, y);
            d.scale(scale, scale);

            // The offsets are in scaled units: half the square minus half the ship's size centres
            // the ship.
            ship.draw(d, (width / scale / 2.0) - (ship.getWidth() * 16 / 2), (width / scale / 2.0) - (ship.getHeight() * 16 / 2), 0, true, false, true, coa, true, null, 1f, TimeOfDay.ofName("DAY").ambient, 1f, Clr.WHITE);

            // Transforms are reset before the name is drawn, so the text and the button use
            // unscaled coordinates.
            d.resetTransforms();
            y += width + MyDraw.UI_SPACING;
            d.text(ship.getName(), AGame.FOUNT, x, y);
            y += AGame.FOUNT.lineHeight + MyDraw.BUTTON_SPACING;
            
            if (!(us.intent instanceof EspionageIntent)) {
                // The Activate button is disabled once the ship has switchedReserve set, and its
                // tooltip changes to match.
                d.button(x, y, 130, Lang._t("Activate"), null, new InputRunnable() { public void run(Input in) {
                    add(us, ship);
                }}, !ship.switchedReserve);
                d.tooltip(x, y, 130, MyDraw.BUTTON_H, ship.switchedReserve ? Lang._t("no_put_into_combat_tooltip") : Lang._t("Move_ship_into_the_combat_area"));
            }
        }
    }
    
    /**
     * Whether the reserve panel may be shown for the current intent;
     * false when spectating a multiplayer combat.
     */
    private strictfp boolean canBeVisible(UniScreen us) {
        if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) {
            return !((MultiplayerCampaignCombatSetupIntent) us.intent).spectate;
        } else if (us.intent instanceof MultiplayerCampaignCombatIntent) {
            return !((MultiplayerCampaignCombatIntent) us.intent).spectate;
        } else {
            // The single-player intents listed here show the panel; any other intent hides it.
            return us.intent instanceof DefencesIntent ||
                us.intent instanceof CampaignCombatIntent ||
                us.intent instanceof CampaignCombatSetupIntent;
        }
    }
    
    private final ReserveAdapter reserveAdapter = new ReserveAdapter();
    
    @Override
    public strictfp void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
        this.us = us;
        if (us.hideUI) { return; }
        if (!canBeVisible(us)) { return; }
        
        if (visible) {
            snapOpen = false;
        }
        
        if (!visible && !snapOpen) { return; }
        
        ArrayList<Airship> reserve = new ArrayList<>();
        // Reset on every draw, so a missing source leaves coa null and nothing is drawn.
        coa = null;
        
        if (us.mySide != null) {
            reserve = us.mySide.reserve;
            coa = us.mySide.arms;
        } else if (us.wm != null) {
            Fleet fl = us.wm.getGarrison(us.city);
            // Without a garrison the reserve stays empty, but the owner's arms still let the panel
            // draw.
            if (fl != null) { reserve = fl.reserve; }
            coa = us.wm.owner(us.city).arms;
        }
        
        if (coa == null) { return; }
        
        if (!reserve.isEmpty() && snapOpen) {
            visible = true;
            snapOpen = false;
        }
        
        if (!visible) { return; }
        
        leftSide = us.mySide != null && us.combat.sides.indexOf(us.mySide) == 0;

        // The column is a quarter of the screen width, but at least 150: a width of 1280 gives
        // 320, and 480 gives 150.
        width = StrictMath.max(150, sm.width / 4);
        
        // The panel is hidden while a ship is being placed, but width and side are updated first.
        if (us.tool instanceof PlaceShipTool) { return; }
        
        int y = MyDraw.TOP_BAR_H;
        
        int height = sm.height - y;
        
        int x = leftSide ? 0 : sm.width - width;
        
        if (leftSide) {
            d.drawLeftSideWindow(sm, width, y);
        } else {
            d.drawRightSideWindow(sm, sm.width - width, y);
        }
        
        x += MyDraw.WINDOW_INSET;
        y += MyDraw.WINDOW_INSET;
        height -= MyDraw.WINDOW_INSET * 2;
        reserveScrollBar.draw(d, x, y, width - MyDraw.WINDOW_INSET * 2, height, reserve, reserveAdapter);
    }
    
    public strictfp void add(UniScreen us, Airship ship) {
        if (us.combat != null) {
            // In combat the tool gets the player's side and that side's index among the combat
            // sides; otherwise it gets only the ship.
            us.tool = new PlaceShipTool(ship, us.mySide, us.combat.sides.indexOf(us.mySide), true);
        } else {
            us.tool = new PlaceShipTool(ship, true);
        }
    }

    @Override
    public strictfp void tick(Input in, int ms, UniScreen us) {
        if (!visible || us.hideUI) { return; }
        if (!canBeVisible(us)) { return; }
        // Same side, width and inset arithmetic as draw, so the scroll bar gets the area it was
        // drawn in.
        leftSide = us.mySide != null && us.combat.sides.indexOf(us.mySide) == 0;
        
        ScreenMode sm = in.mode();
        width = StrictMath.max(150, sm.width / 4);
        
        if (us.tool instanceof PlaceShipTool) { return; }
        
        int y = MyDraw.TOP_BAR_H;
        
        int height = sm.height - y;
        
        int x = leftSide ? 0 : sm.width - width;
        
        x += MyDraw.WINDOW_INSET;
        y += MyDraw.WINDOW_INSET;
        height -= MyDraw.WINDOW_INSET * 2;
        reserveScrollBar.tick(in, x, y, width - MyDraw.WINDOW_INSET * 2, height);
    }

    @Override public strictfp boolean chatEnabled(UniScreen us) {
        return false;
    }

    @Override
    public strictfp boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
        if (us.hideUI || !visible) { return false; }
        
        leftSide = us.mySide != null && us.combat.sides.indexOf(us.mySide) == 0;
        
        // The panel takes the scroll only when the cursor is over its column on the side where it
        // sits.
        return leftSide ? cursor.x <= width : cursor.x >= sm.width - width;
    }

    @Override
    public strictfp boolean arrowKeysInUse(UniScreen us) {
        return false;
    }
}

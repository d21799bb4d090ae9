/*
 * Shows a side window that lists the reserve airships of the player's side, or of the garrison of
 * the current city, and lets the player move one into the combat area. draw picks the list and
 * coat of arms each frame and stores them, together with the screen, in fields that the
 * scroll-list adapter reads. While snapOpen is set, the panel opens itself the first time it finds
 * a non-empty reserve. tick repeats draw's layout so scroll input lands on the drawn area.
 * Pressing Activate puts a PlaceShipTool on the screen, and both draw and tick stop early while
 * that tool is active.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

import org.newdawn.slick.Color;

public class ReservePanel implements UniScreen.InfoPanel {
    public boolean visible = false;
    /**
     * While true, draw opens the panel on its own once the reserve is non-empty; it is cleared as
     * soon as the panel is visible for any reason.
     */
    public boolean snapOpen = true;
    public boolean leftSide = false;
    
    private final ScrollBar reserveScrollBar = new ScrollBar();
    
    /**
     * Set by draw and read by the adapter, so the adapter gives correct results only after draw
     * has run.
     */
    private UniScreen us;
    private CoatOfArms coa;
    
    /**
     * Each entry is a square ship preview as wide as the column, then the name line, then a button
     * row except under espionage intent; getHeight must match the layout in draw.
     */
    private class ReserveAdapter implements ScrollBar.ScrollElementAdapter<Airship> {
        public int getHeight(Airship t, MyDraw d, int availableWidth) {
            if (us.intent instanceof EspionageIntent) {
                return availableWidth + MyDraw.UI_SPACING + AGame.FOUNT.lineHeight + MyDraw.SCROLL_EL_SPACING;
            }
            return availableWidth + MyDraw.UI_SPACING + AGame.FOUNT.lineHeight + MyDraw.BUTTON_SPACING + MyDraw.BUTTON_H + MyDraw.SCROLL_EL_SPACING;
        }

        public void draw(final Airship ship, MyDraw d, int x, int y, int wRA) {
            // Fits the ship sprite, 16 px per unit, into a wRA-sized square; for example a 10x5
            // ship in a 160 px box gives min(1.0, 2.0) = 1.0.
            double scale = StrictMath.min(wRA * 1.0 / ship.getWidth() / 16, wRA * 1.0 / ship.getHeight() / 16);
            d.shift(x, y);
            d.scale(scale, scale);
            // Offsets are in scaled units: wRA / scale / 2 is half the box, so subtracting half
            // the sprite size centres the ship.
            ship.draw(
                d,
                wRA / scale / 2 - ship.getWidth() * 16 / 2,
                wRA / scale / 2 - ship.getHeight() * 16 / 2,
                0, true, false, true, coa, true, null, 1, Color.white, 1, Clr.WHITE
            );
            // Clears the shift and scale so the name and button below are drawn unscaled.
            d.resetTransforms();
            y += wRA + MyDraw.UI_SPACING;
            d.text(ship.getName(), AGame.FOUNT, x, y);
            y += AGame.FOUNT.lineHeight + MyDraw.BUTTON_SPACING;
            if (!(us.intent instanceof EspionageIntent)) {
                d.button(x, y, 130, Lang._t("Activate"), new Runnable() {
                    public void run() {
                        add(us, ship);
                    }
                });
                d.tooltip(x, y, 130, MyDraw.BUTTON_H, Lang._t("Move_ship_into_the_combat_area"));
            }
        }
    };
    private final ReserveAdapter reserveAdapter = new ReserveAdapter();

    public strictfp void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
        this.us = us;
        if (us.hideUI) { return; }
        // Opening the panel by hand cancels the later automatic opening.
        if (visible) {
            snapOpen = false;
        }
        if (!visible && !snapOpen) { return; }
        
        // Starts as an empty list so the isEmpty check below holds when there is no side and no
        // garrison.
        ArrayList<Airship> reserve = new ArrayList<Airship>();
        coa = null;
        if (us.mySide != null) {
            reserve = us.mySide.reserve;
            coa = us.mySide.arms;
        } else if (us.wm != null) {
            Fleet fl = us.wm.getGarrison(us.city);
            if (fl != null) {
                reserve = fl.reserve;
            }
            coa = us.wm.owner(us.city).arms;
        }
        
        if (coa == null) { return; }
        
        // Automatic opening happens once; snapOpen is then cleared.
        if (!reserve.isEmpty() && snapOpen) {
            visible = true;
            snapOpen = false;
        }
        
        if (!visible) { return; }
        // Left side when the player's side is first in the combat's side list; this reads
        // us.combat whenever mySide is non-null.
        leftSide = (us.mySide != null) && (us.combat.sides.indexOf(us.mySide) == 0);
        // A quarter of the screen but at least 150 px: 1280 gives 320, 400 gives 150. It is set
        // before the tool check so doScroll sees the current width.
        width = StrictMath.max(150, sm.width / 4);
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

    /**
     * Shared with tick and doScroll to find the panel's horizontal extent.
     */
    public int width = 0;
    
    public strictfp void add(UniScreen us, Airship ship) {
        // In combat, the tool gets the player's side and its index; otherwise it uses the
        // side-less constructor.
        if (us.combat != null) {
            us.tool = new PlaceShipTool(ship, us.mySide, us.combat.sides.indexOf(us.mySide), true);
        } else {
            us.tool = new PlaceShipTool(ship, true);
        }
    }

    public strictfp void tick(Input in, int ms, final UniScreen us) {
        if (!visible || us.hideUI) { return; }
        // Repeats draw's geometry so that the scroll bar gets input for the same rectangle it
        // drew.
        leftSide = (us.mySide != null) && (us.combat.sides.indexOf(us.mySide) == 0);
        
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

    public strictfp boolean chatEnabled(UniScreen us) { return false; }
    
    public strictfp boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
        if (us.hideUI || !visible) { return false; }
        leftSide = (us.mySide != null) && (us.combat.sides.indexOf(us.mySide) == 0);
        // Claims the scroll only when the cursor is horizontally inside the panel, on whichever
        // edge it is drawn.
        return leftSide ? cursor.x <= width : cursor.x >= sm.width - width;
    }

    public strictfp boolean arrowKeysInUse(UniScreen us) { return false; }
}

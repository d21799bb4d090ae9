/*
 * Draws a side window listing the land block types that can be placed. A row click makes the
 * screen's tool a PlaceLandBlockTool for that type. The window shows only when the panel is
 * enabled, the UI is not hidden, and the intent is a defences, single-combat-setup or
 * mission-editing one. In those last two intents, draw adds a column of brush-size toggles. The
 * scroll bar calls back into getHeight and the per-row draw for each type. The width, height and
 * screen that draw stores are later used by tick, doScroll and the row click hooks.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

import org.newdawn.slick.Graphics;

import static com.braveno.airships.Lang._t;
import static com.braveno.airships.MyDraw.BUTTON_H;
import static com.braveno.airships.MyDraw.BUTTON_SPACING;
import static com.braveno.airships.MyDraw.PANEL_INSET;
import static com.braveno.airships.MyDraw.SCROLL_EL_SPACING;
import static com.braveno.airships.MyDraw.SELECTED_C;
import static com.braveno.airships.MyDraw.SIDE_CLEARANCE;
import static com.braveno.airships.MyDraw.TOP_BAR_H;
import static com.braveno.airships.MyDraw.UI_SPACING;
import static com.braveno.airships.MyDraw.WINDOW_INSET;

public class LandscapeEditorPanel implements UniScreen.InfoPanel, ScrollBar.ScrollElementAdapter<LandBlockType> {
    /**
     * Switched on and off by LandscapeEditorToggle; tick clears it when Escape is pressed while a
     * tool other than navigate is active.
     */
    public boolean enabled = false;
    /**
     * Set when Escape is pressed and consumed at the start of the next tick, so the tool reset to
     * navigate lands one tick after the key press.
     */
    public boolean doRemoveTool = false;

    /**
     * Outer window size from the last draw; tick and doScroll reuse it as the panel's hit
     * rectangle.
     */
    public int height;
    public int width;
    /**
     * Brush sizes offered as "NxN" toggles; each becomes PlaceLandBlockTool.size.
     */
    public static final int[] SIZES = { 1, 2, 3, 5, 7, 9, 15 };

    private final ScrollBar lbtsb = new ScrollBar();
    
    /**
     * Captured in draw so the row draw and its click hook can read and replace the current tool;
     * draw must run before any row is drawn.
     */
    private UniScreen us;

    public strictfp void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, final UniScreen us) {
        this.us = us;
        if (us.hideUI) { return; }
        if (!enabled) { return; }
        if (!(us.intent instanceof DefencesIntent) && !(us.intent instanceof SingleCombatSetupIntent) && !(us.intent instanceof EditMissionIntent)) { return; }
        int x = SIDE_CLEARANCE;
        int y = TOP_BAR_H + MyDraw.UI_SPACING;
        int col1W = 100;
        // The first column starts at 100 pixels and grows to fit the widest label plus the
        // 16-pixel icon and spacing.
        for (LandBlockType lbt : Loadable.all(LandBlockType.class)) {
            // A type is listed if canPlace is set, or if canPlaceInMissionEditor is set and the
            // intent is mission editing or single combat setup; the filter for the list below must
            // stay the same.
            if (!lbt.canPlace && (!lbt.canPlaceInMissionEditor || (!(us.intent instanceof EditMissionIntent) && !(us.intent instanceof SingleCombatSetupIntent)))) { continue; }
            col1W = StrictMath.max(col1W, 16 + SCROLL_EL_SPACING + (int) d.textSize(_t("Place_x", lbt.getName()), AGame.FOUNT).x);
        }
        col1W += PANEL_INSET * 2 + ScrollBar.SCROLL_BAR_W;
        int col2W = 60;
        for (int sz : SIZES) {
            col2W = StrictMath.max(col2W, d.tw(sz + "x" + sz));
        }
        
        int w = col1W + WINDOW_INSET * 2;
        // The size toggle column is added only for the intents that show it.
        if (us.intent instanceof EditMissionIntent || us.intent instanceof SingleCombatSetupIntent) {
            w += col2W + UI_SPACING;
        }
        // The height is at least a third of the screen. In mission editing the minimum also covers
        // all seven toggle rows, each BUTTON_H tall with UI_SPACING between them; otherwise the
        // minimum is one button row.
        int h = StrictMath.max(sm.height / 3, ((us.intent instanceof EditMissionIntent) ? SIZES.length : 1) * (BUTTON_H + UI_SPACING) - UI_SPACING) + WINDOW_INSET * 2;
        height = h;
        width = w;
        d.drawWindow(x, y, w, h);
        // From here x, y, w and h describe the inner area inside the window border.
        x += MyDraw.WINDOW_INSET;
        y += MyDraw.WINDOW_INSET;
        w -= MyDraw.WINDOW_INSET * 2;
        h -= MyDraw.WINDOW_INSET * 2;
        
        ArrayList<LandBlockType> l = new ArrayList<>();
        for (LandBlockType lbt : Loadable.all(LandBlockType.class)) {
            if (!lbt.canPlace && (!lbt.canPlaceInMissionEditor || (!(us.intent instanceof EditMissionIntent) && !(us.intent instanceof SingleCombatSetupIntent)))) { continue; }
            l.add(lbt);
        }
        
        lbtsb.draw(d, x, y, col1W, h, l, this);
        if (us.intent instanceof EditMissionIntent || us.intent instanceof SingleCombatSetupIntent) {
            x += col1W + MyDraw.UI_SPACING;
            // The toggles start at the top of the inner area, because y has not advanced since the
            // list was drawn.
            y = TOP_BAR_H + MyDraw.UI_SPACING + WINDOW_INSET;
            for (final int sz : SIZES) {
                // A toggle changes the size only while a PlaceLandBlockTool is active, and shows
                // as selected when that tool's size equals this entry.
                d.toggle(x, y, col2W, sz + "x" + sz, null, new InputRunnable() { public void run(Input in) { if (us.tool instanceof PlaceLandBlockTool) { ((PlaceLandBlockTool) us.tool).size = sz; }}}, us.tool instanceof PlaceLandBlockTool && ((PlaceLandBlockTool) us.tool).size == sz, true);
                y += BUTTON_H + BUTTON_SPACING;
            }
        }
    }

    /**
     * The deferred tool reset runs before the Escape check, so one tick never both sets and
     * consumes the flag.
     */
    public strictfp void tick(Input in, int ms, UniScreen us) {
        if (doRemoveTool) {
            us.tool = UniScreen.NAVIGATE;
            doRemoveTool = false;
        }
        if (us.tool != UniScreen.NAVIGATE) {
            if (in.keyPressed("ESCAPE")) {
                doRemoveTool = true;
                enabled = false;
            }
        }
        // The scroll bar gets the same outer rectangle that draw used, taken from the stored width
        // and height.
        lbtsb.tick(in, SIDE_CLEARANCE, TOP_BAR_H + MyDraw.UI_SPACING, width, height);
    }

    public strictfp boolean chatEnabled(UniScreen us) { return false; }

    /**
     * Claims the scroll event only when the cursor is inside the window rectangle from the last
     * draw.
     */
    public strictfp boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
        return Rect2D.contains(SIDE_CLEARANCE, TOP_BAR_H + MyDraw.UI_SPACING, width, height, cursor.x, cursor.y);
    }

    public strictfp boolean arrowKeysInUse(UniScreen us) { return false; }

    /**
     * Every row has the same height: the taller of the font line and the 16-pixel icon, plus
     * spacing. The click hook in the row draw uses the same formula.
     */
    public strictfp int getHeight(LandBlockType t, MyDraw d, int availableWidth) {
        return StrictMath.max(AGame.FOUNT.lineHeight, 16) + SCROLL_EL_SPACING;
    }

    public strictfp void draw(final LandBlockType lbt, MyDraw d, int x, int y, int w) {
        if (lbt.app != null) {
            // Shifts the appearance up by one tile for each tile of height beyond one; a height of
            // 2 gives an offset of -16, so tall blocks extend upward from the row.
            lbt.app.draw(d, x, y + (16 - lbt.app.height() * 16), 0, false);
        } else if (lbt == LandBlockType.ofName("AIR")) {
            d.blit(EditPalettePanel.REMOVE, x, y);
        }
        if (lbt.externalApp != null) {
            // Clip the external appearance to this row within the scroll area, then restore the scroll area clip.
            Graphics g = (Graphics) d.frame().nativeRenderer();
            // The clip box spans the 16-pixel icon plus 3 pixels on each side, and UI_SPACING
            // minus one above and below, intersected with the scroll area's clip.
            int clipX = StrictMath.max(lbtsb.clipX, x - 3);
            int clipY = StrictMath.max(lbtsb.clipY, y - MyDraw.UI_SPACING + 1);
            int clipX2 = StrictMath.min(lbtsb.clipX + lbtsb.clipW, x + 16 + 3);
            int clipY2 = StrictMath.min(lbtsb.clipY + lbtsb.clipH, y + 16 + MyDraw.UI_SPACING - 1);
            g.setClip(clipX, clipY, clipX2 - clipX, clipY2 - clipY);
            // The external appearance is offset by dx and dy whole 16-pixel tiles.
            lbt.externalApp.app.draw(d, x + lbt.externalApp.dx * 16, y + lbt.externalApp.dy * 16, 0, false);
            g.clearClip();
            g.setClip(lbtsb.clipX, lbtsb.clipY, lbtsb.clipW, lbtsb.clipH);            
        }
        // AIR is labelled "Remove". Either label gets the SELECTED_C prefix when the current tool
        // places this exact type.
        if (lbt == LandBlockType.ofName("AIR")) {
            d.text(((us.tool instanceof PlaceLandBlockTool && ((PlaceLandBlockTool) us.tool).type == lbt) ? SELECTED_C : "") + _t("Remove"),
               AGame.FOUNT, x + 16 + SCROLL_EL_SPACING, y);
        } else {
            d.text(((us.tool instanceof PlaceLandBlockTool && ((PlaceLandBlockTool) us.tool).type == lbt) ? SELECTED_C : "") + _t("Place_x", lbt.getName()),
               AGame.FOUNT, x + 16 + SCROLL_EL_SPACING, y);
        }
        
        int h = StrictMath.max(AGame.FOUNT.lineHeight, 16) + SCROLL_EL_SPACING;
        // The click hook covers the whole row width and the shared row height.
        d.hook(x, y, w, h, new Hook(new Hook.Type[]{Hook.Type.MOUSE_1_CLICKED}) { public void run(Input in, Pt p, Hook.Type type) {
            // Keeps the brush size of an active PlaceLandBlockTool; otherwise the size starts at
            // 1.
            int size = 1;
            if (us.tool instanceof PlaceLandBlockTool) { size = ((PlaceLandBlockTool) us.tool).size; }
            PlaceLandBlockTool t = new PlaceLandBlockTool(lbt);
            t.size = size;
            us.tool = t;
        }});
    }
}

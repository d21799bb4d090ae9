/*
 * Lets the user damage ship modules in the current combat by pointing at them. Pressing the mouse
 * takes hit points from the module under the cursor, and a right click makes it explode. getTile
 * turns the screen point into world coordinates and returns the first ship tile found there across
 * all sides.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class DamageTool extends UniScreen.Tool {
    
    @Override public void draw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {}
    
    @Override public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) { return true; }
    
    @Override public String getLabel() { return "Damage"; }

    @Override
    public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
        if (us.combat == null) { return false; }
        Tile t = getTile(click, us);
        if (t != null) {
            t.module.explode(us.combat, true);
        }
        return true;
    }

    @Override
    public boolean mouseDown(Input in, Pt mouseDown, ScreenMode sm, UniScreen us) {
        Tile t = getTile(mouseDown, us);
        if (t != null) {
            if (in.keyDown("SHIFT")) {
                // Each mouseDown call takes 10000 hp with SHIFT held and 20 without.
                t.module.hp -= 10000;
            } else {
                t.module.hp -= 20;
            }
        }
        return true;
    }
    
    private Tile getTile(Pt mouseDown, UniScreen us) {
        if (us.combat == null) { return null; }
        double worldX = us.screenToWorldX(mouseDown.x);
        double worldY = us.screenToWorldY(mouseDown.y);
        for (Combat.Side s : us.combat.sides) {
            for (Airship ship : s.ships) {
                // Tiles are 16 units wide. For flipped ships the offset is measured from the right
                // edge: width 10 and offset 20 give 160 - 20 = 140, which is column 8.
                int tileX = (int) ((ship.flipped ? ship.getWidth() * 16 - (worldX - ship.getIntX()) : worldX - ship.getIntX()) / 16d);
                int tileY = (int) ((worldY - ship.getIntY()) / 16d);
                Tile t = ship.tileAt(tileX, tileY);
                // Sides and then ships are checked in list order, so overlapping ships resolve to
                // the earliest one.
                if (t != null) { return t; }
            }
        }
        return null;
    }

    @Override
    public void tick(Input in, int ms, UniScreen us) {}
}

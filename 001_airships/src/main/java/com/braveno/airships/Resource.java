/*
 * Kinds of carried resources, each tied to a 16-pixel cell (appX, appY) of the main spritesheet.
 * updateAppearances fills carryApp and carryImg for every constant and must run before they are
 * read. INJURED and DEAD share one cell.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;

public strictfp enum Resource {
    AMMO(2, 15), COAL(0, 15), WATER(1, 15), REPAIR(3, 15), INJURED(4, 15), DEAD(4, 15);
    
    public final int appX, appY;

    Resource(int appX, int appY) {
        this.appX = appX;
        this.appY = appY;
    }
    
    public Appearance carryApp;
    public Img carryImg;
    
    public static void updateAppearances() {
        for (Resource r : values()) {
            r.carryApp = new Appearance(SpritesheetBundle.ofName("spritesheet"), r.appX, r.appY);
            r.carryImg = new Img("spritesheet", r.appX * 16, r.appY * 16, 16, 16, false);
        }
    }
    
    public String getName() {
        return Lang._t("resource_" + name());
    }
}

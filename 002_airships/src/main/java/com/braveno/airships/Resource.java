/*
 * Kinds of cargo, each holding the tile coordinates of its icon on the 16 px spritesheet.
 * updateAppearances must run before carryApp or carryImg is read, because it builds both from that
 * tile. INJURED and DEAD share one tile. getName looks up the text key "resource_" plus the
 * constant name.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;

public enum Resource {
    AMMO(2, 15),
    COAL(0, 15),
    WATER(1, 15),
    REPAIR(3, 15),
    INJURED(4, 15),
    DEAD(4, 15);
    
    public final int appX;
    public final int appY;
    public Appearance carryApp;
    public Img carryImg;
    
    private Resource(int appX, int appY) {
        this.appX = appX;
        this.appY = appY;
    }

    public static strictfp void updateAppearances() {
        for (Resource r : values()) {
            r.carryApp = new Appearance(SpritesheetBundle.ofName("spritesheet"), r.appX, r.appY);
            r.carryImg = new Img("spritesheet", r.appX * 16, r.appY * 16, 16, 16, false);
        }
    }
    
    public strictfp String getName() {
        return Lang._t("resource_" + name());
    }
}

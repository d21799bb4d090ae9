/*
 * Loads tunable structural-stress constants from JSON. Each setting object holds a name and a
 * value, and a matching name overwrites a shared static default that all later readers see.
 */
package com.braveno.airships;

import org.json.JSONObject;

public strictfp class GameSetting extends Loadable {
    public static int minStructuralStress = 3500;
    public static int structuralStressPerHPPenalty = 12000;
    public static double maxStructuralStressHPPenalty = 0.75;
    
    public GameSetting(JSONObject o) {
        super(o.getString("name"));
        // An unmatched name changes nothing.
        if (name.equals("minStructuralStress")) {
            minStructuralStress = o.getInt("value");
        }
        if (name.equals("structuralStressPerHPPenalty")) {
            structuralStressPerHPPenalty = o.getInt("value");
        }
        if (name.equals("maxStructuralStressHPPenalty")) {
            maxStructuralStressHPPenalty = o.getDouble("value");
        }
    }
    
}

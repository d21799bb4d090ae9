/*
 * Contract for whoever owns fleets, giving the fleet list its fleets, naming, arms, bonuses, AI
 * quality and new ship IDs.
 */
package com.braveno.airships;

import java.util.ArrayList;

public interface FleetOwner {
    public ArrayList<Fleet> getFleets();
    public String getName();
    public String getNameOrTranslationKey();
    public boolean nameIsTranslationKey();
    public BonusSet bonuses();
    public CoatOfArms getArms();
    public AIQuality getAIQuality(WorldMap map);
    public String getNextShipID();
}

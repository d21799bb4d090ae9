/*
 * A common view of anything that owns fleets: its fleets, a name or translation key, bonuses,
 * arms, AI quality and new ship IDs.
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
	public AIQuality getAIQuality(WorldMap wm);
	public String getNextShipID();
}

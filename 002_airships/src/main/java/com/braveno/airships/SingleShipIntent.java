/*
 * Operations an intent provides to work on one ship: getting and replacing it, its ship type, and
 * notifications after saving or modification.
 */
package com.braveno.airships;

public interface SingleShipIntent {
	public Airship getShip(UniScreen us);
	public void setShip(UniScreen us, Airship newShip);
	public ShipType type(UniScreen us);
	public void justSaved(UniScreen us);
	public void modified(UniScreen us, boolean renameOnly);
	public Airship getIgnoredOriginalShip(UniScreen us);
}

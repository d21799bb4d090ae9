/*
 * Lets a screen work on a single airship through its intent: fetching or replacing it, giving its
 * type, and hearing about saves and edits.
 */
package com.braveno.airships;

public interface SingleShipIntent {
	public Airship getShip(UniScreen us);
	public void setShip(UniScreen us, Airship s);
	public ShipType type(UniScreen us);
	public void justSaved(UniScreen us);
	public void modified(UniScreen us, boolean refit);
	public Airship getIgnoredOriginalShip(UniScreen us);
}

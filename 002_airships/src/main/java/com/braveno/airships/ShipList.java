/*
 * Read-only indexed view of airships: a count and access by position.
 */
package com.braveno.airships;

public interface ShipList {
	public int size();
	public Airship get(int index);
}

/*
 * Mutable ShipList backed by its own ArrayList; the constructor copies the given list, so add and
 * remove leave the caller's list untouched.
 */
package com.braveno.airships;

import java.util.ArrayList;

public strictfp class ShipArrayList implements ShipList {
	public final ArrayList<Airship> ships;

	public ShipArrayList(ArrayList<Airship> ships) {
		this.ships = new ArrayList<>(ships);
	}

	public void add(Airship s) {
		ships.add(s);
	}

	public void remove(Airship s) {
		// Removes only the first element equal to s; nothing changes if there is none.
		ships.remove(s);
	}
	
	@Override public int size() { return ships.size(); }
	@Override public Airship get(int index) { return ships.get(index); }
}

package com.braveno.airships;

import java.util.*;

/** One grid cell of a ship: its module, armour and crew pathing. */
public strictfp class Tile {
	public ArmourPlate armour;
	public boolean canOccupy;
	public Module module;
	public ArrayList<GridLocation> reachable = new ArrayList<>();
	public Airship ship;
	public int x;
	public int y;

	public boolean full() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public double getMoveDelay() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean isMaskedEmpty() {
		throw new UnsupportedOperationException("missing: ship");
	}
}

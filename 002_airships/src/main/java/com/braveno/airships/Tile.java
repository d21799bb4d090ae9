package com.braveno.airships;

import java.util.*;

/** One grid cell of a ship: its module, armour and crew pathing. x, y are ship grid coordinates (unflipped). */
public strictfp class Tile implements GridLocation {
	public ArmourPlate armour;
	public boolean canOccupy;
	public Module module;
	public ArrayList<GridLocation> reachable = new ArrayList<>();
	public Airship ship;
	public int x;
	public int y;

	public Tile(Airship ship, Module module, int x, int y, ArmourPlate armour) {
		this.ship = ship;
		this.module = module;
		this.x = x;
		this.y = y;
		this.armour = armour;
	}

	/** The solid pixels of this cell (unflipped), from its module's appearance. */
	public TileMask mask() {
		return module.type.getTileMasks(ship.currentBonuses)[y - module.y][x - module.x];
	}

	public boolean full() {
		return mask() == TileMask.FULL;
	}

	/** Milliseconds a crewman takes to cross this cell. */
	public double getMoveDelay() {
		return module.type.getMoveDelay(ship.currentBonuses);
	}

	public boolean isMaskedEmpty() {
		return mask() == TileMask.EMPTY;
	}

	@Override public GridBody body() { return ship; }
	@Override public int worldGridX() { return ship.gridXToWorldX(x, 1); }
	@Override public int worldGridY() { return y; }
	@Override public boolean enterable() { return ship.enterableAt(worldGridX(), y); }
	@Override public boolean solid() { return !isMaskedEmpty(); }
	@Override public double worldX() { return ship.getX() + worldGridX() * 16; }
	@Override public double worldY() { return ship.getY() + y * 16; }
	@Override public ArrayList<GridLocation> reachable() { return reachable; }

	@Override
	public String toString() {
		return x + ", " + y + " on " + ship.getName();
	}
}

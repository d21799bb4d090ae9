/*
 * A fixed cell on a GridBody that hands every passability and reachability query to that body with
 * its own cell coordinates. World position is the body origin plus 16 per cell: cell (3,2) on a
 * body at (100,50) gives (148,82). Equality needs the same body instance and the same cell, which
 * makes refs usable as map keys.
 */
package com.braveno.airships;

import java.util.ArrayList;

public strictfp class GridRef implements GridLocation {
	public final int gridX;
	public final int gridY;
	public final GridBody body;

	public GridRef(int x, int y, GridBody body) {
		this.gridX = x;
		this.gridY = y;
		this.body = body;
	}

	@Override public boolean enterable() { return body.enterableAt(gridX, gridY); }
	@Override public boolean solid() { return body.solidAt(gridX, gridY); }
	@Override public double worldX() { return body.getX() + gridX * 16; }
	@Override public double worldY() { return body.getY() + gridY * 16; }

	@Override
	public String toString() {
		return gridX + ", " + gridY + " on " + body;
	}
	@Override public GridBody body() { return body; }
	@Override public int worldGridX() { return gridX; }
	@Override public int worldGridY() { return gridY; }

	@Override
	public ArrayList<GridLocation> reachable() {
		return body.reachable(gridX, gridY);
	}

	@Override
	public boolean equals(Object o2) {
		if (!(o2 instanceof GridRef)) { return false; }
		GridRef gr2 = (GridRef) o2;
		// Bodies are compared by identity, so equal cells on two distinct bodies are different
		// refs.
		return body == gr2.body && gridX == gr2.gridX && gridY == gr2.gridY;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 67 * hash + gridX;
		hash = 67 * hash + gridY;
		hash = 67 * hash + (this.body != null ? this.body.hashCode() : 0);
		return hash;
	}
}

/*
 * Subclasses supply the grid: its size, which cells are solid, full or enterable, and the
 * locations and reachability of cells. calcConcavePoints scans each cell with concaveAt and keeps
 * the locations of the ones that match in concavePoints, which holds the result of the last scan.
 */
package com.braveno.airships;

import java.util.*;

/** A physics body made of a grid of tiles, such as a ship or a land formation. */
public abstract strictfp class GridBody extends Body {
	public ArrayList<GridLocation> concavePoints = new ArrayList<>();

	/** Collects the cells where the outline has a one-cell notch, where troops outside can climb. */
	public void calcConcavePoints() {
		// Cleared first so that a rescan replaces the old points instead of adding duplicates.
		concavePoints.clear();
		for (int y = 0; y < getGridHeight(); y++) {
			for (int x = 0; x < getGridWidth(); x++) {
				if (concaveAt(x, y)) {
					concavePoints.add(locationAt(x, y));
				}
			}
		}
	}

	public abstract void clearReachable(int i1, int i2);

	/**
	 * True for a solid cell where one of its eight neighbours is empty while the two next to it
	 * around the ring are solid. For example, (x-1, y-1) empty with (x, y-1) and (x-1, y) solid.
	 * solidAt is called up to one cell past each edge, so subclasses must accept coordinates such
	 * as -1.
	 */
	public boolean concaveAt(int x, int y) {
		return solidAt(x, y) &&
			((!solidAt(x - 1, y - 1) && solidAt(x, y - 1) && solidAt(x - 1, y)) ||
			(!solidAt(x - 1, y) && solidAt(x - 1, y - 1) && solidAt(x - 1, y + 1)) ||
			(!solidAt(x - 1, y + 1) && solidAt(x - 1, y) && solidAt(x, y + 1)) ||
			(!solidAt(x, y + 1) && solidAt(x - 1, y + 1) && solidAt(x + 1, y + 1)) ||
			(!solidAt(x + 1, y + 1) && solidAt(x, y + 1) && solidAt(x + 1, y)) ||
			(!solidAt(x + 1, y) && solidAt(x + 1, y + 1) && solidAt(x + 1, y - 1)) ||
			(!solidAt(x + 1, y - 1) && solidAt(x + 1, y) && solidAt(x, y - 1)) ||
			(!solidAt(x, y - 1) && solidAt(x + 1, y - 1) && solidAt(x - 1, y - 1))
		);
	}

	public abstract boolean enterableAt(int i1, int i2);
	public abstract int firstSolidBlockYAt(int i);
	public abstract boolean fullAt(int i1, int i2);
	public abstract int getGridHeight();
	public abstract int getGridWidth();
	public abstract GridLocation locationAt(int i1, int i2);
	public abstract ArrayList<GridLocation> reachable(int i1, int i2);
	public abstract boolean solidAt(int i1, int i2);
	public abstract double yBoundaryAt(double v);
}

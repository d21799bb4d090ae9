/*
 * Position on a grid body, giving cell and world coordinates, enterable and solid tests, and
 * reachable neighbouring locations.
 */
package com.braveno.airships;

import java.util.ArrayList;

public interface GridLocation {
	public GridBody body();
	public int worldGridX();
	public int worldGridY();
	public boolean enterable();
	public boolean solid();
	public double worldX();
	public double worldY();
	ArrayList<GridLocation> reachable();
}

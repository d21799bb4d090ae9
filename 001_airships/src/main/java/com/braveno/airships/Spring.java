/*
 * Models a downward spring under a ship that measures how far it can extend before meeting solid
 * ground or another airship, and turns that length into a force. getLength probes every land
 * formation and every other ship in the combat and keeps the nearest hit. The lengthTo helpers
 * find the first solid tile in the 16-pixel grid column at or below the probe point.
 */
package com.braveno.airships;

import static java.lang.StrictMath.floor;
import static java.lang.StrictMath.max;

public strictfp class Spring {
	public final double xOffset;
	public final int baseLength, minCompressedLength;
	public final double k, xFriction, yFriction;
	/**
	 * lengthTo returns this when the column has nothing solid below the point.
	 */
	private final static double NO = 1000*1000;
	
	public Spring(double xOffset, int length, int minCompressedLength, double k, double xFriction, double yFriction) {
		this.xOffset = xOffset;
		this.baseLength = length;
		this.minCompressedLength = minCompressedLength;
		this.k = k;
		this.xFriction = xFriction;
		this.yFriction = yFriction;
	}
	
	public double getMaxForce() {
		return (baseLength - minCompressedLength) * k;
	}
	
	public double getForce(double l, double currentLength) {
		return (currentLength - l) * k;
	}
	
	/**
	 * Compression past minCompressedLength adds no force. With baseLength 40, min 10 and k 2, l =
	 * 30 gives 20, and l = 5 gives 60, the same as getMaxForce.
	 */
	public double getForce(double l) {
		return (baseLength - max(minCompressedLength, l)) * k;
	}
	
	public double getLength(double x, double y, Combat c, Airship myShip, GridBody[] touchingRef) {
		return getLength(x, y, c, xOffset, myShip, touchingRef);
	}
	
	/**
	 * xOffset is in tiles and is scaled by 16 to pixels. touchingRef[0] is written only when a
	 * body is closer than the current best, so it keeps its old value if nothing is hit; the array
	 * needs at least one slot.
	 */
	public double getLength(double x, double y, Combat c, double xOffset, Airship myShip, GridBody[] touchingRef) {
		double l = baseLength;
		x += xOffset * 16.0;
		for (LandFormation lf : c.landFormations) {
			double lt = lengthTo(lf, x, y);
			if (lt < l) {
				l = lt;
				touchingRef[0] = lf;
			}
		}
		for (Combat.Side s : c.sides) {
			for (Airship ship : s.ships) {
				if (ship == myShip) { continue; }
				double lt = lengthTo(ship, x, y);
				if (lt < l) {
					l = lt;
					touchingRef[0] = ship;
				}
			}
		}
		return l;
	}
	
	public static double lengthTo(LandFormation lf, double x, double y) {
		// The offset is floored and divided into 16-pixel columns, e.g. an offset of 40.5 floors
		// to 40 and maps to column 2.
		int xIndex = (int) floor(x - lf.getX()) / 16;
		if (xIndex < 0 || xIndex >= lf.grid[0].length) { return NO; }
		int yIndex = max(0, (int) floor(y - lf.getY()) / 16);
		if (yIndex >= lf.grid.length) { return NO; }
		for (int y2 = yIndex; y2 < lf.grid.length; y2++) {
			if (lf.grid[y2][xIndex].solid) {
				// Gives the distance from the point down to the top of the solid tile: with
				// lf.getY() 100, y 120 and the first solid row 2, this is 100 + 32 - 120 = 12.
				return lf.getY() + y2 * 16 - y;
			}
		}
		System.err.println("Failure to crop LF?");
		return NO;
	}
	
	public static double lengthTo(Airship ship, double x, double y) {
		int xIndex = (int) floor(x - ship.getX()) / 16;
		// For a flipped ship the column is mirrored before the bounds check, so column 0 reads the
		// ship's last column.
		if (ship.flipped) { xIndex = ship.getWidth() - 1 - xIndex; }
		if (xIndex < 0 || xIndex >= ship.getWidth()) { return NO; }
		int yIndex = (int) floor(y - ship.getY()) / 16;
		if (yIndex >= ship.getHeight()) { return NO; }
		for (int y2 = yIndex; y2 < ship.getHeight(); y2++) {
			if (ship.tileAt(xIndex, y2) != null) {
				return ship.getY() + y2 * 16 - y;
			}
		}
		return NO;
	}
}

/*
 * Immutable angle that its only constructor normalizes to [0, 2π), so every factory and arithmetic
 * result is normalized and equals can compare radians directly. The compass constants put SOUTH at
 * π/2 and NORTH at 3π/2, so SOUTH.by(d) points toward positive y. The trigonometry goes through
 * StrictMath, which gives the same results on every platform.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Pt;

import java.io.Serializable;

/**
 * Represents a direction as an angle in radians with slightly convenient conversions to Degrees and Pts.
 */
public final strictfp class Direction implements Serializable {
	public static final Direction NORTH = new Direction(3 * Math.PI / 2);
	public static final Direction SOUTH = new Direction(Math.PI / 2);
	public static final Direction EAST = new Direction(0);
	public static final Direction WEST = new Direction(Math.PI);
	public static final Direction UP = NORTH;
	public static final Direction DOWN = SOUTH;
	public static final Direction RIGHT = EAST;
	public static final Direction LEFT = WEST;
	
	/**
	 * Example: NORTH gives 270.
	 */
	public double getDegrees() { return radians * 180 / Math.PI; }
	public final double radians;
	
	private Direction(double radians) {
		this.radians = normalizeRadians(radians);
	}
	
	/** Normalizes an angle in radians to be in the range 0 <= a < 2*PI */
	public static double normalizeRadians(double radians) {
		// The loops shift by whole turns, so -π/2 becomes 3π/2 and 5π becomes π. The number of
		// passes grows with the size of the input.
		while (radians < 0) { radians += 2 * Math.PI; }
		while (radians >= 2 * Math.PI) { radians -= 2 * Math.PI; }
		return radians;
	}
	
	/** Returns the distance between two angles where a zero difference means they're the same, and PI means they're pointing away from each other */
	public static double distance(double radians1, double radians2) {
		// Expects both inputs in [0, 2π) and takes the shorter way round. Example: 0.1 and 6.2
		// give a direct gap of 6.1 and a wrapped gap of (0.1+2π)-6.2 ≈ 0.183, so the result is
		// 0.183.
		if (radians1 < radians2) { return StrictMath.min(StrictMath.abs(radians2 - radians1), StrictMath.abs((radians1 + 2 * Math.PI) - radians2)); }
		return StrictMath.min(StrictMath.abs(radians1 - radians2), StrictMath.abs((radians2 + 2 * Math.PI) - radians1));
	}
	
	public static Direction ofRadians(double radians) {
		return new Direction(radians);
	}
	
	public static Direction ofDegrees(double degrees) {
		return new Direction(degrees * Math.PI / 180);
	}
	
	public static Direction fromTo(Pt from, Pt to) {
		// atan2 returns a value in (-π, π], which the constructor normalizes. Equal points give
		// atan2(0, 0) = 0, which is EAST.
		return new Direction(StrictMath.atan2(to.y - from.y, to.x - from.x));
	}
	
	public static Direction fromTo(double fromX, double fromY, double toX, double toY) {
		return new Direction(StrictMath.atan2(toY - fromY, toX - fromX));
	}
	
	public static double radiansFromTo(double fromX, double fromY, double toX, double toY) {
		return normalizeRadians(StrictMath.atan2(toY - fromY, toX - fromX));
	}
	
	public Pt by(double dist) {
		// Offset of length dist along this angle; a negative dist points the opposite way.
		return new Pt(StrictMath.cos(radians) * dist, StrictMath.sin(radians) * dist);
	}
	
	public Pt fromBy(Pt from, double dist) {
		return new Pt(
		from.x + (StrictMath.cos(radians) * dist),
		from.y + (StrictMath.sin(radians) * dist));
	}
	
	public Direction plus(Direction d2) {
		return new Direction(radians + d2.radians);
	}
	
	public Direction minus(Direction d2) {
		// The difference wraps round, so 0.1 minus 0.3 gives 2π-0.2.
		return new Direction(radians - d2.radians);
	}
	
	public double minusInRadians(Direction d2) {
		return normalizeRadians(radians - d2.radians);
	}
	
	public Direction flipHorizontal() {
		// Mirrors across the vertical axis: EAST (0) becomes WEST (π), and NORTH stays NORTH
		// because π-3π/2 normalizes back to 3π/2.
		return new Direction(Math.PI - radians);
	}

	public static double flipHorizontal(double radians) {
		return normalizeRadians(Math.PI - radians);
	}

	@Override public int hashCode() { return (int) (Double.doubleToLongBits(radians) ^ (Double.doubleToLongBits(radians) >>> 32)); }
	@Override public boolean equals(Object obj) {
		if (!(obj instanceof Direction)) { return false; }
		return ((Direction) obj).radians == radians;
	}
	
	@Override public String toString() { return Double.toString(radians); }
	
	static void print(Pt p) {
		System.out.println(p.x + " / " + p.y);
	}
}

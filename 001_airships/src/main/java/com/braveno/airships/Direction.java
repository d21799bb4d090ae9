/*
 * Gives geometry and ship code one angle type. Factories build a Direction from radians, degrees
 * or two points, the constructor normalises the value, and plus, minus and flipHorizontal return
 * new instances. Static helpers do the same maths on plain doubles for callers that want no
 * object. StrictMath inside strictfp code keeps the results bit-identical on every platform.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Pt;

import java.io.Serializable;

/**
 * A direction is an immutable representation of an angle, and thus a direction
 * on the plane. It is represented internally as a value in radians between 0
 * and 2 * Math.PI, where 0 denotes due east and the values increase clockwise
 * in the Y-axis-down coord space that Java uses.
 */
public final strictfp class Direction implements Serializable {
    /**
     * North is 1.5π because y grows downward and angles run clockwise from east.
     */
    public static final Direction NORTH = new Direction(StrictMath.PI * 1.5d);
    public static final Direction SOUTH = new Direction(StrictMath.PI * 0.5d);
    public static final Direction EAST = new Direction(0d);
    public static final Direction WEST = new Direction(StrictMath.PI);
    public static final Direction UP = NORTH;
    public static final Direction DOWN = SOUTH;
    public static final Direction RIGHT = EAST;
    public static final Direction LEFT = WEST;
    public final double radians;
    
    public double getDegrees() {
        return radians * 180d / StrictMath.PI;
    }
    
    private Direction(double radians) {
        this.radians = normalizeRadians(radians);
    }
    
    /**
     * Adds or subtracts whole turns one at a time: -π/2 becomes 3π/2 and 5π becomes π, and the
     * loop count grows with the input's size.
     */
    public static double normalizeRadians(double radians) {
        while (radians < 0d) { radians += StrictMath.PI * 2d; }
        while (radians >= StrictMath.PI * 2d) { radians -= StrictMath.PI * 2d; }
        return radians;
    }
    
    /**
     * Returns the shorter way round between two angles. For 0.1 and 6.2, the result is min(6.1,
     * 0.1 + 2π - 6.2) ≈ 0.183.
     */
    public static double distance(double radians1, double radians2) {
        if (radians1 < radians2) {
            return StrictMath.min(
                StrictMath.abs(radians2 - radians1),
                StrictMath.abs((radians1 + StrictMath.PI * 2) - radians2)
            );
        } else {
            return StrictMath.min(
                StrictMath.abs(radians1 - radians2),
                StrictMath.abs((radians2 + StrictMath.PI * 2) - radians1)
            );
        }
    }
    
    public static Direction ofRadians(double radians) {
        return new Direction(radians);
    }
    
    public static Direction ofDegrees(double degrees) {
        return new Direction(degrees * StrictMath.PI / 180d);
    }
    
    public static Direction fromTo(Pt from, Pt to) {
        // atan2 gives values in (-π, π] and the constructor wraps negatives, so a target straight
        // up (dy = -1) gives -π/2, which becomes 3π/2, equal to NORTH.
        return new Direction(StrictMath.atan2(to.y - from.y, to.x - from.x));
    }
    
    public static Direction fromTo(double fromX, double fromY, double toX, double toY) {
        return new Direction(StrictMath.atan2(toY - fromY, toX - fromX));
    }
    
    public static double radiansFromTo(double fromX, double fromY, double toX, double toY) {
        return normalizeRadians(StrictMath.atan2(toY - fromY, toX - fromX));
    }
    
    /**
     * Returns the offset vector of length dist in this direction, not a position.
     */
    public Pt by(double dist) {
        return new Pt(StrictMath.cos(radians) * dist, StrictMath.sin(radians) * dist);
    }
    
    public Pt fromBy(Pt from, double dist) {
        return new Pt(from.x + StrictMath.cos(radians) * dist, from.y + StrictMath.sin(radians) * dist);
    }
    
    public Direction plus(Direction d2) {
        return new Direction(radians + d2.radians);
    }
    
    public Direction minus(Direction d2) {
        return new Direction(radians - d2.radians);
    }
    
    /**
     * Returns the normalised difference: 0.1 minus 6.2 is -6.1, which plus 2π is ≈ 0.183.
     */
    public double minusInRadians(Direction d2) {
        return normalizeRadians(radians - d2.radians);
    }
    
    public Direction flipHorizontal() {
        // Mirrors across the vertical axis: east 0 becomes π (west), and π/4 becomes 3π/4.
        return new Direction(StrictMath.PI - radians);
    }
    
    public static double flipHorizontal(double radians) {
        return normalizeRadians(StrictMath.PI - radians);
    }

    @Override
    public int hashCode() {
        // Same formula as Double.hashCode, so Directions equal by exact radians share a hash.
        return (int) (Double.doubleToLongBits(radians) ^ (Double.doubleToLongBits(radians) >>> 32));
    }

    @Override
    @SuppressWarnings("FloatingPointEquality")
    public boolean equals(Object obj) {
        if (!(obj instanceof Direction)) { return false; }
        // Exact comparison, so angles that differ only by rounding are not equal.
        return ((Direction) obj).radians == radians;
    }
    
    @Override public String toString() {
        return Double.toString(radians);
    }
    
    static void print(Pt p) {
        System.out.println(p.x + " / " + p.y);
    }
}

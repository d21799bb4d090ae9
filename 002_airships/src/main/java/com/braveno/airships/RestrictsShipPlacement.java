package com.braveno.airships;

/**
 * Limits where ships of a given side may be placed to a rectangle.
 */
public interface RestrictsShipPlacement {
    public Rect2D placementLimits(int side, UniScreen us);
}

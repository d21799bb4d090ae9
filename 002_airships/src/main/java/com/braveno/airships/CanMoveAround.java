/*
 * Anything that can be shifted by an integer offset along x and y.
 */
package com.braveno.airships;

public interface CanMoveAround {
	void moveAround(int dx, int dy);
}

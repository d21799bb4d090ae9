/*
 * Declares a single moveAround operation that takes two int values, sx and sy.
 */
package com.braveno.airships;

public interface CanMoveAround {
    public void moveAround(int sx, int sy);
}

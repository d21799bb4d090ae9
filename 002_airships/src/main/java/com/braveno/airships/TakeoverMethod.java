package com.braveno.airships;

/**
 * How an empire takes over cities (strategic campaign); each empire gets one at random when the
 * world is made, and a conquered city keeps its conqueror's. No constant is named by the code.
 */
public strictfp enum TakeoverMethod {
	;
}

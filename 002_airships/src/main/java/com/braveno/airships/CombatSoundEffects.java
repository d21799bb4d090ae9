/*
 * Declares four static tuning values for combat sound; each stays 0.0 until something assigns it.
 */
package com.braveno.airships;

/** Sound effects of a combat. */
public strictfp class CombatSoundEffects {
	public static double LISTENER_Z_DIST_RELATIVE_TO_SCREEN_WIDTH;
	public static double LOOP_SUM_EXPONENT;
	public static double PAN_STRENGTH;
	public static double ZOOM_VOLUME_EXPONENT;
}

package com.braveno.airships;

/**
 * The shader that turns images and recolours them in a side's colours (troops): without shaders in this engine,
 * locking prepares nothing, and the crew animator draws the images as they are.
 */
public strictfp class RotatingColoringShader {
	public static void lockShader(SpritesheetBundle ssb, MyDraw d, org.newdawn.slick.Image[] light, float lightStrength, org.newdawn.slick.Color ambient, float ambientSaturation) {
	}

	public static void unlockShader() {
	}
}

package com.braveno.airships;

/** Shader that rotates and colours images. */
public strictfp class RotatingColoringShader {
	public static void lockShader(SpritesheetBundle spritesheetBundle, MyDraw d, org.newdawn.slick.Image[] images, float fl1, org.newdawn.slick.Color color, float fl2) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public static void unlockShader() {
		throw new UnsupportedOperationException("missing: combat");
	}
}

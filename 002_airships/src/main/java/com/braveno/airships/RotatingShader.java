package com.braveno.airships;

import com.braveno.catengine.Draw;
import com.braveno.catengine.Img;
import com.braveno.catengine.util.Clr;

/** Shader that rotates images. */
public strictfp class RotatingShader {
	public static void draw(Img img, Draw d, double v1, double v2, double v3, boolean b, org.newdawn.slick.Image[] images, float fl1, float fl2, Clr clr) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public static void draw(Img img, MyDraw d, double v1, double v2, double v3, boolean b, org.newdawn.slick.Image[] images, float fl1, org.newdawn.slick.Color color, float fl2, Clr clr) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public static void draw(SpritesheetBundle spritesheetBundle, Img img, MyDraw d, double v1, double v2, double v3, boolean b, org.newdawn.slick.Image[] images, float fl1, org.newdawn.slick.Color color, float fl2, Clr clr) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public static void lockShader(SpritesheetBundle spritesheetBundle, MyDraw d, org.newdawn.slick.Image[] images, float fl1, org.newdawn.slick.Color color, float fl2) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public static void unlockShader() {
		throw new UnsupportedOperationException("missing: combat");
	}
}

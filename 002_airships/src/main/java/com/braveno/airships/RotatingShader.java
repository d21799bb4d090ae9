package com.braveno.airships;

import com.braveno.catengine.Draw;
import com.braveno.catengine.Img;
import com.braveno.catengine.util.Clr;

/**
 * Draws images turned by an angle (about their centre), as the sheets' lighting would shade them: without shaders
 * in this engine, locking prepares nothing and the images are drawn as they are, mirrored if flipped.
 */
public strictfp class RotatingShader {
	public static void draw(Img img, Draw d, double x, double y, double angle, boolean flipped, org.newdawn.slick.Image[] light, float lightStrength, float ambient, Clr ambientTint) {
		d.blit(flipped ? img.flip() : img, x, y, angle);
	}

	public static void draw(Img img, MyDraw d, double x, double y, double angle, boolean flipped, org.newdawn.slick.Image[] light, float lightStrength, org.newdawn.slick.Color ambient, float ambientSaturation, Clr ambientTint) {
		d.blit(flipped ? img.flip() : img, x, y, angle);
	}

	public static void draw(SpritesheetBundle ssb, Img img, MyDraw d, double x, double y, double angle, boolean flipped, org.newdawn.slick.Image[] light, float lightStrength, org.newdawn.slick.Color ambient, float ambientSaturation, Clr ambientTint) {
		d.blit(flipped ? img.flip() : img, x, y, angle);
	}

	public static void lockShader(SpritesheetBundle ssb, MyDraw d, org.newdawn.slick.Image[] light, float lightStrength, org.newdawn.slick.Color ambient, float ambientSaturation) {
	}

	public static void unlockShader() {
	}
}

package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.util.Clr;

/** Draws animated crew members. */
public strictfp class CrewAnimator {
	public static void draw(MyDraw d, int i1, int i2, Object obj1, AnimationType animationType, AnimationAppearance animationAppearance, int i3, int i4, Object obj2, Object obj3, int i5, org.newdawn.slick.Color color, int i6, Clr clr, Object obj4, Object obj5, float[][] fls) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void draw(MyDraw d, double x, double y, boolean flipped, org.newdawn.slick.Image[] light, float lightStrength, org.newdawn.slick.Color ambient, float ambientSaturation, Clr ambientTint, SpritesheetBundle baseSSB, HashSet<SpritesheetBundle> additionalSSBs, float[][] coaColors, boolean b) {
		throw new UnsupportedOperationException("missing: combat");
	}
}

/*
 * A single background sprite that drifts horizontally and bobs vertically on a sine of its own
 * clock. When it leaves the band from -3300 to 3300 it respawns just outside one edge as a new
 * weighted-random type that moves. totalWeightsMoving must match the types the pick loop
 * considers.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Clr;

import org.newdawn.slick.Color;
import org.newdawn.slick.Image;

public strictfp class BackgroundFloatie {
	public double x, y;
	public BackgroundFloatieType type;
	public boolean flipped;
	public int time;
	public Clr replacementColor;
	
	public BackgroundFloatie(BackgroundFloatieType type, boolean side) {
		this.type = type;
		// This gives heights from -587 to 412.
		y = 412 - AGame.ANIM_R.nextInt(1000);
		time = AGame.ANIM_R.nextInt(type.yPeriod);
		flipped = AGame.ANIM_R.nextBoolean();
		if (side) {
			// A side spawn starts just outside the edge it will move in from: a flipped floatie
			// moves left, so it starts at 3210.
			x = flipped ? 3210 : -3280;
		} else {
			x = AGame.ANIM_R.nextInt(6400) - 3200;
		}
		replacementColor = type.replacementColors.get(AGame.ANIM_R.nextInt(type.replacementColors.size()));
	}
	
	public void tick(int ms) {
		time += ms;
		x += flipped ? -type.xSpeed * ms : type.xSpeed * ms;
		if (x < -3300 || x > 3300) {
			// This is a weighted pick over the moving types. With weights 3 and 1, a roll of 0 to
			// 2 picks the first type and a roll of 3 picks the second. Types with zero speed are
			// skipped both here and in the total.
			int roll = AGame.ANIM_R.nextInt(totalWeightsMoving());
			for (BackgroundFloatieType t : Loadable.all(BackgroundFloatieType.class)) {
				if (t.xSpeed == 0) { continue; }
				roll -= t.weight;
				if (roll < 0) {
					type = t;
					break;
				}
			}
			replacementColor = type.replacementColors.get(AGame.ANIM_R.nextInt(type.replacementColors.size()));
			y = 412 - AGame.ANIM_R.nextInt(1000);
			flipped = AGame.ANIM_R.nextBoolean();
			x = flipped ? 3210 : -3280;
		}
	}
	
	public void draw(MyDraw d, Image[] light, float strength, Color ambient, float ambientSaturation) {
		// The vertical offset is sin(time / yPeriod) * yAmplitude added to the base y. The random
		// starting time from the constructor desynchronizes floaties of the same type.
		type.app.drawSub(
			d, x, y + StrictMath.sin(time * 1.0 / type.yPeriod) * type.yAmplitude, 0, 0, time, null,
			flipped, light, strength, ambient, ambientSaturation, type.subColor, replacementColor, .36f);
	}
	
	public static int totalWeights() {
		int n = 0;
		for (BackgroundFloatieType t : Loadable.all(BackgroundFloatieType.class)) {
			n+= t.weight;
		}
		return n;
	}
	
	public static int totalWeightsMoving() {
		int n = 0;
		for (BackgroundFloatieType t : Loadable.all(BackgroundFloatieType.class)) {
			if (t.xSpeed == 0) { continue; }
			n+= t.weight;
		}
		return n;
	}
}

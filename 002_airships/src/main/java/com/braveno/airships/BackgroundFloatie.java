/*
 * Animates one drifting background sprite. The constructor places it at a random height, either at
 * a screen edge or anywhere across x -3200 to 3200. tick moves it horizontally and, once it passes
 * ±3300, recycles it at an edge as a new weighted random moving type. draw bobs it vertically
 * along a sine of its clock.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Clr;

import org.newdawn.slick.Color;
import org.newdawn.slick.Image;

public strictfp class BackgroundFloatie {
	public double x, y;
	public boolean flipped;
	public int time;
	public BackgroundFloatieType type;
	public Clr replacementColor;
	
	public BackgroundFloatie(BackgroundFloatieType type, boolean side) {
		this.type = type;
		// y lands between 412 and -587.
		y = 412 - AGame.ANIM_R.nextInt(1000);
		// A random phase keeps floaties of one type from bobbing in step.
		time = AGame.ANIM_R.nextInt(type.yPeriod);
		flipped = AGame.ANIM_R.nextBoolean();
		if (side) {
			// Flipped floaties move left, so they start at the right edge.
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
			// Left the screen: respawn at an edge as a weighted random moving type.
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
		type.app.drawSub(
				d,
				x, y + StrictMath.sin(time * 1.0 / type.yPeriod) * type.yAmplitude, 0, 0,
				time,
				null,
				flipped,
				light, strength, ambient, ambientSaturation,
				type.subColor, replacementColor, 0.36f);
	}
	
	public static int totalWeights() {
		int n = 0;
		for (BackgroundFloatieType t : Loadable.all(BackgroundFloatieType.class)) { n += t.weight; }
		return n;
	}
	
	public static int totalWeightsMoving() {
		int n = 0;
		for (BackgroundFloatieType t : Loadable.all(BackgroundFloatieType.class)) {
			if (t.xSpeed == 0) { continue; }
			n += t.weight;
		}
		return n;
	}
}

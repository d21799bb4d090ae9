/*
 * Draws combat projectiles each frame. First it draws shot trails as white lines, whose opacity
 * rises with ambient light, skipping trails outside the crop rectangle. Then it draws shot sprites
 * through RotatingShader, one locked pass per spritesheet. The first pass draws sprites from the
 * base sheet and records every other sheet in use. Each recorded sheet then gets its own pass over
 * all shots.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;
import com.braveno.catengine.Input;

import java.util.HashSet;

import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;

public strictfp class ShotVisualLayer implements UniScreen.VisualLayer {
	@Override public void tick(Input in, int ms, UniScreen us) {}
	/**
	 * Rebuilt every frame, as a set, so each extra spritesheet is locked only once per draw.
	 */
	private final HashSet<SpritesheetBundle> additionalSSBs = new HashSet<SpritesheetBundle>();

	@Override
	public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
		if (us.combat == null) { return; }
		TimeOfDay tod = us.getTimeOfDay();
		Graphics g = (Graphics) d.frame().nativeRenderer();
		float ambient = us.getTimeOfDay().ambientAmt;
		// Alpha is 10 + 40*ambient. For example, ambient 0.5 gives 30 of 255.
		g.setColor(new Color(255, 255, 255, (int) (10 + 40 * ambient)));
		for (Trail t : us.combat.trails) {
			// Time is capped at travelTime, so the trail head stops at the target once the shot
			// has arrived.
			int time = StrictMath.min(t.age, t.travelTime);
			// Linear interpolation from start to target. For example, time at half of travelTime
			// puts the head at the midpoint.
			double shotX = t.sX + (t.tX - t.sX) * time / t.travelTime;
			double shotY = t.sY + (t.tY - t.sY) * time / t.travelTime;
			double trailLeft = StrictMath.min(shotX, t.sX);
			double trailTop = StrictMath.min(shotY, t.sY);
			double trailWidth = StrictMath.max(shotX, t.sX) - trailLeft;
			double trailHeight = StrictMath.max(shotY, t.sY) - trailTop;
			if (Rect2D.intersects(cropX, cropY, cropW, cropH, trailLeft, trailTop, trailWidth, trailHeight)) {
				// Width stays at baseWidth until arrival, then shrinks over 500 ms. For example,
				// 250 ms after arrival the factor is 0.5.
				g.setLineWidth((float) (t.baseWidth * Math.min(1, 1.0 - (t.age - t.travelTime) * 1.0 / 500.0)));
				g.drawLine((float) t.sX, (float) t.sY, (float) shotX, (float) shotY);
			}
		}
		g.setLineWidth(1);

		SpritesheetBundle baseSSB = SpritesheetBundle.ofName("spritesheet");
		additionalSSBs.clear();
		// The shader is locked once per spritesheet and every sprite from that sheet is drawn
		// before unlocking.
		RotatingShader.lockShader(baseSSB, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);
		for (Shot s : us.combat.shots) {
			Img img = null;
			if (s.weaponType != null) {
				WeaponAppearance wapp = s.weaponType.weaponAppearance(s.weaponBonuses);
				Img[] imgs = wapp.shot;
				if (imgs == null) { continue; }
				// The animation frame steps once per interval and wraps. For example, interval 100
				// with 3 frames at time 450 gives 4 % 3 = frame 1.
				img = imgs[(s.time / wapp.shotAnimationInterval) % imgs.length];
			} else if (s.shooterType != null) {
				img = s.shooterType.shot;
			}
			if (img == null || img.srcWidth == 0 || img.srcHeight == 0) { continue; }
			// Shots whose sprite is on another sheet are deferred to that sheet's own pass.
			if (!img.src.equals(baseSSB.name)) {
				additionalSSBs.add(SpritesheetBundle.ofName(img.src));
				continue;
			}
			boolean isGuided = s.isGuided();
			// Guided shots use their current position and heading. Unguided ones are interpolated
			// along the start-to-target line and face along it. Half the sprite size is subtracted
			// to centre it.
			double sx = (isGuided ? s.sX : s.sX + (s.tX - s.sX) * s.time / s.travelTime) - img.srcWidth / 2;
			double sy = (isGuided ? s.sY : s.sY + (s.tY - s.sY) * s.time / s.travelTime) - img.srcHeight / 2;
			double sAngle = isGuided ? s.a : StrictMath.atan2(s.tY - s.sY, s.tX - s.sX);
			RotatingShader.draw(img, d, sx, sy, sAngle, false, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, tod.ambientTint);
		}
		RotatingShader.unlockShader();


		for (SpritesheetBundle ssb : additionalSSBs) {
			RotatingShader.lockShader(ssb, d, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation);
			for (Shot s : us.combat.shots) {
				Img img = null;
				if (s.weaponType != null) {
					WeaponAppearance wapp = s.weaponType.weaponAppearance(s.weaponBonuses);
					Img[] imgs = wapp.shot;
					if (imgs == null) { continue; }
					img = imgs[(s.time / wapp.shotAnimationInterval) % imgs.length];
				} else if (s.shooterType != null) {
					img = s.shooterType.shot;
				}
				if (img == null || img.srcWidth == 0 || img.srcHeight == 0) { continue; }
				// Each extra pass rescans every shot and keeps only those on this sheet, repeating
				// the frame and position logic of the first pass.
				if (!img.src.equals(ssb.name)) {
					continue;
				}
				boolean isGuided = s.isGuided();
				double sx = (isGuided ? s.sX : s.sX + (s.tX - s.sX) * s.time / s.travelTime) - img.srcWidth / 2;
				double sy = (isGuided ? s.sY : s.sY + (s.tY - s.sY) * s.time / s.travelTime) - img.srcHeight / 2;
				double sAngle = isGuided ? s.a : StrictMath.atan2(s.tY - s.sY, s.tX - s.sX);
				RotatingShader.draw(img, d, sx, sy, sAngle, false, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, tod.ambientTint);
			}
			RotatingShader.unlockShader();
		}
	}
}

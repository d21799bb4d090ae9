/*
 * Draws combat shot trails and then shot sprites for the visible region. Each trail is a line from
 * the shot's start to its current interpolated position, drawn only when its bounding box meets
 * the crop rectangle. Sprites are drawn in batches per spritesheet. The first pass runs with the
 * base "spritesheet" bundle locked in the rotating shader and collects any other sheets it meets.
 * Then one pass runs per collected sheet, each between lockShader and unlockShader. additionalSSBs
 * is reused across frames and cleared before each collection.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;
import com.braveno.catengine.Input;

import java.util.HashSet;

import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;

public strictfp class ShotVisualLayer implements UniScreen.VisualLayer {
	@Override public void tick(Input in, int ms, UniScreen us) {}

	private final HashSet<SpritesheetBundle> additionalSSBs = new HashSet();
	@Override
	public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
		if (us.combat == null) { return; }
		TimeOfDay tod = us.getTimeOfDay();
		Graphics g = (Graphics) d.frame().nativeRenderer();
		float ambient = us.getTimeOfDay().ambientAmt;
		// Trail alpha rises with ambient light: ambient 0 gives alpha 10, ambient 1 gives 50.
		g.setColor(new Color(255, 255, 255, (int) (10 + 40 * ambient)));
		for (Trail t : us.combat.trails) {
			// Linear interpolation along the shot path: at time equal to half of travelTime the
			// point lies midway between source and target.
			double shotX = t.shot.sX + (t.shot.tX - t.shot.sX) * t.shot.time / t.shot.travelTime;
			double shotY = t.shot.sY + (t.shot.tY - t.shot.sY) * t.shot.time / t.shot.travelTime;
			double trailLeft = StrictMath.min(shotX, t.shot.sX);
			double trailTop = StrictMath.min(shotY, t.shot.sY);
			double trailWidth = StrictMath.max(shotX, t.shot.sX) - trailLeft;
			double trailHeight = StrictMath.max(shotY, t.shot.sY) - trailTop;
			if (Rect2D.intersects(cropX, cropY, cropW, cropH, trailLeft, trailTop, trailWidth, trailHeight)) {
				// Width shrinks linearly with age: age 250 gives half of baseWidth, and age 500
				// gives zero.
				g.setLineWidth((float) (t.baseWidth * (1 - t.age * 1.0 / 500.0)));
				g.drawLine((float) t.shot.sX, (float) t.shot.sY, (float) shotX, (float) shotY);
			}
		}
		// Restores the default width so later line drawing is not left at the last trail's width.
		g.setLineWidth(1);
		SpritesheetBundle baseSSB = SpritesheetBundle.ofName("spritesheet");
		additionalSSBs.clear();
		RotatingShader.lockShader(baseSSB, d, us.lightingMap,
				tod.lightStrength, tod.ambient, tod.ambientSaturation);
		for (Shot s : us.combat.shots) {
			Img img = null;
			if (s.weaponType != null) {
				WeaponAppearance wapp = s.weaponType.weaponAppearance(s.weaponBonuses);
				Img[] imgs = wapp.shot;
				if (imgs == null) { continue; }
				// Picks the animation frame: with interval 100 and three frames, time 250 gives
				// frame 2 and time 350 wraps to frame 0.
				img = imgs[(s.time / wapp.shotAnimationInterval) % imgs.length];
			} else if (s.shooterType != null) { 
				img = s.shooterType.shot;
			}
			// Shots with neither a weapon type nor a shooter type, or with an empty image, draw
			// nothing.
			if (img == null || img.srcWidth == 0 || img.srcHeight == 0) { continue; }
			// Sprites from another sheet are deferred to a later pass that has their own sheet
			// locked.
			if (!img.src.equals(baseSSB.name)) {
				additionalSSBs.add(SpritesheetBundle.ofName(img.src));
				continue;
			}
			boolean isGuided = s.isGuided();
			// Guided shots draw at their own position with heading a; others use the interpolated
			// position and the source-to-target angle. Subtracting half the image size centres the
			// sprite.
			double sx = (isGuided ? s.sX : s.sX + (s.tX - s.sX) * s.time / s.travelTime) - img.srcWidth / 2;
			double sy = (isGuided ? s.sY : s.sY + (s.tY - s.sY) * s.time / s.travelTime) - img.srcHeight / 2;
			double sAngle = isGuided ? s.a : StrictMath.atan2(s.tY - s.sY, s.tX - s.sX);
			RotatingShader.draw(img, d, sx, sy, sAngle, false, us.lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, tod.ambientTint);
		}
		RotatingShader.unlockShader();
		// Each extra sheet walks all shots again and draws only those whose image source matches
		// that sheet, choosing images exactly as the first pass did.
		for (SpritesheetBundle ssb : additionalSSBs) {
			RotatingShader.lockShader(ssb, d, us.lightingMap,
					tod.lightStrength, tod.ambient, tod.ambientSaturation);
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
				if (img == null || img.srcWidth == 0 || img.srcHeight == 0 || !img.src.equals(ssb.name)) { continue; }
				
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

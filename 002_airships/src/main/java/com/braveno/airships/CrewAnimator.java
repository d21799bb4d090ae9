package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Img;
import com.braveno.catengine.util.Clr;
import org.newdawn.slick.Color;
import org.newdawn.slick.Image;

/**
 * Draws animated crew members from their AnimationAppearance: a whole-frame animation of the
 * current AnimationType if the appearance has one, else the pose of each body part from the
 * bundle's animation, moved and tilted over time as CrewAnimation does. An instance keeps the
 * state of one crew member.
 */
public strictfp class CrewAnimator {
	public final AnimationAppearance appearance;
	public AnimationType type = AnimationType.STANDING;
	/** ms since the current animation started. */
	public int time = 0;
	/** What the crew member carries, drawn at the end of its "rightArm" part; null for nothing. */
	public Resource carrying;

	public CrewAnimator(AnimationAppearance appearance) {
		this.appearance = appearance;
	}

	/** Switches to another animation, starting it from its beginning. */
	public void setType(AnimationType t) {
		if (t != type) {
			type = t;
			time = 0;
		}
	}

	public void tick(int ms) {
		time += ms;
	}

	/** Whether app can show animation type t. */
	public static boolean has(AnimationAppearance app, AnimationType t) {
		return app.frameAnimations.containsKey(t) || (app.bundle != null && app.bundle.animations.containsKey(t));
	}

	/** Draws at x, y, with the animation clock at time + timeOffset; flipped mirrors it. */
	public static void draw(MyDraw d, double x, double y, Resource carrying, AnimationType type, AnimationAppearance app, int time, int timeOffset, Image[] light, Clr tint, float lightStrength, Color ambient, float ambientSaturation, Clr ambientTint, SpritesheetBundle baseSSB, HashSet<SpritesheetBundle> additionalSSBs, float[][] coaColors) {
		draw(d, x, y, false, carrying, type, app, time + timeOffset, tint);
	}

	private static void draw(MyDraw d, double x, double y, boolean flipped, Resource carrying, AnimationType type, AnimationAppearance app, int time, Clr tint) {
		CrewFrameAnimation fa = app.frameAnimations.get(type);
		if (fa != null) {
			int n = fa.frames.length;
			int i = fa.loop ? StrictMath.floorMod(time / fa.interval, n) : StrictMath.min(n - 1, StrictMath.max(0, time / fa.interval));
			Img f = lit(fa.frames[i], flipped);
			d.blit(f, tint, x + (flipped ? -fa.dx : fa.dx), y + fa.dy);
			return;
		}
		AnimationBundle.Animation an = app.bundle == null ? null : app.bundle.animations.get(type);
		if (an == null) {
			return;
		}
		int t = an.length > 0 ? StrictMath.min(time, an.length) : time;
		int armIndex = app.bodyPlan.parts.indexOf("rightArm");
		for (int i = 0; i < app.images.length; i++) {
			CrewAnimation.Part p = an.poses.get(app.bodyPlan.parts.get(i));
			if (p == null || app.images[i][an.side] == null) {
				continue;
			}
			double px = p.x + StrictMath.cos(2.0 * StrictMath.PI * (t + p.rotationOffset) / p.rotationPeriod) * p.rotationWidth;
			double py = y + p.y + StrictMath.sin(2.0 * StrictMath.PI * (t + p.rotationOffset) / p.rotationPeriod) * p.rotationHeight;
			double angle = p.waveStartAngle + (p.waveEndAngle - p.waveStartAngle) * (0.5 - 0.5 * StrictMath.cos((t + p.waveOffset) * 2.0 * StrictMath.PI / p.wavePeriod));
			Img img = lit(app.images[i][an.side], flipped);
			if (flipped) {
				px = -px - img.srcWidth;
				angle = -angle;
			}
			d.blit(img, x + px, py, angle);
			if (i == armIndex && carrying != null && carrying.carryApp != null) {
				double endX = x + px + img.srcWidth / 2 - StrictMath.sin(angle) * img.srcHeight / 2.0;
				double endY = py + img.srcHeight / 2 + StrictMath.cos(angle) * img.srcHeight / 2.0;
				carrying.carryApp.draw(d, endX - 12.0, endY - 9.0, 0, flipped);
			}
		}
	}

	private static final HashMap<Img, Img[]> LIT = new HashMap<Img, Img[]>();
	private static final HashMap<Img, String> LIT_POSTFIX = new HashMap<Img, String>();

	/** The image from the lit sheet of the current postfix if its bundle has one, mirrored if flipped. */
	private static Img lit(Img img, boolean flipped) {
		String postfix = Loadable.hasOfName(SpritesheetBundle.class, img.src) && SpritesheetBundle.ofName(img.src).bump != null ? Appearance.currentPostfix : "";
		Img[] l = LIT.get(img);
		if (l == null || !postfix.equals(LIT_POSTFIX.get(img))) {
			Img i = new Img(img.src + postfix, img.srcX, img.srcY, img.srcWidth, img.srcHeight, img.flipped);
			l = new Img[] {i, i.flip()};
			LIT.put(img, l);
			LIT_POSTFIX.put(img, postfix);
		}
		return l[flipped ? 1 : 0];
	}

	/** Draws this crew member at x, y in its current animation. */
	public void draw(MyDraw d, double x, double y, boolean flipped, Image[] light, float lightStrength, Color ambient, float ambientSaturation, Clr ambientTint, SpritesheetBundle baseSSB, HashSet<SpritesheetBundle> additionalSSBs, float[][] coaColors, boolean showCarrying) {
		draw(d, x, y, flipped, showCarrying ? carrying : null, type, appearance, time, null);
	}
}

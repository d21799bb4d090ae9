package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Img;
import com.braveno.catengine.util.Pt;
import org.json.*;

/**
 * How a weapon looks and animates: barrels, shells and shots. Keys (all optional): barrel (img
 * {src, x, y, w, h} in pixels), barrelOffset {x, y} (pixels from the module's top left),
 * barrelAnimation {msPerShot, totalLength, loop, loopConstantly, finishLoopCycle}, shot (list of
 * imgs), shotAnimationInterval, recoil, fireFlash, fireVibrate, fireVibrateDecay, shells.
 */
public strictfp class WeaponAppearance {
	public Img barrel;
	public WeaponAppearance.BarrelAnimation barrelAnimation;
	public Pt barrelOffset;
	public double fireFlash;
	public double fireVibrate;
	public double fireVibrateDecay;
	public double recoil;
	public ArrayList<WeaponAppearance.Shell> shells = new ArrayList<>();
	public Img[] shot;
	public int shotAnimationInterval;

	public WeaponAppearance(JSONObject o) {
		barrel = o.has("barrel") ? img(o.getJSONObject("barrel")) : null;
		JSONObject bo = o.optJSONObject("barrelOffset");
		barrelOffset = bo == null ? new Pt(0, 0) : new Pt(bo.getDouble("x"), bo.getDouble("y"));
		barrelAnimation = o.has("barrelAnimation") ? new BarrelAnimation(o.getJSONObject("barrelAnimation")) : null;
		JSONArray sa = o.optJSONArray("shot");
		if (sa != null) {
			shot = new Img[sa.length()];
			for (int i = 0; i < shot.length; i++) {
				shot[i] = img(sa.getJSONObject(i));
			}
		}
		shotAnimationInterval = o.optInt("shotAnimationInterval", 100);
		recoil = o.optDouble("recoil", 0);
		fireFlash = o.optDouble("fireFlash", 0);
		fireVibrate = o.optDouble("fireVibrate", 0);
		fireVibrateDecay = o.optDouble("fireVibrateDecay", 0);
		JSONArray sh = o.optJSONArray("shells");
		for (int i = 0; sh != null && i < sh.length(); i++) {
			shells.add(new Shell(sh.getJSONObject(i)));
		}
	}

	/** An image {src, x, y, w, h, flipped?} in pixels. */
	static Img img(JSONObject o) {
		return new Img(o.getString("src"), o.getInt("x"), o.getInt("y"), o.getInt("w"), o.getInt("h"), o.optBoolean("flipped", false));
	}

	private static SoundEffect sound(JSONObject o, String key) {
		if (!o.has(key)) { return null; }
		return o.get(key) instanceof String ? new SoundEffect(o.getString(key)) : new SoundEffect(o.getJSONObject(key));
	}

	/** How the barrel animates when firing: frames of msPerShot ms, totalLength ms in all. */
	public static strictfp class BarrelAnimation {
		public boolean finishLoopCycle;
		public boolean loop;
		public boolean loopConstantly;
		public int msPerShot;
		public int totalLength;

		public BarrelAnimation(JSONObject o) {
			msPerShot = o.optInt("msPerShot", 0);
			totalLength = o.optInt("totalLength", 0);
			loop = o.optBoolean("loop", false);
			loopConstantly = o.optBoolean("loopConstantly", false);
			finishLoopCycle = o.optBoolean("finishLoopCycle", false);
		}
	}

	/**
	 * An armoured cover of the weapon. It is open while the weapon has a target and for openMs
	 * after it fired, then closes over closeMs; closed, it absorbs shellClosedPenAbsorb and
	 * shellClosedBlastAbsorb damage. Keys: those, openSound, closeSound, openEmitters, closeEmitters.
	 */
	public static strictfp class Shell {
		public ArrayList<WeaponAppearance.ShellEmitter> closeEmitters = new ArrayList<>();
		public SoundEffect closeSound;
		public ArrayList<WeaponAppearance.ShellEmitter> openEmitters = new ArrayList<>();
		public SoundEffect openSound;
		public double shellClosedBlastAbsorb;
		public double shellClosedPenAbsorb;
		public final int openMs, closeMs;

		public Shell(JSONObject o) {
			shellClosedPenAbsorb = o.optDouble("shellClosedPenAbsorb", 0);
			shellClosedBlastAbsorb = o.optDouble("shellClosedBlastAbsorb", 0);
			openMs = o.optInt("openMs", 1000);
			closeMs = o.optInt("closeMs", 500);
			openSound = sound(o, "openSound");
			closeSound = sound(o, "closeSound");
			JSONArray a = o.optJSONArray("openEmitters");
			for (int i = 0; a != null && i < a.length(); i++) {
				openEmitters.add(new ShellEmitter(a.getJSONObject(i)));
			}
			a = o.optJSONArray("closeEmitters");
			for (int i = 0; a != null && i < a.length(); i++) {
				closeEmitters.add(new ShellEmitter(a.getJSONObject(i)));
			}
		}

		/** From 0 (closed) to 1 (open). */
		public double getOpenness(Module m) {
			if (!m.noValidTarget || m.msSinceFired < openMs) {
				return 1;
			}
			return StrictMath.max(0, 1 - (m.msSinceFired - openMs) / (double) closeMs);
		}
	}

	/** Particles a shell gives off when it opens or closes. Keys: type (ParticleType name), x, y (pixels from the module's top left), numParticles (default 1). */
	public static strictfp class ShellEmitter {
		public final String type;
		public final double x, y;
		public final int numParticles;

		public ShellEmitter(JSONObject o) {
			type = o.getString("type");
			x = o.getDouble("x");
			y = o.getDouble("y");
			numParticles = o.optInt("numParticles", 1);
		}

		public void emit(Combat combat, Module m) {
			double mx = m.ship.getX() + m.ship.gridXToWorldX(m.x, m.type.getW()) * 16;
			double px = m.ship.flipped ? mx + m.type.getW() * 16 - x : mx + x;
			double py = m.ship.getY() + m.y * 16 + y;
			for (int i = 0; i < numParticles; i++) {
				combat.particles.add(new Particle(ParticleType.ofName(type), px, py));
			}
		}
	}
}

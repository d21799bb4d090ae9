/*
 * Holds the tuning for one tentacle: segment count, where its base sits, stiffness, length and
 * width tapering from base to tip, and speed. It also holds optional crew snatching, optional hull
 * attacks with their sounds and particles, retargeting pauses, segment images and an optional tip
 * particle emitter. One constructor reads all of this from a JSON object. The other builds the
 * left-right mirror of an existing spec for a module of a given width, so a spec only has to be
 * written facing one way.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;

import org.json.JSONArray;
import org.json.JSONObject;

public strictfp class TentacleSpec {
	public final int numSegments;
	public double baseAngle;
	public double baseXOffset;
	public double baseYOffset;
	public final double baseStiffness;
	public final double tipStiffness;
	public double baseLength;
	public double tipLength;
	public double baseWidth;
	public double tipWidth;
	public final double speed;
	
	public final boolean snatchesCrew;
	public final SoundEffect snatchSound;
	public final double mouthXOffset;
	public final double mouthYOffset;
	
	public final boolean attacksHull;
	public final int attackBlastDmg;
	public final int attackPenDmg;
	public final int attackDirectDmg;
	public final SoundEffect attackSound;
	public final ParticleType attackSprayParticle;
	public final double attackSprayP;
	public final ParticleType attackImpactParticle;
	public final int numAttackImpactParticles;
	
	public final boolean wavesAround;
	public final boolean suckerDirection;
	public final int minNextTargetPause;
	public final int maxNextTargetPause;
	
	public final Img segmentImg;
	public final Img segmentImgVerticallyFlipped;
	public final Img[] segmentImgOverride;
	public final Img[] segmentImgOverrideVerticallyFlipped;
	public final double imgLength;
	
	public final Particle.Emitter tipEmitter;
		
	/**
	 * Returns a constant 10 whatever the damage fields hold.
	 */
	public int getDPSEquivalent() {
		return 10;
	}
	
	/**
	 * Mirror constructor: x offsets are measured from the other edge of the module, so with
	 * moduleW 32 a baseXOffset of 5 becomes 27, and the base angle goes through
	 * Direction.flipHorizontal, while y offsets stay the same. Sounds, particle types, the tip
	 * emitter and the override arrays are the same objects as in flipFrom.
	 */
	public TentacleSpec(TentacleSpec flipFrom, int moduleW) {
		numSegments = flipFrom.numSegments;
		baseAngle = Direction.flipHorizontal(flipFrom.baseAngle);
		baseXOffset = moduleW - flipFrom.baseXOffset;
		baseYOffset = flipFrom.baseYOffset;
		baseStiffness = flipFrom.baseStiffness;
		tipStiffness = flipFrom.tipStiffness;
		baseLength = flipFrom.baseLength;
		tipLength = flipFrom.tipLength;
		baseWidth = flipFrom.baseWidth;
		tipWidth = flipFrom.tipWidth;
		speed = flipFrom.speed;
		snatchesCrew = flipFrom.snatchesCrew;
		mouthXOffset = moduleW - flipFrom.mouthXOffset;
		mouthYOffset = flipFrom.mouthYOffset;
		snatchSound = flipFrom.snatchSound;
		attacksHull = flipFrom.attacksHull;
		attackPenDmg = flipFrom.attackPenDmg;
		attackBlastDmg = flipFrom.attackBlastDmg;
		attackDirectDmg = flipFrom.attackDirectDmg;
		attackSprayParticle = flipFrom.attackSprayParticle;
		attackSprayP = flipFrom.attackSprayP;
		attackImpactParticle = flipFrom.attackImpactParticle;
		numAttackImpactParticles = flipFrom.numAttackImpactParticles;
		attackSound = flipFrom.attackSound;
		minNextTargetPause = flipFrom.minNextTargetPause;
		maxNextTargetPause = flipFrom.maxNextTargetPause;
		wavesAround = flipFrom.wavesAround;
		// Mirroring turns the tentacle over, so the sucker side is inverted and the normal and
		// vertically flipped images trade places; mirroring a mirror restores both.
		suckerDirection = !flipFrom.suckerDirection;
		segmentImg = flipFrom.segmentImgVerticallyFlipped;
		segmentImgVerticallyFlipped = flipFrom.segmentImg;
		segmentImgOverride = flipFrom.segmentImgOverrideVerticallyFlipped;
		segmentImgOverrideVerticallyFlipped = flipFrom.segmentImgOverride;
		imgLength = flipFrom.imgLength;
		tipEmitter = flipFrom.tipEmitter;
	}

	/**
	 * Keys read with getInt, getDouble, getBoolean, getString or getJSONObject are required, and a
	 * missing or mistyped one makes org.json throw a JSONException; opt-prefixed keys fall back to
	 * the defaults given.
	 */
	public TentacleSpec(JSONObject json) {
		numSegments = json.getInt("numSegments");
		baseAngle = json.getDouble("baseAngle");
		baseXOffset = json.getDouble("baseXOffset");
		baseYOffset = json.getDouble("baseYOffset");
		baseStiffness = json.getDouble("baseStiffness");
		tipStiffness = json.getDouble("tipStiffness");
		baseLength = json.getDouble("baseLength");
		tipLength = json.getDouble("tipLength");
		baseWidth = json.getDouble("baseWidth");
		tipWidth = json.getDouble("tipWidth");
		speed = json.getDouble("speed");
		
		snatchesCrew = json.getBoolean("snatchesCrew");
		// Mouth offsets are read only for snatching tentacles; otherwise they are zero and need
		// not be present.
		if (snatchesCrew) {
			mouthXOffset = json.getDouble("mouthXOffset");
			mouthYOffset = json.getDouble("mouthYOffset");
		} else {
			mouthXOffset = 0;
			mouthYOffset = 0;
		}
		SoundEffect ss = null;
		// A sound is either a name string, with a count that defaults to 1, or an object; if the
		// string form or building the SoundEffect from it throws, the value is parsed as an object
		// instead. A missing key leaves the sound null.
		if (json.has("snatchSound")) {
			try {
				ss = new SoundEffect(json.getString("snatchSound"), json.optInt("numSnatchSounds", 1));
			} catch (Exception e) {
				ss = new SoundEffect(json.getJSONObject("snatchSound"));
			}
		}
		snatchSound = ss;
		attacksHull = json.getBoolean("attacksHull");
		// Damage and particle settings are read only when attacksHull is true; direct damage
		// defaults to 0, spray probability to 1 and impact particle count to 1. Tentacles that
		// don't attack get zeros and null particle types.
		if (attacksHull) {
			attackPenDmg = json.getInt("attackPenDmg");
			attackBlastDmg = json.getInt("attackBlastDmg");
			attackDirectDmg = json.optInt("attackDirectDmg");
			if (json.has("attackSprayParticle")) {
				attackSprayParticle = ParticleType.ofName(json.getString("attackSprayParticle"));
			} else {
				attackSprayParticle = null;
			}
			attackSprayP = json.optDouble("attackSprayP", 1);
			
			if (json.has("attackImpactParticle")) {
				attackImpactParticle = ParticleType.ofName(json.getString("attackImpactParticle"));
			} else {
				attackImpactParticle = null;
			}
			numAttackImpactParticles = json.optInt("numAttackImpactParticles", 1);
		} else {
			attackPenDmg = 0;
			attackBlastDmg = 0;
			attackDirectDmg = 0;
			attackSprayParticle = null;
			attackSprayP = 0;
			attackImpactParticle = null;
			numAttackImpactParticles = 0;
		}
		SoundEffect as = null;
		// Same string-or-object fallback as snatchSound, read whether or not attacksHull is set.
		if (json.has("attackSound")) {
			try {
				as = new SoundEffect(json.getString("attackSound"), json.optInt("numAttackSounds", 1));
			} catch (Exception e) {
				as = new SoundEffect(json.getJSONObject("attackSound"));
			}
		}
		attackSound = as;
		minNextTargetPause = json.optInt("minNextTargetPause", 500);
		// The maximum is forced above the minimum: minNextTargetPause 800 with maxNextTargetPause
		// 600 becomes 801, so the range is never empty or inverted.
		maxNextTargetPause = StrictMath.max(minNextTargetPause + 1, json.optInt("maxNextTargetPause", 1000));
		
		wavesAround = json.getBoolean("wavesAround");
		suckerDirection = json.getBoolean("suckerDirection");
		
		segmentImg = new Img(
				json.getJSONObject("segmentImg").getString("src"),
				json.getJSONObject("segmentImg").getInt("x"),
				json.getJSONObject("segmentImg").getInt("y"),
				json.getJSONObject("segmentImg").getInt("w"),
				json.getJSONObject("segmentImg").getInt("h"),
				json.getJSONObject("segmentImg").optBoolean("flipped", false));
		segmentImgVerticallyFlipped = new Img(
				json.getJSONObject("segmentImgVerticallyFlipped").getString("src"),
				json.getJSONObject("segmentImgVerticallyFlipped").getInt("x"),
				json.getJSONObject("segmentImgVerticallyFlipped").getInt("y"),
				json.getJSONObject("segmentImgVerticallyFlipped").getInt("w"),
				json.getJSONObject("segmentImgVerticallyFlipped").getInt("h"),
				json.getJSONObject("segmentImgVerticallyFlipped").optBoolean("flipped", false));
		
		// One slot per segment, null where no override is given. Each override index must lie in 0
		// to numSegments minus 1 or the store throws ArrayIndexOutOfBoundsException; when two
		// entries share an index the later one wins.
		segmentImgOverride = new Img[numSegments];
		segmentImgOverrideVerticallyFlipped = new Img[numSegments];
		if (json.has("segmentImgOverrides")) {
			JSONArray a = json.getJSONArray("segmentImgOverrides");
			for (int i = 0; i < a.length(); i++) {
				JSONObject ov = a.getJSONObject(i);
				int index = ov.getInt("index");
				JSONObject img = ov.getJSONObject("img");
				segmentImgOverride[index] = new Img(img.getString("src"),
						img.getInt("x"), img.getInt("y"), img.getInt("w"), img.getInt("h"),
						img.optBoolean("flipped", false));
				img = ov.getJSONObject("imgVerticallyFlipped");
				segmentImgOverrideVerticallyFlipped[index] = new Img(img.getString("src"),
						img.getInt("x"), img.getInt("y"), img.getInt("w"), img.getInt("h"),
						img.optBoolean("flipped", false));
			}
		}
		imgLength = json.getDouble("imgLength");
		
		// The tip emitter is optional. Its sound follows the same string-or-object pattern, but
		// the string form takes a volume, and optDouble without a default gives NaN when volume is
		// absent.
		if (json.has("tipEmitter")) {
			JSONObject pe = json.getJSONObject("tipEmitter");
			SoundEffect ef = null;
			if (pe.has("sound")) {
				try {
					String sound = pe.getString("sound");
					ef = new SoundEffect(sound, pe.optDouble("volume"));
				} catch (Exception e) {
					ef = new SoundEffect(pe.getJSONObject("sound"));
				}
			}
			tipEmitter = new Particle.Emitter(
					ParticleType.ofName(pe.getString("type")),
					pe.getDouble("emitProbability"),
					pe.optInt("numParticles", 1),
					ef);
		} else {
			tipEmitter = null;
		}
	}
}

/*
 * Holds the settings for one tentacle: its segment chain, stiffness and size from base to tip, how
 * it snatches crew, how it attacks a hull, its segment images and an optional tip particle
 * emitter. One constructor reads all of it from JSON. The other builds a horizontally mirrored
 * copy of an existing spec for a module of a given width. The base offsets, base angle, lengths
 * and widths are not final, so other code may change them after construction. Every other field is
 * fixed once it is built.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;

import org.json.JSONArray;
import org.json.JSONObject;

public strictfp class TentacleSpec {
  public final int numSegments;
  public double baseXOffset, baseYOffset;
  public double baseAngle;
  public final double baseStiffness, tipStiffness;
  public double baseLength, tipLength, baseWidth, tipWidth;
  public final double speed;
  public final boolean snatchesCrew;
  public final SoundEffect snatchSound;
  public final double mouthXOffset, mouthYOffset;
  public final boolean attacksHull;
  public final int attackBlastDmg, attackPenDmg, attackDirectDmg;
  public final SoundEffect attackSound;
  public final ParticleType attackSprayParticle;
  public final double attackSprayP;
  public final ParticleType attackImpactParticle;
  public final int numAttackImpactParticles;
  public final boolean wavesAround, suckerDirection;
  public final int minNextTargetPause;
  public final int maxNextTargetPause;
  public final Img segmentImg, segmentImgVerticallyFlipped;
  public final Img[] segmentImgOverride, segmentImgOverrideVerticallyFlipped;
  public final double imgLength;
  public final Particle.Emitter tipEmitter;
  
  /**
   * Returns a constant 10, whatever the damage fields of this spec hold.
   */
  public int getDPSEquivalent() {
    return 10;
  }
  
  /**
   * Mirrors flipFrom across a module moduleW wide. The two x offsets are reflected: with moduleW 5
   * and baseXOffset 1, the copy gets 4. The base angle goes through Direction.flipHorizontal and
   * the sucker direction is inverted. Every other value, and every sound, particle, image and
   * emitter reference, is carried over unchanged.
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
    suckerDirection = !flipFrom.suckerDirection;
    // The normal and vertically flipped segment images trade places, and so do the two override
    // arrays, so the mirrored tentacle draws with the pair the original keeps for the other
    // orientation.
    segmentImg = flipFrom.segmentImgVerticallyFlipped;
    segmentImgVerticallyFlipped = flipFrom.segmentImg;
    segmentImgOverride = flipFrom.segmentImgOverrideVerticallyFlipped;
    segmentImgOverrideVerticallyFlipped = flipFrom.segmentImgOverride;
    imgLength = flipFrom.imgLength;
    tipEmitter = flipFrom.tipEmitter;
  }
  
  public TentacleSpec(JSONObject o) {
    numSegments = o.getInt("numSegments");
    baseAngle = o.getDouble("baseAngle");
    baseXOffset = o.getDouble("baseXOffset");
    baseYOffset = o.getDouble("baseYOffset");
    baseStiffness = o.getDouble("baseStiffness");
    tipStiffness = o.getDouble("tipStiffness");
    baseLength = o.getDouble("baseLength");
    tipLength = o.getDouble("tipLength");
    baseWidth = o.getDouble("baseWidth");
    tipWidth = o.getDouble("tipWidth");
    
    speed = o.getDouble("speed");
    snatchesCrew = o.getBoolean("snatchesCrew");
    // The mouth offsets are required only when snatchesCrew is true, and getDouble throws if they
    // are missing. Non-snatching tentacles get 0 for both.
    if (snatchesCrew) {
      mouthXOffset = o.getDouble("mouthXOffset");
      mouthYOffset = o.getDouble("mouthYOffset");
    } else {
      mouthXOffset = 0;
      mouthYOffset = 0;
    }
    SoundEffect ss = null;
    if (o.has("snatchSound")) {
      // The snatch sound may be given as a name string, with an optional sound count defaulting to
      // 1, or as an object. Any exception from the string form falls back to reading the value as
      // a JSON object.
      try {
        ss = new SoundEffect(o.getString("snatchSound"), o.optInt("numSnatchSounds", 1));
      } catch (Exception e) {
        ss = new SoundEffect(o.getJSONObject("snatchSound"));
      }
    }
    snatchSound = ss;
    attacksHull = o.getBoolean("attacksHull");
    // Both pen and blast damage are required only for hull attackers. Direct damage defaults to 0
    // and the spray probability to 1. Each particle stays null when its key is absent, and the
    // impact count defaults to 1. Non-attackers get zero or null for all of these.
    if (attacksHull) {
      attackPenDmg = o.getInt("attackPenDmg");
      attackBlastDmg = o.getInt("attackBlastDmg");
      attackDirectDmg = o.optInt("attackDirectDmg");
      if (o.has("attackSprayParticle")) {
        attackSprayParticle = ParticleType.ofName(o.getString("attackSprayParticle"));
      } else {
        attackSprayParticle = null;
      }
      attackSprayP = o.optDouble("attackSprayP", 1);
      if (o.has("attackImpactParticle")) {
        attackImpactParticle = ParticleType.ofName(o.getString("attackImpactParticle"));
      } else {
        attackImpactParticle = null;
      }
      numAttackImpactParticles = o.optInt("numAttackImpactParticles", 1);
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
    if (o.has("attackSound")) {
      try {
        as = new SoundEffect(o.getString("attackSound"), o.optInt("numAttackSounds", 1));
      } catch (Exception e) {
        as = new SoundEffect(o.getJSONObject("attackSound"));
      }
    }
    attackSound = as;
    // The pauses default to 500 and 1000. The max is raised to at least min + 1: a min of 1200
    // with no max given yields a max of 1201.
    minNextTargetPause = o.optInt("minNextTargetPause", 500);
    maxNextTargetPause = StrictMath.max(minNextTargetPause + 1, o.optInt("maxNextTargetPause", 1000));
    wavesAround = o.getBoolean("wavesAround");
    suckerDirection = o.getBoolean("suckerDirection");
    // Each image object needs src, x, y, w and h. flipped defaults to false.
    segmentImg = new Img(
        o.getJSONObject("segmentImg").getString("src"),
        o.getJSONObject("segmentImg").getInt("x"),
        o.getJSONObject("segmentImg").getInt("y"),
        o.getJSONObject("segmentImg").getInt("w"),
        o.getJSONObject("segmentImg").getInt("h"),
        o.getJSONObject("segmentImg").optBoolean("flipped", false));
    segmentImgVerticallyFlipped = new Img(
        o.getJSONObject("segmentImgVerticallyFlipped").getString("src"),
        o.getJSONObject("segmentImgVerticallyFlipped").getInt("x"),
        o.getJSONObject("segmentImgVerticallyFlipped").getInt("y"),
        o.getJSONObject("segmentImgVerticallyFlipped").getInt("w"),
        o.getJSONObject("segmentImgVerticallyFlipped").getInt("h"),
        o.getJSONObject("segmentImgVerticallyFlipped").optBoolean("flipped", false));
    // Both override arrays always have one slot per segment. Slots with no override stay null. An
    // override index outside 0 to numSegments - 1 throws. A later entry with the same index
    // replaces an earlier one. Each entry must supply both img and imgVerticallyFlipped.
    segmentImgOverride = new Img[numSegments];
    segmentImgOverrideVerticallyFlipped = new Img[numSegments];
    if (o.has("segmentImgOverrides")) {
      JSONArray a = o.getJSONArray("segmentImgOverrides");
      for (int i = 0; i < a.length(); i++) {
        JSONObject ov = a.getJSONObject(i);
        int index = ov.getInt("index");
        JSONObject img = ov.getJSONObject("img");
        segmentImgOverride[index] = new Img(img.getString("src"), img.getInt("x"), img.getInt("y"), img.getInt("w"), img.getInt("h"), img.optBoolean("flipped", false));
        img = ov.getJSONObject("imgVerticallyFlipped");
        segmentImgOverrideVerticallyFlipped[index] = new Img(img.getString("src"), img.getInt("x"), img.getInt("y"), img.getInt("w"), img.getInt("h"), img.optBoolean("flipped", false));
      }
    }
    imgLength = o.getDouble("imgLength");
    // The tip emitter is optional. Inside it, type and emitProbability are required and
    // numParticles defaults to 1. Its sound is read as a name with a volume, and falls back to an
    // object form if that throws.
    if (o.has("tipEmitter")) {
      JSONObject pe = o.getJSONObject("tipEmitter");
      SoundEffect ef = null;
      if (pe.has("sound")) {
        try {
          String sound = pe.getString("sound");
          ef = new SoundEffect(sound, pe.optDouble("volume"));
        } catch (Exception e) {
          ef = new SoundEffect(pe.getJSONObject("sound"));
        }
      }
      tipEmitter = new Particle.Emitter(ParticleType.ofName(pe.getString("type")), pe.getDouble("emitProbability"), pe.optInt("numParticles", 1), ef);
    } else {
      tipEmitter = null;
    }
  }
}

/*
 * Joins two tiles, usually on different ships, with a spring whose rest length shrinks over time
 * toward a minimum and which pulls the two ships together while stretched. Spec holds the tuning,
 * read from JSON or mirrored for a module of a given width. A Tether starts with its rest length
 * equal to the current distance between the tile centres. Each tick it checks that both ends are
 * still attached, shortens the rest length, and then either applies equal and opposite forces or
 * tears. A true return tells the caller the tether is finished.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;

import org.json.JSONObject;
import org.newdawn.slick.Color;

public strictfp class Tether {
  public static strictfp class Spec {
    public final double maxRange;
    public final double tearForce;
    public final double minLength;
    /** How many pixels per ms does the tether shrink? */
    public final double shrinkSpeed;
    /** Spring constant. */
    public final double k;
    public final double anchorX;
    public final double anchorY;
    public final double width;
    public final Color color;
    public final SoundEffect ripSound;
    public final ParticleType ripParticle;

    public Spec(double maxRange, double tearForce, double minLength, double shrinkSpeed, double k, double anchorX, double anchorY, double width, Color color, SoundEffect ripSound, ParticleType ripParticle) {
      this.maxRange = maxRange;
      this.tearForce = tearForce;
      this.minLength = minLength;
      this.shrinkSpeed = shrinkSpeed;
      this.k = k;
      this.anchorX = anchorX;
      this.anchorY = anchorY;
      this.width = width;
      this.color = color;
      this.ripSound = ripSound;
      this.ripParticle = ripParticle;
    }
    
    /**
     * Alpha in the colour defaults to 255. The rip sound is read as a string and falls back to an
     * object if that throws. The rip particle stays null when absent.
     */
    public Spec(JSONObject o) {
      maxRange = o.getDouble("maxRange");
      tearForce = o.getDouble("tearForce");
      minLength = o.getDouble("minLength");
      shrinkSpeed = o.getDouble("shrinkSpeed");
      anchorX = o.getDouble("anchorX");
      anchorY = o.getDouble("anchorY");
      k = o.getDouble("k");
      width = o.getDouble("width");
      JSONObject c = o.getJSONObject("color");
      color = new Color(c.getInt("r"), c.getInt("g"), c.getInt("b"), c.optInt("a", 255));
      SoundEffect rs = null;
      if (o.has("ripSound")) {
        try {
          rs = new SoundEffect(o.getString("ripSound"));
        } catch (Exception e) {
          rs = new SoundEffect(o.getJSONObject("ripSound"));
        }
      }
      ripSound = rs;
      ripParticle = o.has("ripParticle") ? ParticleType.ofName(o.getString("ripParticle")) : null;
    }
    
    /**
     * Only anchorX is mirrored: a module width of 10 turns anchorX 3 into 7. Every other value,
     * the colour and sound references included, is shared.
     */
    public Spec flipped(int moduleWidth) {
      return new Spec(maxRange, tearForce, minLength, shrinkSpeed, k, moduleWidth - anchorX, anchorY, width, color, ripSound, ripParticle);
    }
    
    /**
     * The bonus set is ignored, so bonuses never alter a tether spec built this way.
     */
    public static class FromJSON implements BonusableValue.FromJSON<Spec> {
      @Override
      public strictfp Spec construct(JSONObject o, BonusSet b) {
        return new Spec(o);
      }
    } 
  }
  public final Spec spec;
  public final Tile ta;
  public final Tile tb;
  /**
   * Starts at the distance at creation, so a new tether exerts no force until it has shrunk below
   * the actual distance.
   */
  public double desiredLength;
  public Img shotAppearance;
  public double shotAngle;

  public Tether(Spec spec, Tile ta, Tile tb, Img shotAppearance, double shotAngle) {
    this.spec = spec;
    this.ta = ta;
    this.tb = tb;
    this.shotAppearance = shotAppearance;
    this.shotAngle = shotAngle;
    desiredLength = length();
  }
  
  /**
   * Distance between the centres of the two tiles: grid cells are 16 pixels, and the +8 moves to
   * the cell centre. For example, a ship at y 100 with a tile at y 3 gives 100 + 48 + 8 = 156.
   */
  private double length() {
    double ax = ta.ship.getX() + ta.ship.gridXToWorldX(ta.x, 1) * 16 + 8.0;
    double ay = ta.ship.getY() + ta.y * 16 + 8.0;
  
    double bx = tb.ship.getX() + tb.ship.gridXToWorldX(tb.x, 1) * 16 + 8.0;
    double by = tb.ship.getY() + tb.y * 16 + 8.0;
    
    return StrictMath.sqrt((ax - bx) * (ax - bx) + (ay - by) * (ay - by));
  }
  
  /**
   * @return true if the tether is torn or either end is no longer attached
   */
  public boolean tick(int ms, Combat c, boolean onViewingSide) {
    // An end counts as detached once its tile has left its ship, or its ship is no longer listed
    // on any side of the combat.
    if (!ta.ship.tiles.contains(ta)) {
      return true;
    }
    if (!tb.ship.tiles.contains(tb)) {
      return true;
    }
    if (c.sideOf(ta.ship) == null || !c.sideOf(ta.ship).ships.contains(ta.ship)) {
      return true;
    }
    if (c.sideOf(tb.ship) == null || !c.sideOf(tb.ship).ships.contains(tb.ship)) {
      return true;
    }
    // Shrinks by shrinkSpeed * ms without going below minLength. With minLength 20, speed 0.05 and
    // ms 100, the step is 5: a rest length of 22 clamps to 20, while 40 becomes 35.
    if (desiredLength <= spec.minLength + spec.shrinkSpeed * ms) {
      desiredLength = spec.minLength;
    } else {
      desiredLength -= spec.shrinkSpeed * ms;
    }
    double length = length();
    // A slack tether, shorter than its rest length, exerts no force at all.
    if (desiredLength < length) {
      // Half the spring force k * stretch. With k 0.1, a length of 60 and a rest length of 40, the
      // force is 1.0.
      double force = spec.k * (length - desiredLength) / 2.0;
      double ax = ta.ship.getX() + ta.ship.gridXToWorldX(ta.x, 1) * 16 + 8.0;
      double ay = ta.ship.getY() + ta.y * 16 + 8.0;

      double bx = tb.ship.getX() + tb.ship.gridXToWorldX(tb.x, 1) * 16 + 8.0;
      double by = tb.ship.getY() + tb.y * 16 + 8.0;

      // The tear check comes before any force is applied, so a tearing tick moves neither ship.
      if (force >= spec.tearForce) {
        if (spec.ripSound != null) {
          c.play(spec.ripSound, ax / 2.0 + bx / 2.0, ay / 2.0 + by / 2.0, 0, 0, onViewingSide);
        }
        if (spec.ripParticle != null) {
          // Scatters rip particles along the line from a to b. The first sits within 0.04 of a,
          // and each next one is a random step of up to 0.08 further along, stopping before b.
          for (double along = AGame.ANIM_R.nextDouble() * 0.04; along < 1; along += AGame.ANIM_R.nextDouble() * 0.08) {
            c.particles.add(new Particle(spec.ripParticle, ax * (1 - along) + bx * along, ay * (1 - along) + by * along));
          }
        }
        return true;
      }
      // Ship a is pushed toward b and ship b by the same amount toward a. The same amounts are
      // also added to each ship's exertedXForce and exertedYForce totals.
      double abDir = Direction.radiansFromTo(ax, ay, bx, by);
      double xComponent = StrictMath.cos(abDir);
      double yComponent = StrictMath.sin(abDir);
      ta.ship.setxForce(ta.ship.getxForce() + xComponent * force);
      ta.ship.setyForce(ta.ship.getyForce() + yComponent * force);
      tb.ship.setxForce(tb.ship.getxForce() - xComponent * force);
      tb.ship.setyForce(tb.ship.getyForce() - yComponent * force);
      ta.ship.exertedXForce += xComponent * force;
      ta.ship.exertedYForce += yComponent * force;
      tb.ship.exertedXForce -= xComponent * force;
      tb.ship.exertedYForce -= yComponent * force;
    }
    return false;
  }
}

/*
 * Immutable angular range that starts at a direction and sweeps counterclockwise by a non-negative
 * size in radians. The factories turn degrees, or a centre plus a size, into that start and size.
 * The descriptive JSON form picks the centre from "arcCenter" or a "direction" keyword. The
 * constructor precomputes the end direction, a unit vector at the middle and the cosine of half
 * the size, so containsVector needs only a dot product. Those fields are transient, and
 * readResolve rebuilds them after deserialization.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Pt;

import java.io.Serializable;

import org.json.JSONObject;

public final strictfp class Arc implements Serializable, JSONAble {
  public final Direction from;
  public final double sizeRadians;

  /**
   * For example, a size of PI/2 radians gives 90 degrees.
   */
  public double getSizeDegrees() { return sizeRadians * 180 / Math.PI; }

  /**
   * Rejects a null start and a negative size; a size of zero is allowed.
   */
  private Arc(Direction from, double sizeRadians){
      if(from == null){
          throw new IllegalArgumentException("From-direction for an Arc needs to be non-null.");
      }
      if(sizeRadians < 0){
          throw new IllegalArgumentException("Size for an arc needs to be >= 0.");
      }
      this.from = from;
      this.sizeRadians = sizeRadians;
      this.to = from.plus(Direction.ofRadians(sizeRadians));
      // Reference direction halfway through the arc, to make containment tests fast.
      Pt cmpVec = from.plus(Direction.ofRadians(sizeRadians / 2)).by(1);
      this.cmpVecX = cmpVec.x;
      this.cmpVecY = cmpVec.y;
      // A unit vector lies inside the arc when its angle to the middle vector is at most half the
      // size, which means its dot product with the middle is at least this cosine. A 90-degree arc
      // gives a cosine of about 0.707.
      this.cmpCos = StrictMath.cos(sizeRadians / 2);
  } 
  
  public static Arc centeredRadians(double sizeRadians){
      // Centred on direction zero, so a size of 1 radian starts at -0.5.
      return counterclockwiseRadians(-sizeRadians / 2.0, sizeRadians);
  }

  public static Arc centeredRadians(double arcCenter, double sizeRadians){
      return counterclockwiseRadians(arcCenter - sizeRadians / 2.0, sizeRadians);
  }
  
  public static Arc centeredDegrees(double sizeDegrees){
      return counterclockwiseDegrees(-sizeDegrees / 2.0, sizeDegrees);
  }

  public static Arc centeredDegrees(double arcCenter, double sizeDegrees){
      return counterclockwiseDegrees(arcCenter - sizeDegrees / 2.0, sizeDegrees);
  }
  
  /**
   * Half the size lies on each side of DOWN, so 60 degrees starts 30 degrees before it.
   */
  public static Arc downCenteredDegrees(double sizeDegrees) {
      return counterclockwiseDegrees(Direction.DOWN.getDegrees() - sizeDegrees / 2.0, sizeDegrees);
  }
  
  public static Arc upCenteredDegrees(double sizeDegrees) {
    return counterclockwiseDegrees(Direction.UP.getDegrees() - sizeDegrees / 2.0, sizeDegrees);
  }
  
  public static Arc backCenteredDegrees(double sizeDegrees) {
    return counterclockwiseDegrees(Direction.LEFT.getDegrees() - sizeDegrees / 2.0, sizeDegrees);
  }
  
  public static Arc counterclockwiseRadians(double from, double sizeRadians){
    return new Arc(Direction.ofRadians(from), sizeRadians);
  }

  public static Arc counterclockwiseDegrees(double from, double sizeDegrees){
    // The start goes through Direction.ofDegrees, and the size is converted to radians.
    return new Arc(Direction.ofDegrees(from), sizeDegrees * Math.PI / 180);
  }
  
  public static Arc fromJSON(JSONObject o) {
    return new Arc(Direction.ofRadians(o.getDouble("from")), o.getDouble("sizeRadians"));
  }
  
  /**
   * Builds arcs from the descriptive format and ignores currentBonuses.
   */
  public static class FromJSON implements BonusableValue.FromJSON<Arc> {
    public strictfp Arc construct(JSONObject descObj, BonusSet currentBonuses) {
      return Arc.fromDescriptiveJSON(descObj);
    }
  }

  /**
   * "arcCenter" takes priority over "direction". A missing or unrecognised direction falls through
   * to an arc centred on direction zero. Angles are read with getInt, so they are whole degrees.
   */
  public static Arc fromDescriptiveJSON(JSONObject o) {
    if (o.has("arcCenter")) {
      return centeredDegrees(o.getInt("arcCenter"), o.getInt("degrees"));
    } else if (o.optString("direction", "forwards").equals("up")) {
      return upCenteredDegrees(o.getInt("degrees"));
    } else if (o.optString("direction", "forwards").equals("down")) {
      return downCenteredDegrees(o.getInt("degrees"));
    } else if (o.optString("direction", "forwards").equals("backwards")) {
      return backCenteredDegrees(o.getInt("degrees"));
    } else {
      return centeredDegrees(o.getInt("degrees"));
    }
  }

  /**
   * Rotates the start only; the size is kept.
   */
  public Arc plus(Direction d) {
    return new Arc(from.plus(d), sizeRadians);
  }

  public Arc minus(Direction d) {
    return new Arc(from.minus(d), sizeRadians);
  }
  
  // Flips so that originally clockwise arc becomes counterclockwise.
  public Arc flipHorizontal() {
    // Whatever was originally the clockwise end is now the counterclockwise end.
    // Flip that and make it the new counterclockwise end.
    return new Arc(to.flipHorizontal(), sizeRadians);
  }
  
  /**
   * These four values are derived from from and sizeRadians. They are not serialized and come back
   * through readResolve.
   */
  public final transient Direction to;
  public transient final double cmpVecX;
  public transient final double cmpVecY;
  public transient final double cmpCos;

  // Rebuilds the transient fields after Java deserialization.
  private Object readResolve() {
    return new Arc(from, sizeRadians);
  }

  public static class InnerTwoThirds implements BonusableValue.Derive<Arc, Arc> {
    public strictfp Arc derive(Arc from) { return from.getInnerTwoThirds(); }
  }


  public strictfp Arc getInnerTwoThirds(){
    if(sizeRadians >= 2 * StrictMath.PI){ return this; } // Full arc explicitly specified.
    // Keeps the same middle and shrinks the size to two thirds. From 0 with a size of 90 degrees,
    // the centre is 45, the size 60 and the start 15.
    return centeredRadians(from.radians + sizeRadians / 2, sizeRadians * 2 / 3);
  }
  
  public strictfp Direction getMiddle(){
    return Direction.ofRadians(from.radians + sizeRadians / 2);
  }
  
  public strictfp boolean contains(Direction d) {
    // True when d's offset from the start, as minusInRadians measures it, is at most the size.
    return d.minusInRadians(from) <= sizeRadians;
  }
  
  public strictfp boolean contains(double radians) {
    // Normalizes the offset from the start before comparing it with the size.
    return Direction.normalizeRadians(radians - from.radians) <= sizeRadians;
  }

  public strictfp boolean containsVector(double dx, double dy){
      // A zero vector gives NaN here, and the NaN comparison below is false, so containsVector(0,
      // 0) returns false.
      double vecL = StrictMath.sqrt(dx*dx + dy*dy);
      dx /= vecL;
      dy /= vecL;
      double dotProduct = dx*cmpVecX + dy*cmpVecY;
      // For a size of exactly 2*PI, cmpCos is -1, so every nonzero vector passes.
      return (dotProduct >= cmpCos);
  }

  @Override
  public JSONObject toJSON() {
    // Writes the compact radian form that fromJSON reads, not the descriptive format.
    return new JSONObject().put("from", from.radians).put("sizeRadians", sizeRadians);
  }
}

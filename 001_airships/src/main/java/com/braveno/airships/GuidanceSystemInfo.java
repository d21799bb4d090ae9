/*
 * Immutable tuning values for a guided projectile, read from a JSON object. The launch angle,
 * launch speed and launch length are optional, and every other value is required. flipped()
 * returns a copy whose launch angle is mirrored horizontally, with all other values unchanged.
 * FromJSON lets BonusableValue build instances through the JSON constructor.
 */
package com.braveno.airships;

import org.json.JSONObject;

public strictfp class GuidanceSystemInfo {
	public final boolean hasFixedLaunchAngle;
	public final double fixedLaunchAngle;
	public final double launchSpeed;
	public final int launchLength;
	public final double acceleration;
	public final double topSpeed;
	public final double turnSpeed;
	public final int proximityFuseDistance;
	public final int missileLockTime;
	public final double missileLockLossAngle;
	
	public GuidanceSystemInfo(JSONObject o) {
		// This flag is true only when the key exists. Without the key, fixedLaunchAngle falls back
		// to 0, so check the flag before using the angle.
		hasFixedLaunchAngle = o.has("launchAngle");
		fixedLaunchAngle = o.optDouble("launchAngle", 0);
		launchSpeed = o.optDouble("launchSpeed", 0);
		launchLength = o.optInt("launchLength", 0);
		// Required keys: org.json's getDouble and getInt throw JSONException when a key is missing
		// or its value is not numeric.
		acceleration = o.getDouble("acceleration");
		topSpeed = o.getDouble("topSpeed");
		turnSpeed = o.getDouble("turnSpeed");
		proximityFuseDistance = o.getInt("proximityFuseDistance");
		missileLockTime = o.getInt("missileLockTime");
		missileLockLossAngle = o.getDouble("missileLockLossAngle");
	}
	
	/**
	 * Used by flipped() to copy every value with one of them changed.
	 */
	private GuidanceSystemInfo(boolean hasFixedLaunchAngle, double fixedLaunchAngle, double launchSpeed, int launchLength, double acceleration, double topSpeed, double turnSpeed, int proximityFuseDistance, int missileLockTime, double missileLockLossAngle) {
		this.hasFixedLaunchAngle = hasFixedLaunchAngle;
		this.fixedLaunchAngle = fixedLaunchAngle;
		this.launchSpeed = launchSpeed;
		this.launchLength = launchLength;
		this.acceleration = acceleration;
		this.topSpeed = topSpeed;
		this.turnSpeed = turnSpeed;
		this.proximityFuseDistance = proximityFuseDistance;
		this.missileLockTime = missileLockTime;
		this.missileLockLossAngle = missileLockLossAngle;
	}
	
	public GuidanceSystemInfo flipped(int w) {
		return new GuidanceSystemInfo(hasFixedLaunchAngle, Direction.flipHorizontal(fixedLaunchAngle), launchSpeed, launchLength, acceleration, topSpeed, turnSpeed, proximityFuseDistance, missileLockTime, missileLockLossAngle);
	}
	
	public static class FromJSON implements BonusableValue.FromJSON<GuidanceSystemInfo> {
		@Override
		public strictfp GuidanceSystemInfo construct(JSONObject o, BonusSet b) {
			return new GuidanceSystemInfo(o);
		}
	}
}

package com.braveno.airships;

/** Represents the visual trail left by a shot. */
public strictfp class Trail {
	public int age = 0;
	public static final int STAY = 500;
	public final double baseWidth;
	public final double sX;
	public final double sY;
	public final double tX;
	public final double tY;
	public final int travelTime;

	public Trail(Shot s, double baseWidth) {
		this.sX = s.sX;
		this.sY = s.sY;
		this.tX = s.tX;
		this.tY = s.tY;
		this.travelTime = s.travelTime;
		this.baseWidth = baseWidth;
	}

	/** Returns true if this trail is over. */
	public boolean tick(int ms) {
		// Ends once the shot has had travelTime to land plus STAY more. For example, travelTime
		// 300 ends at age 800.
		age += ms;
		return age >= travelTime + STAY;
	}

}

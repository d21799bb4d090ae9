package com.braveno.airships;

/** A shot (bullet, shell or rocket) in flight in combat. */
public strictfp class Shot {
	public double a;
	public double sX;
	public double sY;
	public MapLocation.ConstructionEntry.Type shooterType;
	public int tX;
	public int tY;
	public int time;
	public int travelTime;
	public BonusSet weaponBonuses;
	public MapLocation.ConstructionEntry.Type weaponType;

	public Shot(Object obj, double v1, double v2, Airship ship, double v3, double v4, Module m, double v5) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public int getBlastDmg() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public int getBlastSplashRadius() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public int getPenDmg() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public int getDirectDmg() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public boolean isGuided() {
		throw new UnsupportedOperationException("missing: combat");
	}
}

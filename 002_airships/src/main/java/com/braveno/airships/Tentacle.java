package com.braveno.airships;

/** A tentacle of a ship or monster in combat. */
public strictfp class Tentacle {
	public Crewman targetCrew;

	public Tentacle(TentacleSpec tentacleSpec) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void deathSpasm(Combat combat, Airship ship, int i, double v1, double v2) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void reset(double v1, double v2, boolean b) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void setFlipped(double v1, double v2, boolean b) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void tick(Combat combat, Airship ship, Combat.Side side, Module m, int i, double v1, double v2, boolean b) {
		throw new UnsupportedOperationException("missing: combat");
	}
}

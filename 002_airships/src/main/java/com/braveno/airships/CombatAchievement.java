package com.braveno.airships;

import java.util.*;

/** An achievement earned in combat. */
public strictfp class CombatAchievement {
	public static ArrayList<CombatAchievement> get() {
		throw new UnsupportedOperationException("missing: online");
	}

	public void tick(Combat combat, Combat.Side side) {
		throw new UnsupportedOperationException("missing: online");
	}
}

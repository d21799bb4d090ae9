package com.braveno.airships;

import java.util.*;

/** A set of {@link Bonus} values, e.g. the bonuses an empire or a ship design has. */
public strictfp class BonusSet {
	/** contains[b.ordinal()] tells whether bonus b is in the set. */
	public final boolean[] contains = new boolean[Bonus.values().length];

	/** A new set with no bonus in it. */
	public static BonusSet empty() {
		return new BonusSet();
	}

	public void addAll(BonusSet other) {
		for (int i = 0; i < contains.length; i++) {
			if (other.contains[i]) { contains[i] = true; }
		}
	}

	public void removeAll(BonusSet other) {
		for (int i = 0; i < contains.length; i++) {
			if (other.contains[i]) { contains[i] = false; }
		}
	}

	public void clear() {
		Arrays.fill(contains, false);
	}

	/** The bonuses in the set, in declaration order. */
	public ArrayList<Bonus> list() {
		ArrayList<Bonus> l = new ArrayList<Bonus>();
		for (Bonus b : Bonus.values()) {
			if (contains[b.ordinal()]) { l.add(b); }
		}
		return l;
	}

	@Override
	public BonusSet clone() {
		BonusSet s = new BonusSet();
		s.addAll(this);
		return s;
	}

	public boolean equals(BonusSet other) {
		return Arrays.equals(contains, other.contains);
	}
}

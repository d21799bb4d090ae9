package com.braveno.airships;

import java.util.*;
import org.json.*;

/**
 * A data value that bonuses (see {@link Bonus}, {@link BonusSet}) can change: a base value plus the
 * values that apply under particular bonuses, read from the data files.
 */
public strictfp class BonusableValue<A> {
	/** The base value, the one that applies without any bonus. */
	public final A value;

	public BonusableValue(A value) {
		this.value = value;
	}

	/** A value that no bonus changes. */
	public static <T> BonusableValue<T> of(T value) {
		return new BonusableValue<T>(value);
	}

	public A get(BonusSet bonuses) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static BonusableValue<Integer> intFromJSON(JSONObject o, String key, int def) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static BonusableValue<Double> doubleFromJSON(JSONObject o, String key, double def) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static BonusableValue<Boolean> booleanFromJSON(JSONObject o, String key, boolean def) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static BonusableValue<String> stringFromJSON(JSONObject o, String key, String def) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static <T> BonusableValue<ArrayList<T>> listFromJSON(JSONObject o, String key, ArrayList<T> def, FromJSON<T> fromJSON) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static boolean isZero(BonusableValue<Double> v) {
		throw new UnsupportedOperationException("missing: ship");
	}

	/** Builds one value of type A from its JSON description, under the given bonuses. */
	public strictfp interface FromJSON<A> {
		A construct(JSONObject o, BonusSet bonuses);
	}

	/** Derives a value of type B from a value of type A (e.g. a flipped or trimmed version). */
	public strictfp interface Derive<A, B> {
		B derive(A from);
	}
}

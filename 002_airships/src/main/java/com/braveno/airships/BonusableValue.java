package com.braveno.airships;

import java.util.*;
import org.json.*;

/**
 * A data value that bonuses (see {@link Bonus}, {@link BonusSet}) can change: a base value plus the
 * values that apply under particular bonuses, read from the data files. In JSON a value is either
 * written plainly, or as {"value": base, "bonuses": {"BONUS_NAME": value, ...}}; under a set that
 * holds several of the named bonuses, the one named last in the data wins.
 */
public strictfp class BonusableValue<A> {
	/** The base value, the one that applies without any bonus. */
	public final A value;
	/** The bonuses that change the value, in data order, and the values they give. */
	private final ArrayList<Bonus> bonuses = new ArrayList<Bonus>();
	private final ArrayList<A> bonusValues = new ArrayList<A>();

	public BonusableValue(A value) {
		this.value = value;
	}

	/** A value that no bonus changes. */
	public static <T> BonusableValue<T> of(T value) {
		return new BonusableValue<T>(value);
	}

	public A get(BonusSet bonuses) {
		for (int i = this.bonuses.size() - 1; i >= 0; i--) {
			if (bonuses.contains[this.bonuses.get(i).ordinal()]) {
				return bonusValues.get(i);
			}
		}
		return value;
	}

	/** The sets under which the value can differ: the empty set, then one set per bonus named. */
	public ArrayList<BonusSet> bonusSets() {
		ArrayList<BonusSet> l = new ArrayList<BonusSet>();
		l.add(BonusSet.empty());
		for (Bonus b : bonuses) {
			BonusSet s = BonusSet.empty();
			s.contains[b.ordinal()] = true;
			l.add(s);
		}
		return l;
	}

	/** The same value with derive applied to the base and to each bonus value. */
	public <B> BonusableValue<B> derive(Derive<A, B> derive) {
		BonusableValue<B> v = new BonusableValue<B>(value == null ? null : derive.derive(value));
		for (int i = 0; i < bonuses.size(); i++) {
			v.bonuses.add(bonuses.get(i));
			v.bonusValues.add(bonusValues.get(i) == null ? null : derive.derive(bonusValues.get(i)));
		}
		return v;
	}

	/** The same value with f applied to the base (with bonus null) and to each bonus value with its bonus. */
	public <B> BonusableValue<B> map(java.util.function.BiFunction<A, Bonus, B> f) {
		BonusableValue<B> v = new BonusableValue<B>(f.apply(value, null));
		for (int i = 0; i < bonuses.size(); i++) {
			v.bonuses.add(bonuses.get(i));
			v.bonusValues.add(f.apply(bonusValues.get(i), bonuses.get(i)));
		}
		return v;
	}

	/** Reads one plain value (not the bonus form); o.get(key) exists. */
	private interface Reader<T> {
		T read(Object o, BonusSet bonuses);
	}

	private static <T> BonusableValue<T> read(JSONObject o, String key, T def, Reader<T> r, boolean objectValues) {
		if (!o.has(key) || o.isNull(key)) {
			return new BonusableValue<T>(def);
		}
		Object raw = o.get(key);
		if (raw instanceof JSONObject && (!objectValues || ((JSONObject) raw).has("bonuses")) && ((JSONObject) raw).has("value")) {
			JSONObject bo = (JSONObject) raw;
			BonusableValue<T> v = new BonusableValue<T>(bo.isNull("value") ? def : r.read(bo.get("value"), BonusSet.empty()));
			JSONObject bs = bo.optJSONObject("bonuses");
			if (bs != null) {
				for (String name : bs.keySet()) {
					Bonus b = Bonus.ofName(name);
					BonusSet set = BonusSet.empty();
					set.contains[b.ordinal()] = true;
					v.bonuses.add(b);
					v.bonusValues.add(bs.isNull(name) ? null : r.read(bs.get(name), set));
				}
			}
			return v;
		}
		return new BonusableValue<T>(r.read(raw, BonusSet.empty()));
	}

	public static BonusableValue<Integer> intFromJSON(JSONObject o, String key, int def) {
		return read(o, key, def, (x, b) -> ((Number) x).intValue(), false);
	}

	public static BonusableValue<Double> doubleFromJSON(JSONObject o, String key, double def) {
		return read(o, key, def, (x, b) -> ((Number) x).doubleValue(), false);
	}

	public static BonusableValue<Boolean> booleanFromJSON(JSONObject o, String key, boolean def) {
		return read(o, key, def, (x, b) -> (Boolean) x, false);
	}

	public static BonusableValue<String> stringFromJSON(JSONObject o, String key, String def) {
		return read(o, key, def, (x, b) -> (String) x, false);
	}

	/** An object value built by fromJSON; an object with "bonuses" and "value" is the bonus form. */
	public static <T> BonusableValue<T> fromJSON(JSONObject o, String key, T def, FromJSON<T> fromJSON) {
		return read(o, key, def, (x, b) -> fromJSON.construct((JSONObject) x, b), true);
	}

	/** A list of objects built by fromJSON. */
	public static <T> BonusableValue<ArrayList<T>> listFromJSON(JSONObject o, String key, ArrayList<T> def, FromJSON<T> fromJSON) {
		return read(o, key, def, (x, b) -> {
			JSONArray a = (JSONArray) x;
			ArrayList<T> l = new ArrayList<T>();
			for (int i = 0; i < a.length(); i++) {
				l.add(fromJSON.construct(a.getJSONObject(i), b));
			}
			return l;
		}, false);
	}

	/** Whether the value is 0 under every bonus. */
	public static boolean isZero(BonusableValue<Double> v) {
		if (v.value != 0) {
			return false;
		}
		for (Double d : v.bonusValues) {
			if (d != 0) {
				return false;
			}
		}
		return true;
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

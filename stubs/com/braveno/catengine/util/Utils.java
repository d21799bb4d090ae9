// Stand-in for the engine, written from the project's calls; not the engine itself.
package com.braveno.catengine.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** Small helpers. */
public final class Utils {
	private Utils() {}

	/** A mutable list of the given items. */
	@SafeVarargs
	public static <T> List<T> l(T... items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	/** A generic pair. */
	public static class Pair<A, B> {
		public final A a;
		public final B b;

		public Pair(A a, B b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Pair)) { return false; }
			Pair<?, ?> p = (Pair<?, ?>) o;
			return Objects.equals(a, p.a) && Objects.equals(b, p.b);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(a) * 31 + Objects.hashCode(b);
		}

		@Override
		public String toString() {
			return "(" + a + ", " + b + ")";
		}
	}
}

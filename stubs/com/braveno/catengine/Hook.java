// Stand-in for the engine, written from the project's calls; not the engine itself.
package com.braveno.catengine;

import com.braveno.catengine.util.Pt;

import java.util.Arrays;

/**
 * A callback for a screen rectangle, registered during render with Draw.hook and run by the engine on
 * the next input step.
 */
public abstract class Hook {
	/** What a hook reacts to. */
	public enum Type {
		/** A primary-button click inside the rectangle. */
		MOUSE_1_CLICKED,
		/** A secondary-button click inside the rectangle. */
		MOUSE_2_CLICKED,
		/** The cursor is inside the rectangle. */
		HOVER,
		/** Marks hooks that the random-input tester may click; never dispatched by the engine. */
		TEST
	}

	// Private, so that they do not shadow names of the enclosing scope in anonymous subclasses.
	private final String name;
	private final Type[] types;

	public Hook(Type... types) {
		this(null, types);
	}

	public Hook(String name, Type... types) {
		this.name = name;
		this.types = types == null ? new Type[0] : types.clone();
	}

	/** Whether this hook was registered for type t. */
	public boolean ofType(Type t) {
		for (Type x : types) {
			if (x == t) { return true; }
		}
		return false;
	}

	/** The callback; p is relative to the hook's rectangle. */
	public abstract void run(Input in, Pt p, Type type);

	@Override
	public String toString() {
		return "Hook(" + (name == null ? "" : name + ", ") + Arrays.toString(types) + ")";
	}
}

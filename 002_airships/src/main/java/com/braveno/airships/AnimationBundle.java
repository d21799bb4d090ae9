package com.braveno.airships;

import java.util.*;
import org.json.*;

/** A bundle of animations, loaded from the data files. */
public strictfp class AnimationBundle extends Loadable {
	public HashMap<AnimationType,AnimationBundle.Animation> animations = new HashMap<>();

	public AnimationBundle(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: ship");
	}

	/** One animation of a bundle. */
	public static strictfp class Animation {
		public int length;
	}
}

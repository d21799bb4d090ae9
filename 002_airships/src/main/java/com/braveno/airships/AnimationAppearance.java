package com.braveno.airships;

import java.util.*;
import org.json.*;

/** A named set of crew animations, loaded from the data files. */
public strictfp class AnimationAppearance extends Loadable {
	public AnimationBundle bundle;
	public HashMap<Object,Object> frameAnimations = new HashMap<>();

	public AnimationAppearance(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: ship");
	}
}

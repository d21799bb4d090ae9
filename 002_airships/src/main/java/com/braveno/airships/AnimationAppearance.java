package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Img;
import org.json.*;

/**
 * A named set of crew animations, loaded from the data files: the images of the parts of a bundle's
 * body plan, and whole-frame animations. Keys: name, bundle (AnimationBundle name, optional),
 * images: [{part, src, x, y, w, h, flipped?}] (pixels), frameAnimations: {AnimationType name:
 * CrewFrameAnimation} (optional; used before the bundle's animation of the same type).
 */
public strictfp class AnimationAppearance extends Loadable {
	public AnimationBundle bundle;
	public HashMap<AnimationType,CrewFrameAnimation> frameAnimations = new HashMap<>();
	/** Per part of the bundle's body plan, its image (null: not drawn). */
	public final Img[] images;

	public AnimationAppearance(JSONObject o) {
		super(o.getString("name"));
		bundle = o.has("bundle") ? Loadable.ofName(AnimationBundle.class, o.getString("bundle")) : null;
		images = new Img[bundle == null ? 0 : bundle.bodyPlan.parts.size()];
		JSONArray a = o.optJSONArray("images");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject io = a.getJSONObject(i);
			int p = bundle == null ? -1 : bundle.bodyPlan.parts.indexOf(io.getString("part"));
			if (p < 0) {
				throw new JSONException("No part " + io.getString("part") + " to put an image on");
			}
			images[p] = WeaponAppearance.img(io);
		}
		JSONObject fa = o.optJSONObject("frameAnimations");
		if (fa != null) {
			for (String k : fa.keySet()) {
				frameAnimations.put(AnimationType.valueOf(k), new CrewFrameAnimation(fa.getJSONObject(k)));
			}
		}
	}
}

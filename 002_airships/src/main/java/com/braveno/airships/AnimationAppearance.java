package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Img;
import org.json.*;

/**
 * A named set of crew animations, loaded from the data files: the images of the parts of a bundle's
 * body plan, and whole-frame animations. Keys: name, bundle (AnimationBundle name, optional) with
 * bodyPlan (BodyPlan name: the parts, in drawing order),
 * images: [{part, side?, src, x, y, w, h, flipped?}] (pixels; side as in CrewLook: 0 front, 1 back,
 * 2 right, 3 left; without a side, all four; a right image also stands, mirrored, for a left one
 * that is not given), frameAnimations: {AnimationType name:
 * CrewFrameAnimation} (optional; used before the bundle's animation of the same type).
 */
public strictfp class AnimationAppearance extends Loadable {
	public AnimationBundle bundle;
	public final BodyPlan bodyPlan;
	public HashMap<AnimationType,CrewFrameAnimation> frameAnimations = new HashMap<>();
	/** Per part of the body plan and per side, its image (null: not drawn). */
	public final Img[][] images;

	public AnimationAppearance(JSONObject o) {
		super(o.getString("name"));
		bundle = o.has("bundle") ? Loadable.ofName(AnimationBundle.class, o.getString("bundle")) : null;
		bodyPlan = bundle == null ? null : Loadable.ofName(BodyPlan.class, o.getString("bodyPlan"));
		images = new Img[bodyPlan == null ? 0 : bodyPlan.parts.size()][4];
		JSONArray a = o.optJSONArray("images");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject io = a.getJSONObject(i);
			int p = bodyPlan == null ? -1 : bodyPlan.parts.indexOf(io.getString("part"));
			if (p < 0) {
				throw new JSONException("No part " + io.getString("part") + " to put an image on");
			}
			Img img = WeaponAppearance.img(io);
			for (int side = 0; side < 4; side++) {
				if (!io.has("side") || io.getInt("side") == side) {
					images[p][side] = img;
				}
			}
		}
		for (Img[] sides : images) {
			if (sides[CrewLook.LEFT] == null && sides[CrewLook.RIGHT] != null) {
				sides[CrewLook.LEFT] = sides[CrewLook.RIGHT].flip();
			}
		}
		JSONObject fa = o.optJSONObject("frameAnimations");
		if (fa != null) {
			for (String k : fa.keySet()) {
				frameAnimations.put(AnimationType.valueOf(k), new CrewFrameAnimation(fa.getJSONObject(k)));
			}
		}
	}
}

package com.braveno.airships;

import java.util.*;
import org.json.*;

/**
 * A bundle of animations for one body plan, loaded from the data files. Keys: name, bodyPlan,
 * animations: {AnimationType name: {length (ms; 0 loops), parts: {part name: pose}}}, where a pose
 * has x, y (pixels) and optional rotationOffset, rotationPeriod, rotationWidth, rotationHeight
 * (the part circles an ellipse) and waveOffset, wavePeriod, waveStartAngle, waveEndAngle (the part
 * swings between two angles, in radians). Parts without a pose are not drawn.
 */
public strictfp class AnimationBundle extends Loadable {
	public final BodyPlan bodyPlan;
	public HashMap<AnimationType,AnimationBundle.Animation> animations = new HashMap<>();

	public AnimationBundle(JSONObject o) {
		super(o.getString("name"));
		bodyPlan = Loadable.ofName(BodyPlan.class, o.getString("bodyPlan"));
		JSONObject as = o.getJSONObject("animations");
		for (String k : as.keySet()) {
			animations.put(AnimationType.valueOf(k), new Animation(as.getJSONObject(k), bodyPlan));
		}
	}

	/** One animation of a bundle: a pose (or null) for each part of the body plan. */
	public static strictfp class Animation {
		public int length;
		public final CrewAnimation.Part[] poses;

		public Animation(JSONObject o, BodyPlan bp) {
			length = o.optInt("length", 0);
			poses = new CrewAnimation.Part[bp.parts.size()];
			JSONObject ps = o.getJSONObject("parts");
			for (String k : ps.keySet()) {
				int i = bp.parts.indexOf(k);
				if (i < 0) {
					throw new JSONException("Body plan " + bp.name + " has no part " + k);
				}
				JSONObject p = ps.getJSONObject(k);
				poses[i] = new CrewAnimation.Part().place(p.getDouble("x"), p.getDouble("y"))
					.rotate(p.optDouble("rotationOffset", 0), p.optDouble("rotationPeriod", 100), p.optDouble("rotationWidth", 0), p.optDouble("rotationHeight", 0))
					.wave(p.optDouble("waveOffset", 0), p.optDouble("wavePeriod", 100), p.optDouble("waveStartAngle", 0), p.optDouble("waveEndAngle", 0));
			}
		}
	}
}

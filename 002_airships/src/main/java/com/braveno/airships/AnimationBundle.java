package com.braveno.airships;

import java.util.*;
import org.json.*;

/**
 * A bundle of animations, loaded from the data files: poses of body parts by part name (an
 * AnimationAppearance says which BodyPlan orders and draws them). Keys: name, animations:
 * {AnimationType name: {length (ms; 0 loops), side (0 front, 1 back, 2 right, 3 left: which images
 * of the appearance it shows), parts: {part name: pose}}}, where a pose has x, y (pixels) and
 * optional rotationOffset, rotationPeriod, rotationWidth, rotationHeight (the part circles an
 * ellipse) and waveOffset, wavePeriod, waveStartAngle, waveEndAngle (the part swings between two
 * angles, in radians). Parts without a pose are not drawn.
 */
public strictfp class AnimationBundle extends Loadable {
	public HashMap<AnimationType,AnimationBundle.Animation> animations = new HashMap<>();

	public AnimationBundle(JSONObject o) {
		super(o.getString("name"));
		JSONObject as = o.getJSONObject("animations");
		for (String k : as.keySet()) {
			animations.put(AnimationType.valueOf(k), new Animation(as.getJSONObject(k)));
		}
	}

	/** One animation of a bundle: the pose of each part it shows. */
	public static strictfp class Animation {
		public int length;
		public final int side;
		public final HashMap<String, CrewAnimation.Part> poses = new HashMap<String, CrewAnimation.Part>();

		public Animation(JSONObject o) {
			length = o.optInt("length", 0);
			side = o.optInt("side", 0);
			JSONObject ps = o.getJSONObject("parts");
			for (String k : ps.keySet()) {
				JSONObject p = ps.getJSONObject(k);
				poses.put(k, new CrewAnimation.Part().place(p.getDouble("x"), p.getDouble("y"))
					.rotate(p.optDouble("rotationOffset", 0), p.optDouble("rotationPeriod", 100), p.optDouble("rotationWidth", 0), p.optDouble("rotationHeight", 0))
					.wave(p.optDouble("waveOffset", 0), p.optDouble("wavePeriod", 100), p.optDouble("waveStartAngle", 0), p.optDouble("waveEndAngle", 0)));
			}
		}
	}
}

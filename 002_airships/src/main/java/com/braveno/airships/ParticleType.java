package com.braveno.airships;

import org.json.*;

/**
 * A kind of particle, loaded from the data files. Keys: name, app (Appearance, optional),
 * lifetime (ms), minDx, maxDx, minDy, maxDy (start speed range, px per ms), startSize, endSize (px),
 * gravity (px per ms per ms), fade (whether it fades out).
 */
public strictfp class ParticleType extends Loadable {
	public final Appearance app;
	public final int lifetime;
	public double maxDx;
	public double maxDy;
	public double minDx;
	public double minDy;
	public double startSize;
	public final double endSize;
	public final double gravity;
	public final boolean fade;

	public ParticleType(JSONObject o) {
		super(o.getString("name"));
		app = o.has("app") ? new Appearance(o.getJSONObject("app")) : null;
		lifetime = o.getInt("lifetime");
		minDx = o.optDouble("minDx", 0);
		maxDx = o.optDouble("maxDx", 0);
		minDy = o.optDouble("minDy", 0);
		maxDy = o.optDouble("maxDy", 0);
		startSize = o.optDouble("startSize", 1);
		endSize = o.optDouble("endSize", startSize);
		gravity = o.optDouble("gravity", 0);
		fade = o.optBoolean("fade", true);
	}

	public static ParticleType ofName(String s) {
		return Loadable.ofName(ParticleType.class, s);
	}
}

package com.braveno.airships;

import org.json.JSONObject;

/**
 * A weather effect of a combat (rain, snow), read as the "effect" of a TimeOfDay. Keys (all
 * optional): name, fireExtinguishChance (chance per ms that a fire goes out), fog, lightning, snow,
 * groundImpactParticle (ParticleType name) with numGroundImpactParticles, icon, icon2 (Appearance),
 * shootJitterMult, shootToLeftJitterMult, shootToRightJitterMult (default 1), wind (px per ms).
 */
public strictfp class WeatherEffect {
	public final String name;
	public double fireExtinguishChance;
	public boolean fog;
	public ParticleType groundImpactParticle;
	/** ParticleTypes load after TimeOfDay, so the particle is looked up in finish(). */
	private final String groundImpactParticleName;
	public Appearance icon;
	public Appearance icon2;
	public boolean lightning;
	public int numGroundImpactParticles;
	public double shootJitterMult;
	public double shootToLeftJitterMult;
	public double shootToRightJitterMult;
	public boolean snow;
	public double wind;

	public WeatherEffect(JSONObject o) {
		name = o.optString("name", "clear");
		fireExtinguishChance = o.optDouble("fireExtinguishChance", 0);
		fog = o.optBoolean("fog", false);
		lightning = o.optBoolean("lightning", false);
		snow = o.optBoolean("snow", false);
		groundImpactParticleName = o.optString("groundImpactParticle", null);
		numGroundImpactParticles = o.optInt("numGroundImpactParticles", 0);
		icon = o.has("icon") ? new Appearance(o.getJSONObject("icon")) : null;
		icon2 = o.has("icon2") ? new Appearance(o.getJSONObject("icon2")) : null;
		shootJitterMult = o.optDouble("shootJitterMult", 1);
		shootToLeftJitterMult = o.optDouble("shootToLeftJitterMult", 1);
		shootToRightJitterMult = o.optDouble("shootToRightJitterMult", 1);
		wind = o.optDouble("wind", 0);
	}

	void finish() {
		groundImpactParticle = groundImpactParticleName == null ? null : ParticleType.ofName(groundImpactParticleName);
	}

	/** What the weather does, in the current language. */
	public String getEffectTooltip() {
		return Lang._t("weather_" + name);
	}
}

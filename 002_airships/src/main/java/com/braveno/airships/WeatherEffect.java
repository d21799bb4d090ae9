package com.braveno.airships;

/** A weather effect of a combat (rain, snow), loaded from the data files. */
public strictfp class WeatherEffect {
	public int fireExtinguishChance;
	public boolean fog;
	public ParticleType groundImpactParticle;
	public Appearance icon;
	public Appearance icon2;
	public boolean lightning;
	public int numGroundImpactParticles;
	public double shootJitterMult;
	public double shootToLeftJitterMult;
	public double shootToRightJitterMult;
	public boolean snow;
	public double wind;

	public String getEffectTooltip() {
		throw new UnsupportedOperationException("missing: campaign");
	}
}

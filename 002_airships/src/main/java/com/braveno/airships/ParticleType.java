package com.braveno.airships;

import org.json.*;

/** A kind of particle, loaded from the data files. */
public strictfp class ParticleType extends Loadable {
	public double maxDx;
	public double maxDy;
	public double minDx;
	public double minDy;
	public double startSize;

	public ParticleType(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: ship");
	}

	public static ParticleType ofName(String s) {
		throw new UnsupportedOperationException("missing: ship");
	}
}

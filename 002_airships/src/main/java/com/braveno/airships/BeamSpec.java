/*
 * Reads a beam attack's settings from JSON: its fade-in, steady and fade-out timings, its
 * troop-hit rules, layered sub-beams, and optional bloom, particle and light effects. Most
 * optional keys default to zero, null or false, but hitTroops defaults to true. Each effect
 * group's extra fields are read only when its lead key is present.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;
import com.braveno.catengine.util.Clr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public strictfp class BeamSpec {
	public static strictfp class SubBeam {
		public Clr clr;
		public double width;
		public double flickerAmount;
		public double prevFlickerProportion;
		public double firstBeamFlickerProportion;
		public Img texture;
		public double textureSpeed;
		
		public SubBeam(JSONObject o) {
			// Alpha defaults to 255 when absent.
			clr = new Clr(o.getJSONObject("clr").getInt("r"), o.getJSONObject("clr").getInt("g"), o.getJSONObject("clr").getInt("b"), o.getJSONObject("clr").optInt("a", 255));
			width = o.getDouble("width");
			flickerAmount = o.optDouble("flickerAmount", 0);
			prevFlickerProportion = o.optDouble("prevFlickerProportion", 0);
			firstBeamFlickerProportion = o.optDouble("firstBeamFlickerProportion", 0);
			JSONObject bt = o.getJSONObject("texture");
			// Every sub-beam needs a texture; flipped defaults to false.
			texture = new Img(bt.getString("src"), bt.getInt("x"), bt.getInt("y"), bt.getInt("w"), bt.getInt("h"), bt.optBoolean("flipped", false));
			// Texture speed defaults to 1.
			textureSpeed = o.optDouble("textureSpeed", 1);
		}
	}
	
	public int fadeInTime;
	public int steadyTime;
	public int fadeOutTime;
	
	public int moveDistance;
	/** If true, this beam attack will hit troops. */
	public boolean hitTroops;
	public boolean pierceTroops;
	
	public ArrayList<SubBeam> subBeams = new ArrayList();
	
	public Clr emitBloomClr;
	public int emitBloomRadius;
	
	public ParticleType emitParticle;
	public double emitParticleProbability;
	public ParticleType hitParticle;
	public double hitParticleProbability;
	
	public Clr lightClr;
	public int lightRadius;
	
	public BeamSpec(JSONObject o) {
		fadeInTime = o.optInt("fadeInTime", 0);
		// steadyTime is required and raised to at least 1, so 0 or a negative value becomes 1.
		steadyTime = Math.max(1, o.getInt("steadyTime"));
		fadeOutTime = o.optInt("fadeOutTime", 0);
		moveDistance = o.optInt("moveDistance", 0);
		hitTroops = o.optBoolean("hitTroops", true);
		pierceTroops = o.optBoolean("pierceTroops", false);
		// When absent, emitBloomClr stays null and emitBloomRadius stays 0; the same holds for the
		// particle and light groups below.
		if (o.has("emitBloomClr")) {
			emitBloomClr = new Clr(o.getJSONObject("emitBloomClr").getInt("r"), o.getJSONObject("emitBloomClr").getInt("g"), o.getJSONObject("emitBloomClr").getInt("b"));
			emitBloomRadius = o.getInt("emitBloomRadius");
		}
		if (o.has("emitParticle")) {
			emitParticle = ParticleType.ofName(o.getString("emitParticle"));
			emitParticleProbability = o.getDouble("emitParticleProbability");
		}
		if (o.has("hitParticle")) {
			hitParticle = ParticleType.ofName(o.getString("hitParticle"));
			// emitParticleProbability is required when emitParticle is given, but the hit
			// probability defaults to 1.
			hitParticleProbability = o.optDouble("hitParticleProbability", 1);
		}
		// subBeams is required; an empty array gives a beam with no layers.
		JSONArray subBeamArray = o.getJSONArray("subBeams");
		for (int i = 0; i < subBeamArray.length(); i++) {
			subBeams.add(new SubBeam(subBeamArray.getJSONObject(i)));
		}
		if (o.has("lightClr")) {
			lightClr = new Clr(o.getJSONObject("lightClr").getInt("r"), o.getJSONObject("lightClr").getInt("g"), o.getJSONObject("lightClr").getInt("b"));
			lightRadius = o.getInt("lightRadius");
		}
	}
	
	/**
	 * Lets BonusableValue build a BeamSpec from JSON; the BonusSet argument is ignored, so bonuses
	 * do not change the spec here.
	 */
	public static class FromJSON implements BonusableValue.FromJSON<BeamSpec> {
		@Override
		public strictfp BeamSpec construct(JSONObject o, BonusSet b) { return new BeamSpec(o); }
	}
}

/*
 * Describes a sound effect as layers, each with name variations plus volume and pitch Properties.
 * emit has every layer add at most one Sound to a shared list. Each Property draws a random base
 * between min and max, then multiplies it by piecewise-linear curves over distance, the two
 * speeds, viewing side and relative strength. Layers drop near-silent results and avoid repeating
 * the variation they picked last. FromJSON lets the loop flag travel through BonusableValue
 * loading.
 */
package com.braveno.airships;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoundEffect {
	public static class Sound {
		public final String name;
		public final double volume, pitch, x, y, dist, xSpeed, ySpeed, relativeStrength;
		public final boolean onViewingSide;

		public Sound(String name, double volume, double pitch, double x, double y, double dist, double xSpeed, double ySpeed, boolean onViewingSide, double relativeStrength) {
			this.name = name;
			this.volume = volume;
			this.pitch = pitch;
			this.x = x;
			this.y = y;
			this.dist = dist;
			this.xSpeed = xSpeed;
			this.ySpeed = ySpeed;
			this.onViewingSide = onViewingSide;
			this.relativeStrength = relativeStrength;
		}
	}
	
	public static class FromJSON implements BonusableValue.FromJSON<SoundEffect> {
		public final boolean loop;

		public FromJSON(boolean loop) {
			this.loop = loop;
		}
		
		/**
		 * The bonuses are not used; only the JSON and the loop flag reach the constructor.
		 */
		@Override public SoundEffect construct(JSONObject o, BonusSet bonuses) {
			return new SoundEffect(o, loop);
		}		
	}
	
	public static class Layer {
		public final ArrayList<String> variations = new ArrayList<String>();
		/**
		 * Per-layer state kept between emit calls so the same variation is not picked twice in a
		 * row.
		 */
		public transient String lastVariation;
		public final Property volume, pitch;
		
		public Layer(String name, int nVariations, double vol) {
			// Names are name0 to name(n-1); for example ("hit", 3) gives hit0, hit1 and hit2.
			for (int i = 0; i < nVariations; i++) {
				variations.add(name + i);
			}
			volume = new Property(vol);
			pitch = new Property();
		}
		
		public Layer(String name, double vol) {
			variations.add(name);
			volume = new Property(vol);
			pitch = new Property();
		}
		
		public Layer(String name) {
			variations.add(name);
			volume = new Property();
			pitch = new Property();
		}
		
		public Layer(JSONObject o, boolean isLoop) {
			JSONArray variationsA = o.getJSONArray("variations");
			for (int i = 0; i < variationsA.length(); i++) {
				variations.add(variationsA.getString(i));
			}
			Property v = new Property();
			if (o.has("volume")) {
				// The value may be a plain number or an object. getDouble throws on an object, so
				// the catch parses it as a curve Property instead. If the key is absent the value
				// stays at the default of 1.
				try {
					v = new Property(o.getDouble("volume"));
				} catch (Exception e) {
					v = new Property(o.getJSONObject("volume"), isLoop);
				}
			}
			volume = v;
			Property p = new Property();
			if (o.has("pitch")) {
				try {
					p = new Property(o.getDouble("pitch"));
				} catch (Exception e) {
					p = new Property(o.getJSONObject("pitch"), isLoop);
				}
			}
			pitch = p;
		}
		
		public void emit(ArrayList<Sound> l, double x, double y, double vol, double dist, double xSpeed, double ySpeed, boolean onViewingSide, double relativeStrength) {
			double v = vol * volume.eval(dist, xSpeed, ySpeed, onViewingSide, relativeStrength);
			// At or below 0.001 nothing is emitted, pitch is not drawn, and lastVariation is left
			// unchanged.
			if (v <= 0.001) return;
			double p = pitch.eval(dist, xSpeed, ySpeed, onViewingSide, relativeStrength);
			String variation = null;
			if (variations.size() >= 2) {
				// Redraws until the pick differs from the previous one, so a two-variation layer
				// strictly alternates.
				while (variation == null || variation.equals(lastVariation)) {
					variation = variations.get(AGame.ANIM_R.nextInt(variations.size()));
				}
				lastVariation = variation;
			} else {
				variation = variations.get(0);
			}
			l.add(new Sound(variation, v, p, x, y, dist, xSpeed, ySpeed, onViewingSide, relativeStrength));
		}
	}
	
	public static class Property {
		public final double min, max;
		/**
		 * One array per input, indexed by the IN_ constants. Each holds ascending (input, output)
		 * pairs; an empty array means a factor of 1.
		 */
		public final double[][] curve = new double[N_INS][0];
		
		public Property(JSONObject o, boolean isLoop) {
			if (o.has("value")) {
				min = o.getDouble("value");
				max = o.getDouble("value");
			} else {
				// A loop gets a fixed value at the midpoint of min and max, so min 0.8 and max 1.2
				// give 1.0. A missing bound counts as 1.
				if (isLoop) {
					min = o.optDouble("min", 1) * 0.5 + o.optDouble("max", 1) * 0.5;
					max = min;
				} else {
					min = o.optDouble("min", 1);
					max = o.optDouble("max", 1);
				}
			}
			for (int i = 0; i < N_INS; i++) {
				if (o.has(IN_NAMES[i])) {
					JSONArray curveA = o.getJSONArray(IN_NAMES[i]);
					curve[i] = new double[curveA.length()];
					for (int j = 0; j < curveA.length(); j++) {
						curve[i][j] = curveA.getDouble(j);
					}
				}
			}
		}
		
		public Property() {
			min = 1;
			max = 1;
		}
		
		public Property(double value) {
			min = value;
			max = value;
		}
		
		public double eval(double dist, double xSpeed, double ySpeed, boolean onViewingSide, double relativeStrength) {
			// A new uniform draw in [min, max) on every call, scaled by each curve in turn;
			// onViewingSide is fed in as 1 or 0.
			double value = min + AGame.ANIM_R.nextDouble() * (max - min);
			value *= doCurve(IN_DISTANCE, dist);
			value *= doCurve(IN_XSPEED, xSpeed);
			value *= doCurve(IN_YSPEED, ySpeed);
			value *= doCurve(IN_ON_VIEWING_SIDE, onViewingSide ? 1 : 0);
			value *= doCurve(IN_RELATIVE_STRENGTH, relativeStrength);
			return value;
		}
		
		/**
		 * c is laid out as [in0, out0, in1, out1, ...]. An input at or below in0 returns out0, and
		 * one above the last input returns the last output; otherwise the result is linearly
		 * interpolated. For c = {0, 1, 100, 0} and in = 25, the index stops at 1 and the result is
		 * 1 + 25 * (0 - 1) / 100 = 0.75.
		 */
		public double doCurve(int i, double in) {
			double[] c = curve[i];
			if (c.length == 0) return 1;
			int inIsBelowThis = 0;
			while (inIsBelowThis * 2 < c.length && in > c[inIsBelowThis * 2]) {
				inIsBelowThis++;
			}
			if (inIsBelowThis == 0) {
				return c[1];
			}
			// The scan passed every pair, so the input is beyond the last one.
			if (inIsBelowThis * 2 >= c.length) {
				return c[c.length - 1];
			}
			double inIsBelowThisIn = c[inIsBelowThis * 2];
			double inIsBelowThisOut = c[inIsBelowThis * 2 + 1];
			int inIsAboveThis = inIsBelowThis - 1;
			double inIsAboveThisIn = c[inIsAboveThis * 2];
			double inIsAboveThisOut = c[inIsAboveThis * 2 + 1];
			return inIsAboveThisOut + (in - inIsAboveThisIn) * (inIsBelowThisOut - inIsAboveThisOut) / (inIsBelowThisIn - inIsAboveThisIn);
		}
	}
	
	/**
	 * The order must match the IN_ index constants, because these names are also the JSON keys for
	 * each curve.
	 */
	public static final String[] IN_NAMES = { "distance", "xSpeed", "ySpeed", "onViewingSide", "relativeStrength" };
	public static final int
			IN_DISTANCE = 0,
			IN_XSPEED = 1,
			IN_YSPEED = 2,
			IN_ON_VIEWING_SIDE = 3,
			IN_RELATIVE_STRENGTH = 4;
	public static final int N_INS = IN_NAMES.length;
	
	public final ArrayList<Layer> layers = new ArrayList<Layer>();
	public final int loopFadeInMs, loopFadeOutMs;
		
	public SoundEffect(JSONObject o) {
		this(o, false);
	}
	
	public SoundEffect(JSONObject o, boolean isLoop) {
		JSONArray layersA = o.getJSONArray("layers");
		for (int i = 0; i < layersA.length(); i++) {
			layers.add(new Layer(layersA.getJSONObject(i), isLoop));
		}
		// Fade times default to 200 ms, the same value the name-based constructors use.
		this.loopFadeInMs = o.optInt("loopFadeInMs", 200);
		this.loopFadeOutMs = o.optInt("loopFadeOutMs", 200);
	}
	
	public SoundEffect(String name, int nVariations, double volume) {
		this.layers.add(new Layer(name, nVariations, volume));
		this.loopFadeInMs = 200;
		this.loopFadeOutMs = 200;
	}
	
	public SoundEffect(String name, int nVariations) {
		this.layers.add(new Layer(name, nVariations, 1));
		this.loopFadeInMs = 200;
		this.loopFadeOutMs = 200;
	}
	
	public SoundEffect(String name, double volume) {
		this.layers.add(new Layer(name, volume));
		this.loopFadeInMs = 200;
		this.loopFadeOutMs = 200;
	}
	
	public SoundEffect(String name) {
		this.layers.add(new Layer(name));
		this.loopFadeInMs = 200;
		this.loopFadeOutMs = 200;
	}
	
	public void emit(ArrayList<Sound> l, double x, double y, double volume, double dist, double xSpeed, double ySpeed, boolean onViewingSide, double relativeStrength) {
		for (int i = 0; i < layers.size(); i++) {
			// Layers draw their random values independently, so one effect can add several Sounds
			// or none.
			layers.get(i).emit(l, x, y, volume, dist, xSpeed, ySpeed, onViewingSide, relativeStrength);
		}
	}
}

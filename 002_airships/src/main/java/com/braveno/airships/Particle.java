package com.braveno.airships;

/** A particle (smoke, fire, debris) in combat. */
public strictfp class Particle {
	public int dx;
	public int dy;
	public int life;
	public int lifespan;
	public ParticleType type;
	public int x;
	public int y;

	public Particle(ParticleType particleType, double v1, double v2) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public Particle(ParticleType particleType, int i1, int i2, double v) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public Particle(ParticleType particleType, double v1, double v2, double v3, double v4) {
		throw new UnsupportedOperationException("missing: combat");
	}

	/** Something that emits particles. */
	public static strictfp class Emitter {
		public Emitter(ParticleType particleType, double v, int i, SoundEffect soundEffect) {
			throw new UnsupportedOperationException("missing: combat");
		}
	}
}

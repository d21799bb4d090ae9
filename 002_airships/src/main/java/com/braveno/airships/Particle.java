package com.braveno.airships;

import com.braveno.catengine.util.Clr;

/**
 * A particle (smoke, fire, sparks, debris) in combat: only seen, it never changes the fight, so its random start
 * comes from the animation source. Position in world pixels (relative to the body's origin once stuck to a body),
 * speed in pixels per ms; life counts up to lifespan.
 */
public strictfp class Particle {
	public double dx;
	public double dy;
	public int life;
	public int lifespan;
	public ParticleType type;
	public double x;
	public double y;
	/** Multiplies the type's size. */
	public double scale = 1;

	public Particle(ParticleType particleType, double x, double y) {
		this(particleType, x, y,
			particleType.minDx + AGame.ANIM_R.nextDouble() * (particleType.maxDx - particleType.minDx),
			particleType.minDy + AGame.ANIM_R.nextDouble() * (particleType.maxDy - particleType.minDy));
	}

	/** A particle of an explosion of the given scale: bigger and faster. */
	public Particle(ParticleType particleType, int x, int y, double scale) {
		this(particleType, (double) x, (double) y);
		this.scale = scale;
		dx *= scale;
		dy *= scale;
	}

	public Particle(ParticleType particleType, double x, double y, double dx, double dy) {
		this.type = particleType;
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		lifespan = particleType.lifetime;
	}

	/** Moves the particle by ms; returns true once it has lived its span. */
	public boolean tick(int ms) {
		dy += type.gravity * ms;
		x += dx * ms;
		y += dy * ms;
		life += ms;
		return life >= lifespan;
	}

	/** Draws the particle centred at its position shifted by ox, oy, growing or shrinking and fading over its life. */
	public void draw(MyDraw d, double ox, double oy) {
		if (type.app == null) { return; }
		double p = StrictMath.min(1, life / (double) StrictMath.max(1, lifespan));
		double sz = (type.startSize + (type.endSize - type.startSize) * p) * scale;
		Clr tint = type.fade ? new Clr(255, 255, 255, (int) (255 * (1 - p))) : null;
		type.app.draw(d, x + ox - sz / 2, y + oy - sz / 2, sz, sz, life, tint, false);
	}

	/** Something that sends out particles of a type, each ms with the given chance, with a sound. */
	public static strictfp class Emitter {
		public final ParticleType type;
		public final double emitProbability;
		public final int numParticles;
		public final SoundEffect sound;

		public Emitter(ParticleType particleType, double emitProbability, int numParticles, SoundEffect sound) {
			this.type = particleType;
			this.emitProbability = emitProbability;
			this.numParticles = numParticles;
			this.sound = sound;
		}
	}
}

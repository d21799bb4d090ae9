package com.braveno.airships;

import com.braveno.catengine.Img;

/**
 * A tentacle of a ship or monster in combat: a chain of segments from a base on its module, each turned towards
 * where the tip should go and pulled back towards the rest angle by its stiffness. It snatches enemy troops in reach
 * (drags them to the mouth, which kills them) or strikes tiles of enemy ships, pausing between targets.
 */
public strictfp class Tentacle {
	public final TentacleSpec spec;
	public Crewman targetCrew;
	/** The world angle of each segment, base first. */
	public final double[] angles;
	public double baseX, baseY;
	private boolean flipped;
	private boolean holding;
	private Airship targetShip;
	private Tile targetTile;
	private int pause;
	private int time;

	public Tentacle(TentacleSpec tentacleSpec) {
		spec = tentacleSpec;
		angles = new double[StrictMath.max(1, spec.numSegments)];
	}

	public double segmentLength(int i) {
		return spec.baseLength + (spec.tipLength - spec.baseLength) * i / StrictMath.max(1, angles.length - 1);
	}

	private double stiffness(int i) {
		return spec.baseStiffness + (spec.tipStiffness - spec.baseStiffness) * i / StrictMath.max(1, angles.length - 1);
	}

	private double reach() {
		double r = 0;
		for (int i = 0; i < angles.length; i++) { r += segmentLength(i); }
		return r;
	}

	private double restAngle() {
		return flipped ? Direction.flipHorizontal(spec.baseAngle) : spec.baseAngle;
	}

	/** mx, my: the module's corner the offsets count from (its right edge on a flipped ship). */
	private void setBase(double mx, double my, boolean flipped) {
		this.flipped = flipped;
		baseX = mx + (flipped ? -spec.baseXOffset : spec.baseXOffset);
		baseY = my + spec.baseYOffset;
	}

	/** The world point where segment i starts (i = angles.length: the tip). */
	public double[] point(int i) {
		double x = baseX, y = baseY;
		for (int s = 0; s < i; s++) {
			x += StrictMath.cos(angles[s]) * segmentLength(s);
			y += StrictMath.sin(angles[s]) * segmentLength(s);
		}
		return new double[] { x, y };
	}

	/** Straightens the tentacle out along its rest angle and drops any target. */
	public void reset(double mx, double my, boolean flipped) {
		setBase(mx, my, flipped);
		for (int i = 0; i < angles.length; i++) { angles[i] = restAngle(); }
		targetCrew = null;
		targetShip = null;
		targetTile = null;
		holding = false;
	}

	/** Mirrors the tentacle's shape for the ship turning round. */
	public void setFlipped(double mx, double my, boolean flipped) {
		if (flipped != this.flipped) {
			for (int i = 0; i < angles.length; i++) { angles[i] = Direction.flipHorizontal(angles[i]); }
		}
		setBase(mx, my, flipped);
	}

	/** Turns each segment towards the goal (gx, gy; NaN: the rest pose) at most speed rad/ms, then relaxes it by its stiffness. */
	private void bend(double gx, double gy, int ms) {
		for (int i = 0; i < angles.length; i++) {
			double rest = restAngle() + (spec.wavesAround ? StrictMath.sin(time * 0.003 + i * 0.6) * 0.35 : 0);
			if (!Double.isNaN(gx)) {
				double[] p = point(i);
				double want = Direction.radiansFromTo(p[0], p[1], gx, gy);
				double turn = Direction.normalizeRadians(want - angles[i] + StrictMath.PI) - StrictMath.PI;
				angles[i] += StrictMath.max(-spec.speed * ms, StrictMath.min(spec.speed * ms, turn));
			}
			double back = Direction.normalizeRadians(rest - angles[i] + StrictMath.PI) - StrictMath.PI;
			angles[i] += back * StrictMath.min(1, stiffness(i) * ms * 0.001);
		}
	}

	/** One step of the living tentacle; mx, my as for reset. */
	public void tick(Combat combat, Airship ship, Combat.Side side, Module m, int ms, double mx, double my, boolean onViewingSide) {
		setBase(mx, my, ship.flipped);
		time += ms;
		if (targetCrew != null && !targetCrew.alive()) {
			targetCrew = null;
			holding = false;
		}
		if (pause > 0) {
			pause -= ms;
		} else if (targetCrew == null && targetShip == null) {
			findTarget(combat, side);
		}
		double[] tip = point(angles.length);
		double gx = Double.NaN, gy = Double.NaN;
		if (targetCrew != null) {
			double cx = targetCrew.getX() + targetCrew.getBBWidth() / 2, cy = targetCrew.getY() + targetCrew.getBBHeight() / 2;
			double mouthX = mx + (ship.flipped ? -spec.mouthXOffset : spec.mouthXOffset), mouthY = my + spec.mouthYOffset;
			if (!holding && (tip[0] - cx) * (tip[0] - cx) + (tip[1] - cy) * (tip[1] - cy) < 64) {
				holding = true;
				if (spec.snatchSound != null) { combat.play(spec.snatchSound, cx, cy, 0, 0, onViewingSide); }
			}
			if (holding) {
				targetCrew.setX(tip[0] - targetCrew.getBBWidth() / 2);
				targetCrew.setY(tip[1] - targetCrew.getBBHeight() / 2);
				gx = mouthX;
				gy = mouthY;
				if ((tip[0] - mouthX) * (tip[0] - mouthX) + (tip[1] - mouthY) * (tip[1] - mouthY) < 64) {
					targetCrew.hp = 0;
					ship.incStat("crewSnatched");
					drop(combat);
				}
			} else {
				gx = cx;
				gy = cy;
			}
		} else if (targetShip != null) {
			if (!targetShip.tiles.contains(targetTile)) {
				drop(combat);
			} else {
				gx = targetShip.getX() + targetShip.gridXToWorldX(targetTile.x, 1) * 16 + 8;
				gy = targetShip.getY() + targetTile.y * 16 + 8;
				if ((tip[0] - gx) * (tip[0] - gx) + (tip[1] - gy) * (tip[1] - gy) < 64) {
					targetShip.damageTile(targetTile, spec.attackPenDmg, spec.attackBlastDmg, spec.attackDirectDmg, combat);
					if (spec.attackSound != null) { combat.play(spec.attackSound, gx, gy, 0, 0, onViewingSide); }
					if (spec.attackImpactParticle != null) {
						for (int i = 0; i < spec.numAttackImpactParticles; i++) { combat.particles.add(new Particle(spec.attackImpactParticle, gx, gy)); }
					}
					drop(combat);
				}
			}
		}
		bend(gx, gy, ms);
	}

	private void drop(Combat combat) {
		targetCrew = null;
		targetShip = null;
		targetTile = null;
		holding = false;
		pause = spec.minNextTargetPause + combat.r.nextInt(spec.maxNextTargetPause - spec.minNextTargetPause);
	}

	/** The nearest enemy troop in reach (if it snatches), else the nearest intact tile of an enemy ship in reach (if it attacks). */
	private void findTarget(Combat combat, Combat.Side side) {
		Combat.Side enemy = combat.otherSide(side);
		double best = reach() * reach();
		if (spec.snatchesCrew) {
			for (Crewman t : enemy.troops) {
				double dx = t.getX() + t.getBBWidth() / 2 - baseX, dy = t.getY() + t.getBBHeight() / 2 - baseY;
				if (t.alive() && dx * dx + dy * dy < best) {
					best = dx * dx + dy * dy;
					targetCrew = t;
				}
			}
		}
		if (targetCrew != null || !spec.attacksHull) { return; }
		for (Airship s : enemy.ships) {
			for (Tile t : s.tiles) {
				double dx = s.getX() + s.gridXToWorldX(t.x, 1) * 16 + 8 - baseX, dy = s.getY() + t.y * 16 + 8 - baseY;
				if (t.module.hp > 0 && dx * dx + dy * dy < best) {
					best = dx * dx + dy * dy;
					targetShip = s;
					targetTile = t;
				}
			}
		}
	}

	/** The tentacle of a destroyed module thrashes, weakening, and lets go of what it held. */
	public void deathSpasm(Combat combat, Airship ship, int ms, double mx, double my) {
		setBase(mx, my, ship.flipped);
		time += ms;
		targetCrew = null;
		targetShip = null;
		holding = false;
		double strength = 0.02 * 3000 / (3000 + time);
		for (int i = 0; i < angles.length; i++) {
			angles[i] += StrictMath.sin(time * 0.015 + i * 1.3) * strength * ms * 0.06;
		}
		bend(Double.NaN, Double.NaN, ms);
	}

	/** Each segment's image at its middle, turned along it, shifted by dx, dy from where it is in the world. */
	public void draw(MyDraw d, double dx, double dy) {
		for (int i = 0; i < angles.length; i++) {
			Img img = spec.segmentImgOverride[i] != null ? spec.segmentImgOverride[i] : spec.segmentImg;
			double[] p = point(i);
			double cx = p[0] + StrictMath.cos(angles[i]) * segmentLength(i) / 2, cy = p[1] + StrictMath.sin(angles[i]) * segmentLength(i) / 2;
			d.blit(img, dx + cx - img.srcWidth / 2.0, dy + cy - img.srcHeight / 2.0, angles[i]);
		}
	}
}

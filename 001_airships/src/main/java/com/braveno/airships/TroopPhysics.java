/*
 * Advances every troop of every combat side by one tick of `ms` milliseconds. Non-flying troops
 * are tested against each physics body for contact damage, crushing by enemy feet or wheels, and
 * attachment that copies the body's velocity. Gravity then applies only to unattached troops, and
 * a troop holding a hooked rope is pulled back onto the rope's radius.
 */
package com.braveno.airships;

public strictfp class TroopPhysics {
	/**
	 * Damage is the squared relative speed times this factor, floored; e.g. a relative speed of
	 * (1, 0) gives 3, and (0.5, 0) gives floor(0.75) = 0.
	 */
	public static final double COLLISION_SPEED_SQ_TO_DAMAGE = 3.0;
	/**
	 * Compared against |vx| + |vy| of the ship owning a foot or wheel; slower ships only cause
	 * ordinary speed damage.
	 */
	public static final double MIN_WHEEL_OR_FOOT_DEATH_SPEED = 0.01;

	/**
	 * `viewingSide` is used only for death sounds, flagging whether the dying troop belongs to it.
	 */
	public static void tick(int ms, Combat c, Combat.Side viewingSide) {
		int ssz = c.sides.size();
		for (int si = 0; si < ssz; si++) {
			Combat.Side side = c.sides.get(si);
			boolean onViewingSide = side == viewingSide;
			int tsz = side.troops.size();
			for (int ti = 0; ti < tsz; ti++) {
				Crewman t = side.troops.get(ti);
				// Position uses `dx + mvDx`, but only `dx`/`dy` enter collision speed and are
				// overwritten on attachment.
				t.setX(t.getX() + (t.dx + t.mvDx) * ms);
				t.setY(t.getY() + (t.dy + t.mvDy) * ms);
				// Flying troops get no collisions, gravity or rope constraint, since all of that
				// sits in the other branch.
				if (t.type.canFly) {
					t.attachedTo = null;
				} else {
					// Tracks liveness across bodies so the death sound fires once per transition
					// even when several bodies hit in the same tick.
					boolean wasAlive = t.alive();
					t.attachedTo = null;
					int bsz = c.physics.bodies.size();
					// Check for smackers
					for (int bi = 0; bi < bsz; bi++) {
						Body b = c.physics.bodies.get(bi);
						if (t.ignores(b)) { continue; }
						if (Rect2D.intersects(t.getX(), t.getY(), t.getBBWidth(), t.getBBHeight(), b.getX(), b.getY(), b.getBBWidth(), b.getBBHeight())) {
							if (b.collidesWith(t)) {
								// Hurty time
								double collisionSpeedSquared = (t.dx - b.getxSpeed()) * (t.dx - b.getxSpeed()) + (t.dy - b.getySpeed()) * (t.dy - b.getySpeed());
								int dmg = (int) StrictMath.floor(collisionSpeedSquared * COLLISION_SPEED_SQ_TO_DAMAGE);
								String deathCause = "crewFallen";
								if ((b instanceof Foot)) {
									Airship ship = ((Foot) b).leg.module.ship;
									// Crushing needs the foot's ship to be moving and not one of
									// this troop's side's ships, and replaces the speed damage
									// with a flat 10.
									if (StrictMath.abs(ship.getxSpeed()) + StrictMath.abs(ship.getySpeed()) >= MIN_WHEEL_OR_FOOT_DEATH_SPEED) {
										if (!side.ships.contains(ship)) {
											dmg = 10;
											deathCause = "crewStomped";
										}
									}
								}
								if (b instanceof WheelBody && !side.ships.contains(((WheelBody) b).wheel.m.ship)) {
									Airship ship = ((WheelBody) b).wheel.m.ship;
									if (StrictMath.abs(ship.getxSpeed()) + StrictMath.abs(ship.getySpeed()) >= MIN_WHEEL_OR_FOOT_DEATH_SPEED) {
										if (!side.ships.contains(ship)) {
											dmg = 10;
											deathCause = "crewDrivenOver";
										}
									}
								}
								boolean alive = t.alive();
								t.hp -= dmg;
								// The side's death statistic is counted only on the alive-to-dead
								// transition, so hitting an already dead troop adds nothing.
								if (alive && !t.alive()) { side.incStat(deathCause); }
								if (t.type.bloodParticleExternal != null) {
									// Up to ten particles at the troop's centre, four per damage
									// point: damage 2 gives 8, damage 3 or more gives 10, damage 0
									// gives none.
									int parts = StrictMath.min(10, dmg * 4);
									for (int i = 0; i < parts; i++) {
										c.particles.add(new Particle(t.type.bloodParticleExternal, t.getX() + t.getBBWidth() / 2.0, t.getY() + t.getBBHeight() / 2.0));
									}
								}
								if (!t.alive() && wasAlive && t.type.deathSnd != null) { c.play(t.type.deathSnd, t.getX(), t.getY(), t.dx, t.dy, onViewingSide); }
								wasAlive = t.alive();
								// Stick to platform
								if ((b instanceof WheelBody) || (b instanceof Foot)) {
									// Handled above
								} else {
									// When several bodies overlap, the last one in the list wins;
									// wheels and feet never attach, so gravity keeps acting near
									// them.
									t.attachedTo = b;
									if (b instanceof GridBody) {
										GridBody gb = (GridBody) b;
										double yBoundary = gb.yBoundaryAt(t.getX() + t.getBBWidth() / 2.0);
										// Grid cells are 16 units; for an immobile land formation
										// whose cell under the troop's centre is solid, the troop
										// is pushed up to at most 0.5 below the surface.
										if (b.isImmobile() && b instanceof LandFormation && gb.solidAt((int) StrictMath.floor((t.getX() + t.getBBWidth() / 2.0 - b.getX()) / 16.0),
												(int) StrictMath.floor((t.getY() + t.getBBHeight() / 2.0 - b.getY()) / 16.0))) {
											t.setY(StrictMath.min(t.getY(), yBoundary - t.getBBHeight() + 0.5));
										}
										// Standing means the troop's top is within (boundary −
										// height − 1, boundary − height + 3], a small band around
										// resting on the surface.
										t.standing = t.getY() <= yBoundary - t.getBBHeight() + 3.0 && t.getY() > yBoundary - t.getBBHeight() - 1.0;
									}
									t.dx = b.getxSpeed();
									t.dy = b.getySpeed();
								}
							}
						}
					}

					if (t.attachedTo == null) {
						t.dy += c.physics.gravity * ms;
					}

					// Hooked troops are held by the rope
					if (t.hookLaunched && t.hookedGR != null) {
						// Hook point in world units: the target offset plus the body's position
						// plus the hooked grid cell times 16; `hookProgress` serves as the rope
						// length.
						double hookX = t.hookTarget.x + t.hookTargetBody.getX() + t.hookedGR.gridX * 16;
						double hookY = t.hookTarget.y + t.hookTargetBody.getY() + t.hookedGR.gridY * 16;
						double ropeLength = t.hookProgress;
						double distSq = (t.getX() - hookX) * (t.getX() - hookX) + (t.getY() - hookY) * (t.getY() - hookY);
						if (distSq > ropeLength * ropeLength) {
							// Snap to max rope length from hook
							double dist = StrictMath.sqrt(distSq);
							double ropeUnitX = (t.getX() - hookX) / dist;
							double ropeUnitY = (t.getY() - hookY) / dist;
							t.setX(hookX + ropeUnitX * ropeLength);
							t.setY(hookY + ropeUnitY * ropeLength);
							// Reduce speed along swing axes --- we're strapped in
							t.dx -= t.dx * ropeUnitX * ropeUnitX / 8.0;
							t.dy -= t.dy * ropeUnitY * ropeUnitY / 8.0;
						}
					}
				}
			}
		}
	}
}

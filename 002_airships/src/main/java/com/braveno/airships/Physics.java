/*
 * Advances the airship bodies by one fixed time step through four stages that must run in this
 * order, all started from tick. tick runs each body's particles, drops bodies that ask to be
 * removed, and pushes bodies back when they stray past x = ±3200. tick2 turns forces, gravity and
 * air drag into tentative positions and resolves pairwise hits into post-collision speeds. tick3
 * then merges touching bodies into groups that share one momentum-weighted speed, and tick4
 * commits positions and speeds. The stages pass state through Body fields: oldX/newX, the
 * postCollide and group speeds, and colliderGroup.
 */
package com.braveno.airships;

import java.util.ArrayList;

public strictfp class Physics {
	/**
	 * A hit counts as "at speed" when the squared relative speed exceeds this value squared; e.g.
	 * a relative speed of 0.006 gives 0.000036 > 0.000025.
	 */
	public static final double AT_SPEED_BOUNDARY = 0.005;
	public double gravity = 0;
	public ArrayList<Body> bodies = new ArrayList<Body>();
	
	public void tickRepeatedly(int iters, int msPerIter, Combat combat) {
		for (int i = 0; i < iters; i++) { tick(msPerIter, combat); }
	}
	
	/**
	 * Merges the groups of a and b, or creates or extends one, keeping each body's colliderGroup
	 * pointing at the shared list and the groups list holding one entry per group. Returns false
	 * only when both bodies are already in the same group, which is what lets tick3's loop end.
	 */
	private boolean addToColliderGroup(Body a, Body b, ArrayList<ArrayList<Body>> groups) {
		if (a.colliderGroup != null) {
			if (b.colliderGroup != null) {
				if (a.colliderGroup != b.colliderGroup) {
					// b's list is removed from groups before being absorbed, so the merged group
					// is not averaged twice in tick3.
					groups.remove(b.colliderGroup);
					a.colliderGroup.addAll(b.colliderGroup);
					for (Body body : b.colliderGroup) {
						body.colliderGroup = a.colliderGroup;
					}
					return true;
				}
				return false;
			} else {
				b.colliderGroup = a.colliderGroup;
				b.colliderGroup.add(b);
				return true;
			}
		} else {
			if (b.colliderGroup != null) {
				a.colliderGroup = b.colliderGroup;
				a.colliderGroup.add(a);
				return true;
			} else {
				ArrayList<Body> newGroup = new ArrayList<Body>();
				groups.add(newGroup);
				newGroup.add(a);
				newGroup.add(b);
				a.colliderGroup = newGroup;
				b.colliderGroup = newGroup;
				return true;
			}
		}
	}
	
	public void tick(int ms, Combat combat) {
		// After a removal both sz and i step back, so the body shifted into slot i is still
		// visited.
		for (int i = 0, sz = bodies.size(); i < sz; i++) {
			Body b = bodies.get(i);
			b.particlesTick(ms, combat);
			if (b.removeMe(combat)) {
				bodies.remove(i);
				sz--;
				i--;
			} else { if (b.getX() < -3200.0) {
				b.setxForce(b.getxForce() + b.getMass() * (-3200.0 - b.getX()) * 0.0001);
			} else if ((b.getX() + b.getBBWidth()) > 3200.0) {
				b.setxForce(b.getxForce() - b.getMass() * ((b.getX() + b.getBBWidth()) - 3200.0) * 0.0001);
			}}
		}
		tick2(ms, combat);
	}
	
	private void tick2(int ms, Combat combat) {
		for (Body b : bodies) {
			// Groups are rebuilt from nothing every tick by tick3.
			b.colliderGroup = null;
			
			if (b.isImmobile()) {
				// fixed object
				b.setxSpeed(0);
				b.setySpeed(0);
				b.oldX = b.getX();
				b.newX = b.getX();
				b.oldY = b.getY();
				b.newY = b.getY();
				b.postCollideXSpeed = 0;
				b.postCollideYSpeed = 0;
				b.groupXSpeed = 0;
				b.groupYSpeed = 0;
			} else {
				// Update speed.
				b.setxSpeed(b.getxSpeed() + b.getxForce() * ms / b.getMass());
				b.setySpeed(b.getySpeed() + b.getyForce() * ms / b.getMass());
				// Apply gravity.
				b.setySpeed(b.getySpeed() + gravity * ms);
				// Air friction.
				double airSlowdownX = b.getxSpeed() * b.getxSpeed() * b.horizontalAirFriction() * ms;
				if (b.getxSpeed() > 0) { b.setxSpeed(StrictMath.max(b.getxSpeed() - airSlowdownX, 0)); }
				if (b.getxSpeed() < 0) { b.setxSpeed(StrictMath.min(0, b.getxSpeed() + airSlowdownX)); }
				double airSlowdownY = b.getySpeed() * b.getySpeed() * b.verticalAirFriction() * ms;
				if (b.getySpeed() > 0) { b.setySpeed(StrictMath.max(b.getySpeed() - airSlowdownY, 0)); }
				if (b.getySpeed() < 0) { b.setySpeed(StrictMath.min(0, b.getySpeed() + airSlowdownY)); }
				// Calculate next position.
				b.oldX = b.getX();
				b.oldY = b.getY();
				b.newX = b.getX() + b.getxSpeed() * ms;
				b.newY = b.getY() + b.getySpeed() * ms;
				b.postCollideXSpeed = b.getxSpeed();
				b.postCollideYSpeed = b.getySpeed();
				b.groupXSpeed = b.getxSpeed();
				b.groupYSpeed = b.getySpeed();
			}
			// Forces are consumed each tick and must be re-applied before the next one; exerted
			// forces stay readable through the last* fields.
			b.setxForce(0);
			b.setyForce(0);
			b.lastExertedXForce = b.exertedXForce;
			b.lastExertedYForce = b.exertedYForce;
			b.exertedXForce = 0;
			b.exertedYForce = 0;
		}
		// Every ordered pair is checked at tentative positions, so doCollision runs once in each
		// direction and each visit sets only b1's post-collision speed; when b1 hits several
		// bodies, the last pair checked wins.
		for (Body b1 : bodies) {
			for (Body b2 : bodies) {
				if (b1 == b2) { continue; }
				b1.setX(b1.newX);
				b1.setY(b1.newY);
				b2.setX(b2.newX);
				b2.setY(b2.newY);
				if (Rect2D.intersects(
					b1.getX(), b1.getY(), b1.getBBWidth(), b1.getBBHeight(),
					b2.getX(), b2.getY(), b2.getBBWidth(), b2.getBBHeight())
				) {
					if (b1.collidesWith(b2) || b2.collidesWith(b1)) {
						double speedDeltaSquared =
							(b1.getxSpeed() - b2.getxSpeed()) * (b1.getxSpeed() - b2.getxSpeed())
								+ (b1.getySpeed() - b2.getySpeed()) * (b1.getySpeed() - b2.getySpeed());
						b1.doCollision(
							b2,
							speedDeltaSquared * (b1.getCollisionMass() + b2.getCollisionMass()),
							combat,
							(b1.isAtSpeed() || b2.isAtSpeed()) && (speedDeltaSquared > AT_SPEED_BOUNDARY * AT_SPEED_BOUNDARY)
						);
						if (!b1.isImmobile()) {
							if (b2.isImmobile()) {
								// Bouncing off an immobile body reverses speed scaled by both
								// elasticities; e.g. speed 2 with elasticities 0.5 and 0.5 becomes
								// -0.5.
								b1.postCollideXSpeed = b1.getxSpeed() * -1.0 * b1.elasticity() * b2.elasticity();
								b1.postCollideYSpeed = b1.getySpeed() * -1.0 * b1.elasticity() * b2.elasticity();
							} else {
								// One-dimensional restitution result per axis; e.g. equal masses
								// of 1, v1 = 2, v2 = 0 and elasticity 1 gives (1 * (0 - 2) + 2 +
								// 0) / 2 = 0, and b2 gets 2 on its own visit.
								b1.postCollideXSpeed = ((b1.elasticity() * b2.elasticity() * b2.getMass() * (b2.getxSpeed() - b1.getxSpeed())) + b1.getMass() * b1.getxSpeed() + b2.getMass() * b2.getxSpeed()) / (b1.getMass() + b2.getMass());
								b1.postCollideYSpeed = ((b1.elasticity() * b2.elasticity() * b2.getMass() * (b2.getySpeed() - b1.getySpeed())) + b1.getMass() * b1.getySpeed() + b2.getMass() * b2.getySpeed()) / (b1.getMass() + b2.getMass());
							}
							b1.groupXSpeed = b1.postCollideXSpeed;
							b1.groupYSpeed = b1.postCollideYSpeed;
						}
					}
				}
			}
		}
		tick3(ms, combat);
	}
	
	private void tick3(int ms, Combat combat) {
		// Repeats until a pass merges nothing; colliderGroups persists across passes, so groups
		// only grow.
		boolean newGroups = true;
		ArrayList<ArrayList<Body>> colliderGroups = new ArrayList<ArrayList<Body>>();
		while (newGroups) {
			newGroups = false;
			for (Body b : bodies) {
				if (b.isImmobile()) {
					// fixed object
					b.setX(b.oldX);
					b.setY(b.oldY);
				} else {
					b.setX(b.oldX + b.groupXSpeed * ms);
					b.setY(b.oldY + b.groupYSpeed * ms);
				}
			}
			for (Body b1 : bodies) {
				for (Body b2 : bodies) {
					if (b1 == b2) { continue; }
					// Pairs already in one group are skipped, so addToColliderGroup only sees
					// possible merges.
					if (b1.colliderGroup != null && b1.colliderGroup.contains(b2)) { continue; }
					if (Rect2D.intersects(
						b1.getX(), b1.getY(), b1.getBBWidth(), b1.getBBHeight(),
						b2.getX(), b2.getY(), b2.getBBWidth(), b2.getBBHeight())
					) {
						// Only b1's collidesWith is tested, but the reversed pair is also visited
						// with b2 in b1's place.
						if (b1.collidesWith(b2)) {
							newGroups |= addToColliderGroup(b1, b2, colliderGroups);
						}
					}
				}
			}
			for (ArrayList<Body> group : colliderGroups) {
				double xSpeed;
				double ySpeed;
				double sumOfXMomenta = 0;
				double sumOfYMomenta = 0;
				double sumOfMasses = 0;
				boolean immobile = false;
				for (Body b : group) {
					sumOfXMomenta += b.postCollideXSpeed * b.getMass();
					sumOfYMomenta += b.postCollideYSpeed * b.getMass();
					sumOfMasses += b.getMass();
					immobile |= b.isImmobile();
				}
				// Total momentum over total mass; e.g. masses 1 and 3 with x speeds 4 and 0 give
				// 1. A group holding an immobile body loses its vertical speed but keeps
				// horizontal.
				xSpeed = sumOfXMomenta / sumOfMasses; // inelastic collision
				ySpeed = immobile ? 0 : sumOfYMomenta / sumOfMasses;
				for (Body b : group) {
					b.groupXSpeed = xSpeed;
					b.groupYSpeed = ySpeed;
				}
			}
		}
		tick4(ms, combat);
	}
	
	private void tick4(int ms, Combat combat) {
		// Final commit: immobile bodies return to oldX/oldY, and the others move by their group
		// speed, which also becomes their new speed.
		for (Body b : bodies) {
			if (b.isImmobile()) {
				// fixed object
				b.setX(b.oldX);
				b.setY(b.oldY);
			} else {
				b.setX(b.oldX + b.groupXSpeed * ms);
				b.setY(b.oldY + b.groupYSpeed * ms);
				b.setxSpeed(b.groupXSpeed);
				b.setySpeed(b.groupYSpeed);
			}
		}
	}
	
	/**
	 * True when no overlapping pair has b1.collidesWith(b2); an empty or one-body list is always
	 * true.
	 */
	public boolean isClean() {
		for (Body b1 : bodies) {
			for (Body b2 : bodies) {
				if (b1 == b2) { continue; }
				if (Rect2D.intersects(
					b1.getX(), b1.getY(), b1.getBBWidth(), b1.getBBHeight(),
					b2.getX(), b2.getY(), b2.getBBWidth(), b2.getBBHeight())
				) {
					if (b1.collidesWith(b2)) {
						return false;
					}
				}
			}
		}
		return true;
	}
}

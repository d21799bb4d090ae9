package com.braveno.airships;

import java.util.ArrayList;

/**
 * Steps axis-aligned boxes in stages: integrate and resolve impacts, group touching bodies, then
 * commit. strictfp keeps results identical on every JVM.
 */
public strictfp class Physics {
	public double gravity = 0;
	public ArrayList<Body> bodies = new ArrayList<Body>();
	
	public void tickRepeatedly(int iters, int msPerIter, Combat combat) {
		for (int i = 0; i < iters; i++) {
			tick(msPerIter, combat);
		}
	}
	
	public static final double AT_SPEED_BOUNDARY = 0.005;
	
	/**
	 * Returns true only when membership changed, so tick3 knows to run another pass; false means
	 * both already share a group.
	 */
	private boolean addToColliderGroup(Body a, Body b, ArrayList<ArrayList<Body>> groups) {
		// Do nothing if both are already in the same group; otherwise merge the second group into the first.
		// Add everyone to the same group and return if one has a group and the other doesn't.
		// Make a new group and return if neither body has a group.
		if (a.colliderGroup != null) {
			if (b.colliderGroup != null) {
				if (a.colliderGroup != b.colliderGroup) {
					a.colliderGroup.addAll(b.colliderGroup);
					groups.remove(b.colliderGroup);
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
		} else if (b.colliderGroup != null) {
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
	
	public void tick(int ms, Combat combat) {
		// Tick particles, remove dead bodies and push bodies back from the edges of the world.
		int sz = bodies.size();
		// Bodies are removed in place, so sz and i step back and the body shifted into slot i is
		// not skipped.
		for (int i = 0; i < sz; i++) {
			Body b = bodies.get(i);
			b.particlesTick(ms, combat);
			if (b.removeMe(combat)) {
				bodies.remove(i);
				sz--;
				i--;
			} else if (b.getX() < -3200) {
				b.setxForce(b.getxForce() + b.getMass() * (-3200 - b.getX()) * 0.0001);
			} else if (b.getX() + b.getBBWidth() > 3200) {
				b.setxForce(b.getxForce() - b.getMass() * (b.getX() + b.getBBWidth() - 3200) * 0.0001);
			}
		}
		
		tick2(ms, combat);
	}
	
	private void tick2(int ms, Combat combat) {
		// Update speeds based on forces.
		for (Body b : bodies) {
			// Resetting from last physics loop
			b.colliderGroup = null;
			// Setting up collision detection
			if (b.isImmobile()) {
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
				// Force to acceleration.
				b.setxSpeed(b.getxSpeed() + b.getxForce() * ms / b.getMass());
				b.setySpeed(b.getySpeed() + b.getyForce() * ms / b.getMass());
				// Apply gravity.
				b.setySpeed(b.getySpeed() + gravity * ms);
				
				// Apply horizontal air friction
				double airSlowdownX = b.getxSpeed() * b.getxSpeed() * b.horizontalAirFriction(b.getxSpeed() > 0) * ms;
				if (b.getxSpeed() > 0) {
					b.setxSpeed(StrictMath.max(b.getxSpeed() - airSlowdownX, 0));
				}
				if (b.getxSpeed() < 0) {
					b.setxSpeed(StrictMath.min(0, b.getxSpeed() + airSlowdownX));
				}
				
				// Apply vertical air friction
				double airSlowdownY = b.getySpeed() * b.getySpeed() * b.verticalAirFriction(b.getySpeed() > 0) * ms;
				if (b.getySpeed() > 0) {
					b.setySpeed(StrictMath.max(b.getySpeed() - airSlowdownY, 0));
				}
				if (b.getySpeed() < 0) {
					b.setySpeed(StrictMath.min(0, b.getySpeed() + airSlowdownY));
				}
				
				// Set good default post-collision data
				b.oldX = b.getX();
				b.oldY = b.getY();
				b.newX = b.getX() + b.getxSpeed() * ms;
				b.newY = b.getY() + b.getySpeed() * ms;
				b.postCollideXSpeed = b.getxSpeed();
				b.postCollideYSpeed = b.getySpeed();
				b.groupXSpeed = b.getxSpeed();
				b.groupYSpeed = b.getySpeed();
			}
			// Reset add forces.
			b.setxForce(0);
			b.setyForce(0);
			b.lastExertedXForce = b.exertedXForce;
			b.lastExertedYForce = b.exertedYForce;
			b.exertedXForce = 0;
			b.exertedYForce = 0;
		}
		
		// Apply collisions
		for (Body b1 : bodies) {
			for (Body b2 : bodies) {
				if (b1 == b2) continue;
				// Each pair is tested at tentative positions in both orders, so each side writes
				// only its own post-collision speed.
				b1.setX(b1.newX);
				b1.setY(b1.newY);
				b2.setX(b2.newX);
				b2.setY(b2.newY);
				if (Rect2D.intersects(b1.getX(), b1.getY(), b1.getBBWidth(), b1.getBBHeight(), b2.getX(), b2.getY(), b2.getBBWidth(), b2.getBBHeight())) {
					if (b1.collidesWith(b2) || b2.collidesWith(b1)) {
						double speedDeltaSquared = (b1.getxSpeed() - b2.getxSpeed()) * (b1.getxSpeed() - b2.getxSpeed()) + (b1.getySpeed() - b2.getySpeed()) * (b1.getySpeed() - b2.getySpeed());
						// Impact strength is squared relative speed times summed collision mass;
						// 2.5e-05 is 0.005 squared, so the flag needs a relative speed above
						// 0.005.
						b1.doCollision(b2, speedDeltaSquared * (b1.getCollisionMass() + b2.getCollisionMass()), combat, (b1.isAtSpeed() || b2.isAtSpeed()) && speedDeltaSquared > 2.5e-05);
						if (!b1.isImmobile()) {
							if (b2.isImmobile()) {
								// If our partner is immobile, then our post-collision speed is just mirrored.
								b1.postCollideXSpeed = b1.getxSpeed() * -1 * b1.elasticity() * b2.elasticity();
								b1.postCollideYSpeed = b1.getySpeed() * -1 * b1.elasticity() * b2.elasticity();
							} else {
								// Momentum-conserving speed, plus the relative speed scaled by both elasticities and
								// the partner's mass, all divided by the combined mass.
								double frac = b1.elasticity() * b2.elasticity() * b2.getMass();
								b1.postCollideXSpeed = (frac * (b2.getxSpeed() - b1.getxSpeed()) + b1.getMass() * b1.getxSpeed() + b2.getMass() * b2.getxSpeed()) / (b1.getMass() + b2.getMass());
								b1.postCollideYSpeed = (frac * (b2.getySpeed() - b1.getySpeed()) + b1.getMass() * b1.getySpeed() + b2.getMass() * b2.getySpeed()) / (b1.getMass() + b2.getMass());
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
		// Passes repeat while a pass grew or merged a group; membership only grows, so the loop
		// ends.
		boolean newGroups = true;
		ArrayList<ArrayList<Body>> colliderGroups = new ArrayList<ArrayList<Body>>();
		
		// Collide them into collider groups, then give them the average of their other colliders' speeds.
		
		// When a collision is found, the bodies become part of a group.
		// Otherwise, each body is simply at its intended position.
		// This process is repeated until no more collisions occur.
		while (newGroups) {
			newGroups = false;
			
			// The bodies are reset to their previous positions and then moved according to their groups.
			for (Body b : bodies) {
				if (b.isImmobile()) {
					b.setX(b.oldX);
					b.setY(b.oldY);
				} else {
					b.setX(b.oldX + b.groupXSpeed * ms);
					b.setY(b.oldY + b.groupYSpeed * ms);
				}
			}
			
			// If bodies collide due to their new positions, they receive collider groups.
			// If two colliding bodies both are in groups, then they aggregate.
			for (Body b1 : bodies) {
				for (Body b2 : bodies) {
					if (b1 == b2 || (b1.colliderGroup != null && b1.colliderGroup.contains(b2))) continue;
					if (Rect2D.intersects(b1.getX(), b1.getY(), b1.getBBWidth(), b1.getBBHeight(), b2.getX(), b2.getY(), b2.getBBWidth(), b2.getBBHeight())) {
						if (b1.collidesWith(b2)) {
							newGroups |= addToColliderGroup(b1, b2, colliderGroups);
						}
					}
				}
			}
			
			// Once the collider groups are built, we calculate their new collisionless speeds.
			for (ArrayList<Body> group : colliderGroups) {
				double sumOfXMomenta = 0;
				double sumOfYMomenta = 0;
				double sumOfMasses = 0;
				boolean immobile = false;
				
				for (Body b : group) {
					// This is a mass-weighted mean, so masses 1 and 3 at speeds 4 and 0 give 1. An
					// immobile member adds mass but no momentum, and it zeroes only the vertical
					// speed.
					sumOfXMomenta += b.postCollideXSpeed * b.getMass();
					sumOfYMomenta += b.postCollideYSpeed * b.getMass();
					sumOfMasses += b.getMass();
					immobile |= b.isImmobile();
				}
				
				double groupXSpeed = sumOfXMomenta / sumOfMasses;
				double groupYSpeed = immobile ? 0 : sumOfYMomenta / sumOfMasses;
				
				for (Body b : group) {
					b.groupXSpeed = groupXSpeed;
					b.groupYSpeed = groupYSpeed;
				}
			}
		}
		
		tick4(ms, combat);
	}
	
	private void tick4(int ms, Combat combat) {
		// Commits the last group positions; immobile bodies return to where they started.
		for (Body b : bodies) {
			if (b.isImmobile()) {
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
	
	public boolean isClean() {
		for (Body b1 : bodies) {
			for (Body b2 : bodies) {
				if (b1 == b2) continue;
				if (Rect2D.intersects(b1.getX(), b1.getY(), b1.getBBWidth(), b1.getBBHeight(), b2.getX(), b2.getY(), b2.getBBWidth(), b2.getBBHeight())) {
					if (b1.collidesWith(b2)) {
						return false;
					}
				}
			}
		}
		return true;
	}
}

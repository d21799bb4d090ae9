/*
 * Models a wheel as a massless-looking circular physics body attached to a ship module: its
 * bounding box is a 2r square whose top-left is (x, y), so the centre is at (x + r, y + r). It
 * takes mass and elasticity from the owning ship, has no air friction, and disappears once the
 * ship leaves the physics world or drops the module. Collisions against ships and land formations
 * are delegated to those classes.
 */
package com.braveno.airships;

public strictfp class WheelBody extends Body {
	public Wheel wheel;
	public double r;
	
	public WheelBody(Wheel wheel, double x, double y, double r) {
		this.wheel = wheel;
		setX(x);
		setY(y);
		this.r = r;
	}

	/**
	 * One hundredth of the ship's value, never below 10: ship mass 5000 gives 50, mass 500 gives
	 * 10.
	 */
	@Override public int getCollisionMass() { return StrictMath.max(wheel.m.ship.getCollisionMass() / 100, 10); }
	@Override public int getMass() { return StrictMath.max(wheel.m.ship.getMass() / 100, 10); }

	@Override
	public boolean isImmobile() { return false; }
	
	@Override
	public boolean removeMe(Combat c) {
		return !c.physics.bodies.contains(wheel.m.ship) || !wheel.m.ship.modules.contains(wheel.m);
	}

	@Override public double elasticity() { return wheel.m.ship.elasticity(); }
	@Override public double horizontalAirFriction(boolean posX) { return 0; }
	@Override public double verticalAirFriction(boolean posY) { return 0; }
	/**
	 * Reports a hit only when at least one corner of the rectangle lies inside or on the circle;
	 * each test compares squared distances with r squared.
	 */
	public boolean intersectsWithRect(double rX, double rY, double rW, double rH) {
		double centerX = getX() + r;
		double centerY = getY() + r;
		if ((rX - centerX) * (rX - centerX) + (rY - centerY) * (rY - centerY) <= r * r) return true;
		if ((rX + rW - centerX) * (rX + rW - centerX) + (rY - centerY) * (rY - centerY) <= r * r) return true;
		if ((rX + rW - centerX) * (rX + rW - centerX) + (rY + rH - centerY) * (rY + rH - centerY) <= r * r) return true;
		if ((rX - centerX) * (rX - centerX) + (rY + rH - centerY) * (rY + rH - centerY) <= r * r) return true;
		return false;
	}
	@Override
	public boolean collidesWith(PhysicsRect b2) {
		// A wheel never collides with its own ship, nor with other wheels or feet.
		if (b2 == wheel.m.ship) return false;
		if (b2 instanceof Airship) {
			return ((Airship) b2).collidesWith(this);
		}
		if (b2 instanceof LandFormation) {
			return ((LandFormation) b2).collidesWith(this);
		}
		if (b2 instanceof WheelBody || b2 instanceof Foot) { return false; }
		return intersectsWithRect(b2.getX(), b2.getY(), b2.getBBWidth(), b2.getBBHeight());
	}
	@Override public void doCollision(Body b2, double hitEnergy, Combat combat, boolean atSpeed) {}
	@Override public double getBBWidth() { return r * 2; }
	@Override public double getBBHeight() { return r * 2; }
	
	@Override public boolean isAtSpeed() { return true; }

	@Override
	public boolean canParticleStick(double px, double py) { return false; }
}

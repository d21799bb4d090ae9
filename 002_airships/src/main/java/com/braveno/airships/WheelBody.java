/*
 * A circular physics body for a wheel that takes its behaviour from the ship reached through
 * wheel.m. Its mass and collision mass are one hundredth of that ship's, never below 10, and its
 * elasticity is the ship's. It has no air friction and does nothing when hit. It is removed once
 * that ship leaves the physics body list or no longer holds wheel.m. Collisions skip its own ship,
 * hand airships and land formations to their own tests, ignore other wheels and feet, and test any
 * other body's box corners against the circle.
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

	@Override
	public int getCollisionMass() {
		// Integer division comes before the floor, so a ship collision mass of 2500 gives 25,
		// while 500 gives 5 and is raised to 10.
		return StrictMath.max(wheel.m.ship.getCollisionMass() / 100, 10);
	}

	@Override
	public int getMass() {
		return StrictMath.max(wheel.m.ship.getMass() / 100, 10);
	}

	@Override
	public boolean isImmobile() {
		return false;
	}

	@Override
	public boolean removeMe(Combat c) {
		// The wheel outlives neither its ship's place in combat physics nor wheel.m's place in
		// that ship's module list.
		return !c.physics.bodies.contains(wheel.m.ship) || !wheel.m.ship.modules.contains(wheel.m);
	}

	@Override
	public double elasticity() {
		return wheel.m.ship.elasticity();
	}

	@Override
	public double horizontalAirFriction(boolean posX) {
		return 0;
	}

	@Override
	public double verticalAirFriction(boolean posY) {
		return 0;
	}

	/**
	 * The x and y position is the top-left of the bounding square, so the centre sits r further on
	 * each axis. Only the four rectangle corners are tested. For example, with the body at (0,0)
	 * and r=5 the centre is (5,5), and the rectangle (8,8,10,10) hits because corner (8,8) gives
	 * 9+9=18, which is at most 25.
	 */
	public boolean intersectsWithRect(double r_x, double r_y, double r_w, double r_h) {
		double center_x = getX() + r;
		double center_y = getY() + r;
		if (((r_x - center_x) * (r_x - center_x) + (r_y - center_y) * (r_y - center_y)) <= r * r) return true;
		if (((r_x + r_w - center_x) * (r_x + r_w - center_x) + (r_y - center_y) * (r_y - center_y)) <= r * r) return true;
		if (((r_x + r_w - center_x) * (r_x + r_w - center_x) + (r_y + r_h - center_y) * (r_y + r_h - center_y)) <= r * r) return true;
		if (((r_x - center_x) * (r_x - center_x) + (r_y + r_h - center_y) * (r_y + r_h - center_y)) <= r * r) return true;
		return false;
	}

	@Override
	public boolean collidesWith(PhysicsRect b2) {
		// The order matters: the own-ship check runs first so a wheel never collides with its
		// ship, even though that ship is an Airship.
		if (b2 == wheel.m.ship) return false;
		if (b2 instanceof Airship) return ((Airship) b2).collidesWith(this);
		if (b2 instanceof LandFormation) return ((LandFormation) b2).collidesWith(this);
		if (b2 instanceof WheelBody || b2 instanceof Foot) return false;
		return intersectsWithRect(b2.getX(), b2.getY(), b2.getBBWidth(), b2.getBBHeight());
	}

	@Override
	public void doCollision(Body b2, double hitEnergy, Combat combat, boolean atSpeed) {
	}

	@Override
	public double getBBWidth() {
		return r * 2;
	}

	@Override
	public double getBBHeight() {
		return r * 2;
	}

	@Override
	public boolean canParticleStick(double px, double py) {
		return false;
	}

	@Override
	public boolean isAtSpeed() {
		return true;
	}
}

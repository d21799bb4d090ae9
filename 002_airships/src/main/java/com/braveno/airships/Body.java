package com.braveno.airships;

import java.util.*;

/** Something the combat physics moves and collides: ships, land formations, wheels and feet. */
public abstract strictfp class Body implements PhysicsRect {
	public ArrayList<Body> colliderGroup = new ArrayList<>();
	public int exertedXForce;
	public int exertedYForce;
	public double groupXSpeed;
	public double groupYSpeed;
	public int lastExertedXForce;
	public int lastExertedYForce;
	public double newX;
	public double newY;
	public double oldX;
	public double oldY;
	public double postCollideXSpeed;
	public double postCollideYSpeed;
	public double x;
	public double y;
	public double xSpeed;
	public double ySpeed;
	public double xForce;
	public double yForce;
	public ArrayList<Particle> stuckParticles = new ArrayList<>();

	public abstract boolean canParticleStick(double v1, double v2);
	public abstract boolean collidesWith(PhysicsRect physicsRect);
	public abstract void doCollision(Body body, double v, Combat combat, boolean b);
	public abstract double elasticity();
	public abstract double getBBHeight();
	public abstract double getBBWidth();
	public abstract int getCollisionMass();
	public abstract int getMass();

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getxForce() {
		return xForce;
	}

	public double getxSpeed() {
		return xSpeed;
	}

	public double getyForce() {
		return yForce;
	}

	public double getySpeed() {
		return ySpeed;
	}

	public abstract double horizontalAirFriction(boolean b);
	public abstract boolean isAtSpeed();
	public abstract boolean isImmobile();

	/** Ages the particles stuck to the body and drops those that have lived their span. */
	public void particlesTick(int ms, Combat combat) {
		for (int i = stuckParticles.size() - 1; i >= 0; i--) {
			Particle p = stuckParticles.get(i);
			p.life += ms;
			if (p.life >= p.lifespan) { stuckParticles.remove(i); }
		}
	}

	public abstract boolean removeMe(Combat combat);

	/** Drops the stuck particles (kept relative to the body's origin) that no longer lie on a solid part of it. */
	public void removeUnstuckParticles() {
		for (int i = stuckParticles.size() - 1; i >= 0; i--) {
			Particle p = stuckParticles.get(i);
			if (!canParticleStick(getX() + p.x, getY() + p.y)) {
				stuckParticles.remove(i);
			}
		}
	}

	public void setX(double v) {
		this.x = v;
	}

	public void setY(double v) {
		this.y = v;
	}

	public void setxForce(double v) {
		this.xForce = v;
	}

	public void setxSpeed(double v) {
		this.xSpeed = v;
	}

	public void setyForce(double v) {
		this.yForce = v;
	}

	public void setySpeed(double v) {
		this.ySpeed = v;
	}

	public abstract double verticalAirFriction(boolean b);

	/** The friction against the current direction of travel. */
	public double horizontalAirFriction() {
		return horizontalAirFriction(getxSpeed() > 0);
	}

	public double verticalAirFriction() {
		return verticalAirFriction(getySpeed() > 0);
	}
}

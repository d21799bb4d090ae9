/*
 * A foot body attached to an airship leg takes part in physics collisions only while lowered, and
 * it is never tested against its own ship. Its masses and elasticity come from the owning ship,
 * and it is removed once that ship or the leg's module leaves the simulation. Lowered is the
 * isDown flag, and the stomping state is the hasStomped counter.
 */
package com.braveno.airships;

public strictfp class Foot extends Body {
    public Leg leg;
    public double w;
    public double h;
    public boolean isDown;
    public int hasStomped;

    public Foot(Leg leg, double x, double y, double w, double h) {
        this.leg = leg;
        setX(x);
        setY(y);
        this.w = w;
        this.h = h;
    }

    @Override public int getCollisionMass() {
        // Integer division with a floor of 10: a ship mass of 400 gives 50, and 40 gives 5, which
        // is raised to 10.
        return StrictMath.max(leg.module.ship.getCollisionMass() / 8, 10);
    }

    @Override public int getMass() {
        return StrictMath.max(leg.module.ship.getMass() / 8, 10);
    }

    @Override public boolean isImmobile() {
        return false;
    }

    @Override public boolean removeMe(Combat c) {
        // The foot is removed when its ship is gone from the physics bodies or the leg's module
        // has been detached from the ship.
        return !c.physics.bodies.contains(leg.module.ship) || !leg.module.ship.modules.contains(leg.module);
    }

    @Override public double elasticity() {
        return leg.module.ship.elasticity();
    }

    @Override public double horizontalAirFriction(boolean posX) {
        return 0;
    }

    @Override public double verticalAirFriction(boolean posY) {
        return 0;
    }

    @Override public boolean collidesWith(PhysicsRect other) {
        // A raised foot collides with nothing, and a foot never collides with its own ship.
        if (!isDown || other == leg.module.ship) { return false; }

        if (other instanceof Airship) {
            return ((Airship) other).collidesWith(this);
        } else if (other instanceof LandFormation) {
            return ((LandFormation) other).collidesWith(this);
        } else if (other instanceof WheelBody || other instanceof Foot) {
            return false;
        } else {
            // Wheels and other feet are skipped above; everything else uses a plain bounding-box
            // overlap.
            return Rect2D.intersects(
                getX(), getY(), w, h,
                other.getX(), other.getY(), other.getBBWidth(), other.getBBHeight());
        }
    }

    @Override public void doCollision(Body other, double hitEnergy, Combat combat, boolean atSpeed) { }

    @Override public double getBBWidth() {
        return w;
    }

    @Override public double getBBHeight() {
        return h;
    }

    @Override public boolean canParticleStick(double px, double py) {
        // The sticky zone is bottom-aligned and at least 40% of the foot sprite's height: with
        // h=10 and srcHeight=50 it spans y-10 to y+10.
        return Rect2D.contains(
            this.getX(),
            this.getY() + this.getBBHeight() - StrictMath.max(getBBHeight(), leg.spec.foot.srcHeight * 0.4),
            this.w,
            StrictMath.max(getBBHeight(), leg.spec.foot.srcHeight * 0.4),
            px, py);
    }

    @Override public boolean isAtSpeed() {
        return isDown && hasStomped > 0;
    }
}

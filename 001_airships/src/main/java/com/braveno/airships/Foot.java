/*
 * Physics body for the foot at the end of a ship's leg. Its box comes from its own width and
 * height, while mass, elasticity and lifetime come from the owning ship. It collides only while
 * down.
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
    
    @Override
    public int getCollisionMass() {
        // An eighth of the ship's collision mass, at least 10: ship mass 400 gives 50, and ship
        // mass 40 gives 10.
        return StrictMath.max(leg.module.ship.getCollisionMass() / 8, 10);
    }

    @Override
    public int getMass() {
        return StrictMath.max(leg.module.ship.getMass() / 8, 10);
    }

    @Override
    public boolean isImmobile() {
        return false;
    }

    @Override
    public boolean removeMe(Combat c) {
        // The foot goes once its ship leaves the physics bodies or the leg's module is no longer
        // on the ship.
        return !c.physics.bodies.contains(leg.module.ship) || !leg.module.ship.modules.contains(leg.module);
    }

    @Override
    public double elasticity() {
        return leg.module.ship.elasticity();
    }

    @Override
    public double horizontalAirFriction(boolean posX) {
        return 0;
    }

    @Override
    public double verticalAirFriction(boolean posY) {
        return 0;
    }

    @Override
    public boolean collidesWith(PhysicsRect b2) {
        // A raised foot never collides, and a foot never collides with its own ship. Airships and
        // land formations decide for themselves, wheels and other feet are skipped, and anything
        // else uses a bounding-box overlap.
        if (isDown && b2 != leg.module.ship) {
            if (b2 instanceof Airship) {
                return ((Airship) b2).collidesWith(this);
            }
            if (b2 instanceof LandFormation) {
                return ((LandFormation) b2).collidesWith(this);
            }
            if (b2 instanceof WheelBody || (b2 instanceof Foot)) {
                return false;
            }
            return Rect2D.intersects(getX(), getY(), w, h, b2.getX(), b2.getY(), b2.getBBWidth(), b2.getBBHeight());
        }
        return false;
    }

    @Override
    public void doCollision(Body b2, double hitEnergy, Combat combat, boolean atSpeed) {
    }

    @Override
    public double getBBWidth() {
        return w;
    }

    @Override
    public double getBBHeight() {
        return h;
    }
    
    @Override
    public boolean canParticleStick(double px, double py) {
        // Particles stick only in a strip at the foot's bottom. The strip's height is the larger
        // of the box height and 40% of the foot image height.
        return Rect2D.contains(
                getX(), getY() + getBBHeight() - StrictMath.max(getBBHeight(), leg.spec.foot.srcHeight * 0.4),
                w,
                StrictMath.max(getBBHeight(), leg.spec.foot.srcHeight * 0.4),
                px, py);
    }

    @Override
    public boolean isAtSpeed() {
        // Counts as moving at speed only while down with a positive stomp count.
        return isDown && hasStomped > 0;
    }
}

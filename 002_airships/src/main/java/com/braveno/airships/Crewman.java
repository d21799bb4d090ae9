package com.braveno.airships;

/** A crew member or troop in combat. */
public strictfp class Crewman implements PhysicsRect {
	public CrewAnimator anim;
	public Body attachedTo;
	public Tile currentTile;
	public double dx;
	public double dy;
	public double hookDist;
	public boolean hookLaunched;
	public double hookProgress;
	public City hookSource;
	public LandFormationTool.LFTarget hookTarget;
	public Body hookTargetBody;
	public GridRef hookedGR;
	public int hp;
	public Module.StaffJob job;
	public Tile movingTowards;
	public double msSinceMoved;
	public double mvDx;
	public double mvDy;
	public String shout;
	public double shoutH;
	public int shoutMs;
	public double shoutOriginX;
	public double shoutOriginY;
	public double shoutW;
	public double shoutX;
	public int shoutY;
	public boolean standing;
	public CrewType type;

	public boolean active() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public boolean alive() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void doShoutExplicitString(Object obj) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public double getBBHeight() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public double getBBWidth() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public double getX() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public double getY() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public Object hit(Shot shot, Combat combat, boolean b) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public boolean ignores(Body body) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void setX(double v) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void setY(double v) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public double speed(Tile tile) {
		throw new UnsupportedOperationException("missing: combat");
	}
}

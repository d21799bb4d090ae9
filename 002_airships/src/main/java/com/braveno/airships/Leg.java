package com.braveno.airships;

import java.util.*;

/**
 * A leg of a walking ship: hip on its module, knee, and a foot planted on the ground. Both limbs are upperLimbLength
 * long. While the ship moves, the leg whose turn it is lifts its foot once the hip has left it behind and sets it down
 * ahead; a planted leg bent more than standing height pushes the ship up.
 */
public strictfp class Leg {
	/** Hip-to-foot height a standing leg keeps, as a share of its full length. */
	public static final double STANDING = 0.85;
	public static final int STEP_MS = 400;
	public boolean isDown;
	public double lowerRotation;
	public Module module;
	public Leg.Spec spec;
	public double upperRotation;
	/** The foot in the combat physics. */
	public Foot foot;
	/** Where the ankle is, in the world. */
	public double footX, footY;
	private double fromX, fromY, toX, toY;
	private int stepMs = -1;

	public Leg(Leg.Spec spec, Module module) {
		this.spec = spec;
		this.module = module;
		foot = new Foot(this, 0, 0, spec.foot.srcWidth, StrictMath.max(4, spec.foot.srcHeight * 0.4));
	}

	private double length() {
		return spec.upperLimbLength * 2;
	}

	private double hipX() {
		Airship s = module.ship;
		double mx = s.getX() + s.gridXToWorldX(module.x, module.type.getW()) * 16;
		return s.flipped ? mx + (module.type.getW() - spec.xOffset) * 16 : mx + spec.xOffset * 16;
	}

	private double hipY() {
		return module.ship.getY() + (module.y + spec.yOffset) * 16;
	}

	/** The world y of the nearest ground below x, y, or NaN. */
	private static double groundBelow(double x, double y, List<LandFormation> lfs) {
		double d = Double.MAX_VALUE;
		for (LandFormation lf : lfs) {
			if (lf != null) { d = StrictMath.min(d, Spring.lengthTo(lf, x, y)); }
		}
		return d >= 1000 * 1000 ? Double.NaN : y + d;
	}

	/** Plants the foot under the hip on ground or floaters in reach, or lets the leg hang. */
	public void reset(LandFormation ground, ArrayList<LandFormation> floaters) {
		ArrayList<LandFormation> lfs = new ArrayList<>(floaters);
		lfs.add(ground);
		double hx = hipX(), hy = hipY();
		double gy = groundBelow(hx, hy, lfs);
		footX = hx;
		isDown = !Double.isNaN(gy) && gy - hy <= length();
		footY = isDown ? gy : hy + length() * STANDING;
		stepMs = -1;
		place();
	}

	/**
	 * Moves the leg by ms over ground and floaters. mayStep: it is this leg's turn to step; alive: its module is intact
	 * (else it hangs limp). Returns true when a step ends with the foot set down.
	 */
	public boolean tick(int ms, LandFormation ground, ArrayList<LandFormation> floaters, boolean mayStep, Combat combat, boolean alive, boolean onViewingSide) {
		ArrayList<LandFormation> lfs = new ArrayList<>(floaters);
		lfs.add(ground);
		double hx = hipX(), hy = hipY();
		boolean stepped = false;
		foot.hasStomped = 0;
		if (!alive) {
			isDown = false;
			stepMs = -1;
			footY = StrictMath.min(footY + ms * 0.2, hy + length());
			footX += (hx - footX) * StrictMath.min(1, ms * 0.005);
		} else if (stepMs >= 0) {
			stepMs += ms;
			double p = StrictMath.min(1, stepMs / (double) STEP_MS);
			footX = fromX + (toX - fromX) * p;
			footY = fromY + (toY - fromY) * p - StrictMath.sin(p * StrictMath.PI) * length() * 0.25;
			if (p >= 1) {
				stepMs = -1;
				isDown = toY - hy <= length();
				if (isDown) { foot.hasStomped = 1; }
				stepped = true;
			}
		} else {
			double stride = length() * 0.5;
			double dist = StrictMath.sqrt((footX - hx) * (footX - hx) + (footY - hy) * (footY - hy));
			if (mayStep && (StrictMath.abs(footX - hx) > stride || dist > length() * 0.98 || !isDown)) {
				double dir = StrictMath.signum(module.ship.getxSpeed());
				toX = hx + dir * stride * 0.8;
				double gy = groundBelow(toX, hy, lfs);
				toY = !Double.isNaN(gy) && gy - hy <= length() ? gy : hy + length() * STANDING;
				fromX = footX;
				fromY = footY;
				stepMs = 0;
				isDown = false;
			}
		}
		if (isDown && alive) {
			Airship s = module.ship;
			double squeeze = length() * STANDING - (footY - hy);
			if (squeeze > 0) {
				s.setyForce(s.getyForce() - squeeze * s.getMass() * 0.0005);
				s.setySpeed(s.getySpeed() * StrictMath.pow(0.995, ms));
			}
		}
		place();
		return stepped;
	}

	/** Bends the knee forwards so the limbs reach from hip to foot (the foot is pulled in if out of reach), and moves the foot's body there. */
	private void place() {
		double hx = hipX(), hy = hipY();
		double dx = footX - hx, dy = footY - hy;
		double d = StrictMath.sqrt(dx * dx + dy * dy);
		if (d > length()) {
			footX = hx + dx / d * length();
			footY = hy + dy / d * length();
			d = length();
		}
		double a = StrictMath.acos(StrictMath.min(1, d / length()));
		double theta = StrictMath.atan2(dy, dx);
		upperRotation = theta + (module.ship.flipped ? a : -a);
		double kx = hx + StrictMath.cos(upperRotation) * spec.upperLimbLength, ky = hy + StrictMath.sin(upperRotation) * spec.upperLimbLength;
		lowerRotation = StrictMath.atan2(footY - ky, footX - kx);
		foot.isDown = isDown;
		foot.setX(footX - foot.w / 2);
		foot.setY(footY + spec.foot.srcHeight / 2.0 - foot.h);
		foot.setxSpeed(module.ship.getxSpeed());
		foot.setySpeed(module.ship.getySpeed());
	}

	/** The description of a leg, from its module type: hip at xOffset, yOffset tiles in the module. */
	public static strictfp class Spec {
		public Appearance foot;
		public Appearance lowerLeg;
		public ArrayList<ModuleType.FragmentImg> lowerLegFrag = new ArrayList<>();
		public Appearance upperLeg;
		public ArrayList<ModuleType.FragmentImg> upperLegFrag = new ArrayList<>();
		public double upperLimbLength;
		public int xOffset;
		public int yOffset;
	}
}

package com.braveno.airships;

import java.util.*;

/** A wheel of a landship: hangs a little below its module until it meets the ground, and turns as the ship rolls. */
public strictfp class Wheel {
	public Module m;
	public double phase;
	public Wheel.Spec spec;
	/** How far the wheel's centre sits below the bottom of its module, in pixels. */
	public double yOffset;
	/** The wheel in the combat physics, so that it can run troops over. */
	public WheelBody body;

	public Wheel(Wheel.Spec spec, Module m) {
		this.spec = spec;
		this.m = m;
		body = new WheelBody(this, 0, 0, spec.radius);
	}

	/**
	 * mx, my: the world position of the module's left and bottom edges. The wheel drops up to half its radius below
	 * the module while the ground (land or another ship) is further away, and rests at the bottom edge otherwise.
	 */
	public void calcYOffset(double mx, double my, Combat combat) {
		double cx = mx + spec.xOffset * 16;
		double dist = Double.MAX_VALUE;
		for (LandFormation lf : combat.landFormations) {
			dist = StrictMath.min(dist, Spring.lengthTo(lf, cx, my));
		}
		for (Combat.Side s : combat.sides) {
			for (Airship a : s.ships) {
				if (a != m.ship) { dist = StrictMath.min(dist, Spring.lengthTo(a, cx, my)); }
			}
		}
		yOffset = StrictMath.max(0, StrictMath.min(spec.radius * 0.5, dist - spec.radius));
	}

	/** Puts the wheel's body around the wheel, for a module whose left and bottom edges are at mx, my. */
	public void setBodyPosition(double mx, double my) {
		body.setX(mx + spec.xOffset * 16 - spec.radius);
		body.setY(my + yOffset - spec.radius);
		body.setxSpeed(m.ship.getxSpeed());
		body.setySpeed(m.ship.getySpeed());
	}

	/** The description of a wheel, from its module type: centre xOffset tiles from the module's left edge. */
	public static strictfp class Spec {
		public Appearance lowerLink;
		public ArrayList<ModuleType.FragmentImg> lowerLinkFrag = new ArrayList<>();
		public double radius;
		public double segmentStride;
		public Appearance upperLink;
		public ArrayList<ModuleType.FragmentImg> upperLinkFrag = new ArrayList<>();
		public Appearance wheel;
		public ArrayList<ModuleType.FragmentImg> wheelFrag = new ArrayList<>();
		public int xOffset;
	}
}

package com.braveno.airships;

import java.util.*;

/** A wheel of a landship. */
public strictfp class Wheel {
	public Module m;
	public double phase;
	public Wheel.Spec spec;
	public double yOffset;

	public Wheel(Wheel.Spec spec, Module m) {
		this.spec = spec;
		this.m = m;
	}

	public void calcYOffset(double v1, double v2, Combat combat) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void setBodyPosition(double v1, double v2) {
		throw new UnsupportedOperationException("missing: ship");
	}

	/** The description of a wheel, from its module type. */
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

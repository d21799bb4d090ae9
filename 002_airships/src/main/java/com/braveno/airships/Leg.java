package com.braveno.airships;

import java.util.*;

/** A leg of a walking ship. */
public strictfp class Leg {
	public boolean isDown;
	public double lowerRotation;
	public Module module;
	public Leg.Spec spec;
	public double upperRotation;

	public Leg(Leg.Spec spec, Module module) {
		this.spec = spec;
		this.module = module;
	}

	public void reset(LandFormation lf, ArrayList<LandFormation> arrayList) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public boolean tick(int i, Object obj, ArrayList<LandFormation> arrayList, boolean b1, Combat combat, boolean b2, boolean b3) {
		throw new UnsupportedOperationException("missing: ship");
	}

	/** The description of a leg, from its module type. */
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

package com.braveno.airships;

import java.util.*;
import org.json.*;

/** A kind of background bird, loaded from the data files. */
public strictfp class BirdType extends Loadable {
	public Bird.Behavior behavior;
	public Appearance down;
	public Appearance left;
	public double maxSpeed;
	public Appearance right;

	public BirdType(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: ship");
	}

	public static BirdType ofName(String s) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public void spawn(ArrayList<Bird> birds, double minX, double minY, double maxX, double maxY) {
		throw new UnsupportedOperationException("missing: ship");
	}
}

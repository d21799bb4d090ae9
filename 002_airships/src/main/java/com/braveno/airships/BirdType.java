package com.braveno.airships;

import java.util.*;
import org.json.*;

/**
 * A kind of background bird, loaded from the data files. Keys: name, maxSpeed (px per s), left,
 * right, down (Appearances), behavior ("boid", "flyAcross", or "circle" with optional circleW,
 * circleH, upDownH, circlePeriod, upDownPeriod), spawner ({"type": "flock", min, max, flockDist,
 * targetH?} or {"type": "v", minY, maxY, xSpawn}).
 */
public strictfp class BirdType extends Loadable {
	public Bird.Behavior behavior;
	public Appearance down;
	public Appearance left;
	public double maxSpeed;
	public Appearance right;
	public final Bird.Spawner spawner;

	public BirdType(JSONObject o) {
		super(o.getString("name"));
		maxSpeed = o.getDouble("maxSpeed");
		left = new Appearance(o.getJSONObject("left"));
		right = new Appearance(o.getJSONObject("right"));
		down = new Appearance(o.getJSONObject("down"));
		String b = o.getString("behavior");
		if (b.equals("boid")) {
			behavior = new Bird.Boid();
		} else if (b.equals("circle")) {
			Bird.Circle c = new Bird.Circle();
			behavior = new Bird.Circle(o.optDouble("circleW", c.circleW), o.optDouble("circleH", c.circleH), o.optInt("upDownH", c.upDownH), o.optInt("circlePeriod", c.circlePeriod), o.optInt("upDownPeriod", c.upDownPeriod));
		} else if (b.equals("flyAcross")) {
			behavior = new Bird.FlyAcross();
		} else {
			throw new JSONException("Unknown bird behavior " + b);
		}
		JSONObject s = o.getJSONObject("spawner");
		if (s.getString("type").equals("v")) {
			spawner = new Bird.VSpawner(s.getDouble("minY"), s.getDouble("maxY"), s.getDouble("xSpawn"));
		} else if (s.has("targetH")) {
			spawner = new Bird.FlockSpawner(s.getInt("min"), s.getInt("max"), s.getInt("flockDist"), s.getInt("targetH"));
		} else {
			spawner = new Bird.FlockSpawner(s.getInt("min"), s.getInt("max"), s.getInt("flockDist"));
		}
	}

	public static BirdType ofName(String s) {
		return Loadable.ofName(BirdType.class, s);
	}

	/** Adds a group of these birds, as the type's spawner places them, within the bounds. */
	public void spawn(ArrayList<Bird> birds, double minX, double minY, double maxX, double maxY) {
		spawner.spawn(birds, this, minX, minY, maxX, maxY);
	}
}

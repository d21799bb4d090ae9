package com.braveno.airships;

import java.util.*;
import org.json.*;

/**
 * A fleet of ships on the strategic map. It is either stationed at a location or on its way to a
 * destination along a path (usingRoad: roads for a fleet with ground ships, a straight line for one
 * that can fly), or chasing another fleet (interceptTarget). x, y is its position in map tiles;
 * progress and transitDistance() count the way in UNITS_PER_TILE parts of a tile. Anchored ships stay
 * in their city when the fleet is sent off.
 */
public strictfp class Fleet {
	public static final int UNITS_PER_TILE = 100;
	/** Map speed (units per ms) per unit of a ship's combat speed (px per ms). */
	public static final double SPEED_MULT = 4;
	/** The speed of a ship that cannot move by itself (units per ms). */
	public static final double MIN_SPEED = 0.2;

	public ArrayList<Airship> actives = new ArrayList<>();
	public ArrayList<String> anchoredIDs = new ArrayList<>();
	public MapLocation destination;
	public boolean fleeDestinationNeeded;
	public int id;
	public Fleet interceptTarget;
	public MapLocation location;
	public int progress;
	public ArrayList<Airship> reserve = new ArrayList<>();
	public Road usingRoad;
	public double x, y;
	/** While intercepting: the way still to go when it was last measured. */
	private int interceptRemaining;
	private transient int pathLength = -1;
	private transient final HashMap<MapLocation, Road> pathCache = new HashMap<MapLocation, Road>();
	private transient int pathCacheX = -1, pathCacheY = -1;

	/** A new, empty fleet stationed at loc. */
	public Fleet(MapLocation loc, WorldMap m) {
		id = m.fleetIDCounter++;
		location = loc;
		x = loc.x;
		y = loc.y;
	}

	/** A copy of f (same place, way and ships) with a new id. */
	public Fleet(Fleet f, WorldMap m) {
		id = m.fleetIDCounter++;
		actives.addAll(f.actives);
		reserve.addAll(f.reserve);
		anchoredIDs.addAll(f.anchoredIDs);
		destination = f.destination;
		location = f.location;
		interceptTarget = f.interceptTarget;
		fleeDestinationNeeded = f.fleeDestinationNeeded;
		progress = f.progress;
		usingRoad = f.usingRoad;
		interceptRemaining = f.interceptRemaining;
		x = f.x;
		y = f.y;
	}

	/** Reads the ships and state; the location, destination and target are linked by finish. */
	public Fleet(JSONObject o, WorldMap m, InPipe ip) {
		id = o.getInt("id");
		x = o.getDouble("x");
		y = o.getDouble("y");
		progress = o.optInt("progress", 0);
		interceptRemaining = o.optInt("interceptRemaining", 0);
		fleeDestinationNeeded = o.optBoolean("fleeDestinationNeeded", false);
		if (o.has("road")) { usingRoad = new Road(o.getJSONObject("road")); }
		JSONArray a = o.getJSONArray("anchoredIDs");
		for (int i = 0; i < a.length(); i++) { anchoredIDs.add(a.getString(i)); }
		a = o.getJSONArray("actives");
		for (int i = 0; i < a.length(); i++) { actives.add(new Airship(a.getJSONObject(i))); }
		a = o.getJSONArray("reserve");
		for (int i = 0; i < a.length(); i++) { reserve.add(new Airship(a.getJSONObject(i))); }
	}

	public void finish(JSONObject o, WorldMap m) {
		location = o.has("location") ? m.getMapLocation(o.getInt("location")) : null;
		destination = o.has("destination") ? m.getMapLocation(o.getInt("destination")) : null;
		interceptTarget = o.has("interceptTarget") ? m.getFleet(o.getInt("interceptTarget")) : null;
	}

	public JSONObject toJSON(WorldMap m, OutPipe op) {
		JSONObject o = new JSONObject().put("id", id).put("x", x).put("y", y).put("progress", progress)
			.put("interceptRemaining", interceptRemaining).put("fleeDestinationNeeded", fleeDestinationNeeded);
		if (location != null) { o.put("location", location.id); }
		if (destination != null) { o.put("destination", destination.id); }
		if (interceptTarget != null) { o.put("interceptTarget", interceptTarget.id); }
		if (usingRoad != null) { o.put("road", usingRoad.toJSON(m)); }
		o.put("anchoredIDs", new JSONArray(anchoredIDs));
		JSONArray a = new JSONArray();
		for (Airship s : actives) { a.put(s.toJSON(null)); }
		o.put("actives", a);
		a = new JSONArray();
		for (Airship s : reserve) { a.put(s.toJSON(null)); }
		o.put("reserve", a);
		return o;
	}

	/** Fleets chasing this one (which is gone) stop. */
	public void broadcastDestroyed(WorldMap m) {
		for (FleetOwner fo : m.fleetOwners()) {
			for (Fleet f : fo.getFleets()) {
				if (f.interceptTarget == this) { f.stopAndAskForHelp(m); }
			}
		}
	}

	/** True if no ship of the fleet is bound to the ground. */
	public boolean canFly() {
		for (Airship s : getAllShips()) {
			if (s.type.onGround) { return false; }
		}
		return true;
	}

	/** True if the fleet has ships and all of them are bound to the ground. */
	public boolean groundOnly() {
		for (Airship s : getAllShips()) {
			if (!s.type.onGround) { return false; }
		}
		return size() > 0;
	}

	public boolean canTravelTo(MapLocation dest, WorldMap m, FleetOwner owner) {
		return dest != null && path(dest, m, owner) != null;
	}

	/**
	 * The way from here to dest: a straight line if the fleet can fly, else along the roads (sea routes
	 * only beyond a port of the owner's); null if there is none.
	 */
	public Road path(MapLocation dest, WorldMap m, FleetOwner owner) {
		if (pathCacheX != intX() || pathCacheY != intY()) {
			clearPathCache();
			pathCacheX = intX();
			pathCacheY = intY();
		}
		if (pathCache.containsKey(dest)) { return pathCache.get(dest); }
		Road r;
		if (canFly()) {
			r = new Road();
			r.intPath.add(new int[] { intX(), intY() });
			r.intPath.add(new int[] { dest.x, dest.y });
		} else {
			r = m.getConnection(intX(), intY(), dest, owner, true, false);
		}
		pathCache.put(dest, r);
		return r;
	}

	public void checkInterceptTargetValid(WorldMap m) {
		if (interceptTarget != null && m.owner(interceptTarget) == null) {
			stopAndAskForHelp(m);
		}
	}

	public void clearPathCache() {
		pathCache.clear();
	}

	/** The way to c in units, as the fleet would go. */
	public double distanceTo(City c, WorldMap m) {
		Road r = path(c, m, m.owner(this));
		return r == null ? Double.MAX_VALUE : length(r);
	}

	private static int length(Road r) {
		double d = 0;
		for (int i = 1; i < r.intPath.size(); i++) {
			int[] a = r.intPath.get(i - 1), b = r.intPath.get(i);
			d += StrictMath.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]));
		}
		return (int) (d * UNITS_PER_TILE);
	}

	public ArrayList<Airship> getAllShips() {
		ArrayList<Airship> l = new ArrayList<Airship>(actives);
		l.addAll(reserve);
		return l;
	}

	public int intX() {
		return (int) x;
	}

	public int intY() {
		return (int) y;
	}

	public int realX() {
		return (int) StrictMath.round(x);
	}

	public int realY() {
		return (int) StrictMath.round(y);
	}

	public int realX(WorldMap m) {
		return realX();
	}

	public int realY(WorldMap m) {
		return realY();
	}

	public int size() {
		return actives.size() + reserve.size();
	}

	/** Units per ms: that of the slowest ship. */
	public double speed() {
		double sp = Double.MAX_VALUE;
		for (Airship s : getAllShips()) {
			sp = StrictMath.min(sp, StrictMath.max(MIN_SPEED, s.getSpeed() * SPEED_MULT));
		}
		return sp == Double.MAX_VALUE ? MIN_SPEED : sp;
	}

	/** Stops where it is; away from a location it then needs to be told where to go. */
	public void stopAndAskForHelp(WorldMap m) {
		interceptTarget = null;
		destination = null;
		usingRoad = null;
		progress = 0;
		pathLength = -1;
		if (location == null) { fleeDestinationNeeded = true; }
	}

	/**
	 * Moves the fleet on by ms. At its destination it is stationed there; at a place of its owner's
	 * where another fleet of the owner is stationed, its ships join that fleet and true is returned:
	 * this fleet is then to be removed. An empty fleet is removed too.
	 */
	public boolean tick(int ms, FleetOwner owner, WorldMap m) {
		if (size() == 0) { return true; }
		int step = (int) StrictMath.max(1, StrictMath.round(speed() * ms));
		if (interceptTarget != null) {
			double dx = interceptTarget.x - x, dy = interceptTarget.y - y;
			double d = StrictMath.sqrt(dx * dx + dy * dy) * UNITS_PER_TILE;
			if (step >= d) {
				x = interceptTarget.x;
				y = interceptTarget.y;
				progress += (int) d;
				interceptRemaining = 0;
			} else {
				x += dx * step / d;
				y += dy * step / d;
				progress += step;
				interceptRemaining = (int) (d - step);
			}
			return false;
		}
		if (destination == null || usingRoad == null) { return false; }
		progress += step;
		if (progress < transitDistance()) {
			setPositionAlongPath();
			return false;
		}
		MapLocation arrived = destination;
		location = arrived;
		destination = null;
		usingRoad = null;
		progress = 0;
		pathLength = -1;
		x = arrived.x;
		y = arrived.y;
		boolean home = (owner instanceof Empire && ((Empire) owner).cities.contains(arrived)) || owner == arrived;
		if (!home) { return false; }
		for (Fleet f : owner.getFleets()) {
			if (f != this && f.location == arrived) {
				f.actives.addAll(actives);
				f.reserve.addAll(reserve);
				f.anchoredIDs.addAll(anchoredIDs);
				actives.clear();
				reserve.clear();
				arrived.layoutGarrison(f);
				return true;
			}
		}
		arrived.layoutGarrison(this);
		return false;
	}

	private void setPositionAlongPath() {
		double left = progress / (double) UNITS_PER_TILE;
		for (int i = 1; i < usingRoad.intPath.size(); i++) {
			int[] a = usingRoad.intPath.get(i - 1), b = usingRoad.intPath.get(i);
			double seg = StrictMath.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]));
			if (left <= seg || i == usingRoad.intPath.size() - 1) {
				double f = seg == 0 ? 1 : StrictMath.min(1, left / seg);
				x = a[0] + (b[0] - a[0]) * f;
				y = a[1] + (b[1] - a[1]) * f;
				return;
			}
			left -= seg;
		}
	}

	/** The cost of every ship. */
	public int totalCost() {
		int c = 0;
		for (Airship s : getAllShips()) { c += s.getCost(); }
		return c;
	}

	/** The length of the way being travelled, in units; when it is reached, progress has caught up. */
	public int transitDistance() {
		if (interceptTarget != null) { return progress + interceptRemaining; }
		if (usingRoad == null) { return 0; }
		if (pathLength < 0) { pathLength = length(usingRoad); }
		return pathLength;
	}

	/** Sets off for dest along path(); stays if dest is where the fleet is stationed. */
	public void travelTo(MapLocation dest, WorldMap m) {
		if (dest == location) {
			destination = null;
			usingRoad = null;
			return;
		}
		Road r = path(dest, m, m.owner(this));
		if (r == null) { return; }
		destination = dest;
		location = null;
		interceptTarget = null;
		fleeDestinationNeeded = false;
		usingRoad = r;
		progress = 0;
		pathLength = -1;
	}

	/** Chases target, flying straight at it. */
	public void intercept(Fleet target) {
		interceptTarget = target;
		destination = null;
		location = null;
		usingRoad = null;
		fleeDestinationNeeded = false;
		progress = 0;
		double dx = target.x - x, dy = target.y - y;
		interceptRemaining = (int) (StrictMath.sqrt(dx * dx + dy * dy) * UNITS_PER_TILE);
	}
}
